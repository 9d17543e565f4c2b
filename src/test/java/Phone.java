import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Test helper: Pasjans running in MicroEmulator's headless phone, one emulator for all tests, and
 * the keys and soft keys that a user presses.
 */
class Phone {
	/** The suits and ranks of the board notation, each at its index in the game. */
	static final String SUITS = "hdcs", RANKS = "A23456789TJQK";
	static Pasjans midlet;
	static GameCanvas logo;

	/** Starts Pasjans anew (the first call starts the emulator) and returns its splash screen. */
	static GameCanvas start() throws Exception {
		Pasjans old = midlet;
		if (MIDletBridge.getMicroEmulator() == null) {
			Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "Pasjans"});
		} else {
			((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
		}
		until("Pasjans did not start", () -> (midlet = (Pasjans) MIDletBridge.getCurrentMIDlet()) != null
				&& midlet != old && shown() instanceof GameCanvas);
		return logo = (GameCanvas) shown();
	}

	/** Whether the splash, not the logo, is up. */
	static boolean splash() throws Exception {
		Field f = GameCanvas.class.getDeclaredField("showingSplash");
		f.setAccessible(true);
		return f.getBoolean(logo);
	}

	/** The logo screen of a started Pasjans, once the splash is gone. */
	static GameCanvas logo() throws Exception {
		if (midlet == null || MIDletBridge.getCurrentMIDlet() != midlet) start();
		until("the splash stayed", () -> !splash());
		return logo;
	}

	static MainMenu menu() throws Exception {
		return logo().menu;
	}

	/**
	 * What the phone shows once every screen change asked for so far has been made; null once
	 * Pasjans has ended.
	 */
	static Displayable shown() throws InterruptedException {
		if (MIDletBridge.getCurrentMIDlet() != midlet) {
			return null;
		}
		Display display = Display.getDisplay(midlet);
		CountDownLatch done = new CountDownLatch(1);
		display.callSerially(done::countDown);
		done.await(5, TimeUnit.SECONDS);
		return display.getCurrent();
	}

	/** Waits until the phone shows a screen of this type. */
	static <T> T await(Class<T> type) throws Exception {
		until("no " + type + " shown", () -> type.isInstance(shown()));
		return type.cast(shown());
	}

	/** Waits up to 10 s until done holds, else fails saying what did not happen. */
	private static void until(String what, Callable<Boolean> done) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (!done.call()) {
			if (System.currentTimeMillis() > end) throw new AssertionError(what);
			Thread.sleep(20);
		}
	}

	/** The text of a form, its items one a line. */
	static String text(Displayable d) {
		Form form = (Form) d;
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < form.size(); i++) {
			text.append(((StringItem) form.get(i)).getText()).append('\n');
		}
		return text.toString();
	}

	/** Presses the soft key that carries the command with this label. */
	static Displayable press(Displayable d, String label) throws Exception {
		Method commands = Displayable.class.getDeclaredMethod("getCommands");
		commands.setAccessible(true);
		for (Object c : (Vector<?>) commands.invoke(d)) {
			if (((Command) c).getLabel().equals(label)) {
				listener(d).commandAction((Command) c, d);
				return shown();
			}
		}
		throw new AssertionError("no command " + label + " on " + d.getTitle());
	}

	/** Picks item index of an implicit list. */
	static Displayable pick(List list, int index) throws Exception {
		list.setSelectedIndex(index, true);
		listener(list).commandAction(List.SELECT_COMMAND, list);
		return shown();
	}

	private static CommandListener listener(Displayable d) throws Exception {
		Method m = Displayable.class.getDeclaredMethod("getCommandListener");
		m.setAccessible(true);
		return (CommandListener) m.invoke(d);
	}

	/** Presses the keys in order, for example "2258". */
	static void keys(SolitaireCanvas game, String keys) {
		for (char key : keys.toCharArray()) {
			game.keyPressed(key);
		}
	}

	/**
	 * A saved game in the record format: state 1, messages on, ranked, no records, no time, then
	 * 13 piles split by '/': stock, waste, four foundations, seven columns. A card is its suit
	 * (hdcs, upper case when face down) and its rank (A23456789TJQK), so "hA" is the face-up ace
	 * of suit 0 and "SK" the face-down king of suit 3.
	 */
	static byte[] board(int mode, int score, String piles) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeBytes("MAC");
		out.write(new byte[] {1, 4 + 8, (byte) mode});
		for (int value : new int[] {0, 0, 0, score, 0}) {
			out.writeInt(value);
		}
		for (String pile : piles.split("/", -1)) {
			out.writeByte(pile.length() / 2);
			for (int i = 0; i < pile.length(); i += 2) {
				char suit = pile.charAt(i);
				out.writeByte(SUITS.indexOf(Character.toLowerCase(suit)));
				out.writeByte(RANKS.indexOf(pile.charAt(i + 1)));
				out.writeByte(Character.isUpperCase(suit) ? 1 : 2);
			}
		}
		return bytes.toByteArray();
	}

	/** A game of the running Pasjans, shown and loaded from a saved game. */
	static SolitaireCanvas game(byte[] record) throws Exception {
		SolitaireCanvas game = new SolitaireCanvas(menu());
		game.loadState(record);
		Display.getDisplay(midlet).setCurrent(game);
		midlet.game = game;
		shown();
		return game;
	}

	static SolitaireCanvas game(int mode, int score, String piles) throws Exception {
		return game(board(mode, score, piles));
	}

	/** The piles of a game in the notation of board(); cards being moved go back first. */
	static String piles(SolitaireCanvas game) throws Exception {
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(game.saveState()));
		in.skipBytes(26);
		StringBuilder piles = new StringBuilder();
		for (int p = 0; p < 13; p++) {
			piles.append(p == 0 ? "" : "/");
			for (int n = in.readByte(); n > 0; n--) {
				char suit = SUITS.charAt(in.readByte());
				char rank = RANKS.charAt(in.readByte());
				piles.append(in.readByte() == 1 ? Character.toUpperCase(suit) : suit).append(rank);
			}
		}
		return piles.toString();
	}

	/** The first n face-up cards of a suit, from the ace: run('h', 3) is "hAh2h3". */
	static String run(char suit, int n) {
		StringBuilder cards = new StringBuilder();
		for (int rank = 0; rank < n; rank++) {
			cards.append(suit).append(RANKS.charAt(rank));
		}
		return cards.toString();
	}
}

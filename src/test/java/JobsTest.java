/*
 * Drives each job of the game through the emulator as a user would: splash and logo, the main
 * menu, dealing, settings, records and help, moves, scoring, finishing, leaving and saving. Tests
 * reach a screen through Phone.logo() or Phone.menu(), which start Pasjans again if an earlier
 * test ended it. They then act with Phone.pick, Phone.press and Phone.keys and check what
 * Phone.shown() returns. Boards are written as one string in the pile notation of Phone.board and
 * read back with Phone.piles. All tests share one emulator and the running MIDlet, including its
 * menu settings, records and the record store "board".
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

import org.junit.Test;

/** One test a job of the game, each driven as a user drives it. */
public class JobsTest {
	/**
	 * Every card sits on its foundation, and the stock, waste and seven columns are empty;
	 * Continue treats a loaded game like this as having nothing to resume.
	 */
	static final String WON = String.join("/", "", "", Phone.run('h', 13), Phone.run('d', 13),
			Phone.run('c', 13), Phone.run('s', 13), "", "", "", "", "", "", "");
	/** Three cards left to finish, all face up, stock and waste empty. */
	static final String NEARLY_WON = String.join("/", "", "", Phone.run('h', 11), Phone.run('d', 13),
			Phone.run('c', 13), Phone.run('s', 12), "sKhQ", "hK", "", "", "", "", "");

	@Test
	public void startShowsTheSplashThenTheLogoAndTheRightSoftKeyOpensTheMenu() throws Exception {
		GameCanvas canvas = Phone.start();
		assertTrue(Phone.splash());
		// Soft keys sent to a canvas that was never made current must not change the screen, so
		// the started canvas stays shown.
		GameCanvas loading = new GameCanvas(Phone.midlet);
		loading.keyPressed(-6);
		loading.keyPressed(-7);
		assertSame(canvas, Phone.shown());
		// -7 is the right soft key as the full-screen canvas receives it, and the menu it opens
		// must be the canvas's own menu field.
		Phone.logo().keyPressed(-7);
		MainMenu menu = (MainMenu) Phone.shown();
		assertSame(canvas.menu, menu);
		// Continue is at index 0 and Exit at 6; the other tests pick 1 for a new game, 2 for
		// settings, 3 for records, 4 for help and 5 for about.
		assertEquals(7, menu.size());
		assertEquals(" Kontynuuj", menu.getString(0));
		assertEquals(" Wyjście", menu.getString(6));
	}

	@Test
	public void leftSoftKeyOnTheLogoDealsARankedGame() throws Exception {
		Phone.logo().keyPressed(-6);
		SolitaireCanvas game = (SolitaireCanvas) Phone.shown();
		assertSame(Phone.midlet.game, game);
		assertTrue(game.ranked);
		// Limit -1 keeps the trailing empty piles, so all 13 pile strings are present.
		String[] piles = Phone.piles(game).split("/", -1);
		assertTrue(piles[0].matches("([HDCS].){24}"));
		for (int i = 1; i < 6; i++) {
			assertEquals("", piles[i]);
		}
		Set<String> cards = new HashSet<>();
		for (int i = 0; i < 7; i++) {
			// Column i holds i face-down cards under one face-up card: 21 face-down plus 7 face-up
			// make 28, which with the 24 in the stock gives 52.
			assertTrue(piles[6 + i].matches("([HDCS].){" + i + "}[hdcs]."));
		}
		// Lower-casing folds face-down and face-up cards together, and the look-behind on \G
		// splits after every second character; 52 distinct entries mean no card is repeated.
		for (String card : String.join("", piles).toLowerCase().split("(?<=\\G..)")) {
			cards.add(card);
		}
		assertEquals(52, cards.size());
	}

	@Test
	public void newRandomGameStartsInTheModeChosenInTheSettings() throws Exception {
		MainMenu menu = Phone.menu();
		// The field is set directly, and a new random game (list item 0 under menu item 1) must
		// take its mode from it.
		menu.selectedMode = MainMenu.MODE_TIME;
		SolitaireCanvas game = (SolitaireCanvas) Phone.pick((List) Phone.pick(menu, 1), 0);
		assertSame(Phone.midlet.game, game);
		assertEquals(MainMenu.MODE_TIME, game.mode);
		assertTrue(game.ranked);
	}

	@Test
	public void gameByNumberRepeatsItsDealIsNotRankedAndAnEmptyFieldDealsZero() throws Exception {
		MainMenu menu = Phone.menu();
		SolitaireCanvas game = byNumber(menu, "1234");
		assertFalse(game.ranked);
		assertEquals(Phone.piles(game), Phone.piles(byNumber(menu, "1234")));
		assertNotEquals(Phone.piles(game), Phone.piles(byNumber(menu, "99")));
		// The reference for an empty field is built by dealing 0 directly.
		SolitaireCanvas zero = new SolitaireCanvas(menu);
		zero.deal(0);
		assertEquals(Phone.piles(zero), Phone.piles(byNumber(menu, "")));
	}

	private static SolitaireCanvas byNumber(MainMenu menu, String number) throws Exception {
		// Item 1 of the new-game list opens a form whose first item is the number field; its
		// Wybierz command deals and shows the game.
		Form form = (Form) Phone.pick((List) Phone.pick(menu, 1), 1);
		((TextField) form.get(0)).setString(number);
		return (SolitaireCanvas) Phone.press(form, "Wybierz");
	}

	@Test
	public void continueResumesOnlyAGameInProgress() throws Exception {
		MainMenu menu = Phone.menu();
		// With no game set, Continue shows a form with the no-game text.
		Phone.midlet.game = null;
		assertEquals("Brak rozpoczętej gry\n", Phone.text(Phone.pick(menu, 0)));
		SolitaireCanvas game = (SolitaireCanvas) Phone.pick((List) Phone.pick(menu, 1), 0);
		// Leaving with the right soft key shows the menu but keeps the game, so Continue returns
		// that same object.
		game.keyPressed(-7);
		assertSame(menu, Phone.shown());
		assertSame(game, Phone.pick(menu, 0));
		Phone.game(MainMenu.MODE_STANDARD, 0, WON);
		assertEquals("Brak rozpoczętej gry\n", Phone.text(Phone.pick(menu, 0)));
	}

	@Test
	public void settingsAreKeptOnAcceptAndTheModeTakesEffectAtTheNextNewGame() throws Exception {
		MainMenu menu = Phone.menu();
		settings(menu, new boolean[] {true, true, true}, MainMenu.MODE_STANDARD);
		SolitaireCanvas running = (SolitaireCanvas) Phone.pick((List) Phone.pick(menu, 1), 0);
		settings(menu, new boolean[] {false, true, false}, MainMenu.MODE_VEGAS);
		// Options map by index: 0 sound, 1 vibration, 2 messages, as the flags {false, true,
		// false} show.
		assertFalse(menu.soundEnabled);
		assertTrue(menu.vibrationEnabled);
		assertFalse(menu.messagesEnabled);
		MainMenu.SettingsForm form = (MainMenu.SettingsForm) Phone.pick(menu, 2);
		assertFalse(form.optionsGroup.isSelected(0));
		assertTrue(form.optionsGroup.isSelected(1));
		assertEquals(MainMenu.MODE_VEGAS, form.modeGroup.getSelectedIndex());
		// The running game keeps its mode; only the next new game takes Vegas, which starts at
		// -52.
		assertEquals(MainMenu.MODE_STANDARD, running.mode);
		SolitaireCanvas vegas = (SolitaireCanvas) Phone.pick((List) Phone.pick(menu, 1), 0);
		assertEquals(MainMenu.MODE_VEGAS, vegas.mode);
		assertEquals(-52, vegas.score);
	}

	private static void settings(MainMenu menu, boolean[] options, int mode) throws Exception {
		MainMenu.SettingsForm form = (MainMenu.SettingsForm) Phone.pick(menu, 2);
		form.optionsGroup.setSelectedFlags(options);
		form.modeGroup.setSelectedIndex(mode, true);
		assertSame(menu, Phone.press(form, "Akceptuj"));
	}

	@Test
	public void recordsHelpAndAboutOpenAndReturn() throws Exception {
		MainMenu menu = Phone.menu();
		menu.vegasRecord = 75;
		Displayable records = Phone.pick(menu, 3);
		assertEquals("Rekordy", records.getTitle());
		assertTrue(Phone.text(records).contains("Vegas:\n  75"));
		assertSame(menu, Phone.press(records, "Powrót"));
		List help = (List) Phone.pick(menu, 4);
		Displayable rules = Phone.pick(help, 1);
		assertEquals("Zasady", rules.getTitle());
		assertSame(help, Phone.press(rules, "Powrót"));
		// Help item 2 must leave the help list up, while item 6 opens a text page.
		help.setSelectedIndex(2, true);
		assertSame(help, Phone.press(help, "Wybierz"));
		help.setSelectedIndex(6, true);
		assertTrue(Phone.text(Phone.press(help, "Wybierz")).startsWith("Aby rozpocząć grę"));
		assertSame(menu, Phone.press(help, "Powrót"));
		assertEquals("O grze", Phone.pick(menu, 5).getTitle());
	}

	@Test
	public void cursorDealsAndTurnsTheStockBackExceptInVegas() throws Exception {
		// Stock S2 under HA, a face-down king in column 0 and h2 in column 3; the cursor starts on
		// the stock, so 5 deals HA face up to the waste.
		SolitaireCanvas game = Phone.game(1, 0, "S2HA//////SK///h2///");
		Phone.keys(game, "5");
		assertEquals("S2/hA/////SK///h2///", Phone.piles(game));
		// These groups put hA and then h2 on the first foundation, 10 points each.
		Phone.keys(game, "6565" + "8525");
		assertEquals("S2//hAh2////SK//////", Phone.piles(game));
		// The last stock card is dealt and 5 on the empty stock turns the waste back face down, so
		// the piles match those before and the turn costs 100: 10 + 10 - 100 = -80.
		Phone.keys(game, "44" + "55");
		assertEquals("S2//hAh2////SK//////", Phone.piles(game));
		assertEquals(10 + 10 - 100, game.score);
		// Here 5 on the empty stock is refused with the Vegas message, and the piles stay as
		// loaded.
		game = Phone.game(3, -52, "/hA/////SK//////");
		Phone.keys(game, "5");
		Displayable refused = Phone.shown();
		assertEquals("Niepoprawny ruch", refused.getTitle());
		assertEquals("Włączony tryb Vegas\n", Phone.text(refused));
		assertEquals("/hA/////SK//////", Phone.piles(game));
	}

	@Test
	public void movesFollowTheRules() throws Exception {
		SolitaireCanvas game = Phone.game(1, 0, "S5//////sT/HKh9c8//d9s8h7/h9/dA/");
		Phone.keys(game, "8625" + "45");
		Phone.keys(game, "65" + "565");
		Phone.keys(game, "6" + "25" + "85" + "65");
		Phone.keys(game, "45" + "445");
		Displayable refused = Phone.shown();
		assertEquals("Niepoprawny ruch", refused.getTitle());
		assertEquals("Możesz tu położyć wyłącznie KRÓLA\n", Phone.text(refused));
		assertSame(game, Phone.press(refused, "OK"));
		Phone.keys(game, "665" + "6655");
		// In the end dA is on the first foundation, h9c8 lies on sT, the uncovered king is face up
		// in the once empty column 2 and s8h7 lies on h9; d9 stays.
		assertEquals("S5//dA////sTh9c8//hK/d9/h9s8h7//", Phone.piles(game));
		assertEquals(5 + 10, game.score);
	}

	@Test
	public void scoringFollowsTheHelpPagesInEachMode() throws Exception {
		// The score after group i is checked against mode[2 + i]; Vegas moves only on the first
		// two groups, by +5 and then -5.
		String[] steps = {"6565", "585", "22" + "4585", "65"};
		int[][] scores = {{MainMenu.MODE_STANDARD, 0, 10, -5, 0, 5}, {MainMenu.MODE_VEGAS, -52, -47, -52, -52, -52}};
		for (int[] mode : scores) {
			SolitaireCanvas game = Phone.game(mode[0], mode[1], "S5/c9hA//////SAhT/SK/s2///");
			for (int i = 0; i < steps.length; i++) {
				Phone.keys(game, steps[i]);
				assertEquals(mode[2 + i], game.score);
			}
		}
		SolitaireCanvas timed = Phone.game(MainMenu.MODE_TIME, 0, String.join("/", "", "", Phone.run('h', 12),
				Phone.run('d', 13), Phone.run('c', 13), Phone.run('s', 13), "hK", "", "", "", "", "", ""));
		// With 300 s elapsed and the clock restarted now, the finish reports a time of 5:00.
		timed.elapsedSeconds = 300;
		timed.startTime = System.currentTimeMillis();
		// 8 goes to column 0 and 5 twice sends the king to its foundation, ending the game: 10 +
		// 100 - 60 = 50.
		Phone.keys(timed, "855");
		Displayable end = Phone.shown();
		assertEquals("Gratulacje [50]", end.getTitle());
		assertTrue(Phone.text(end).contains("Razem: 10 pkt + bonus za zakończenie (100 pkt) - pkt karne za czas 5:00 (-60pkt) = 50 pkt."));
	}

	@Test
	public void aFinishableGameIsOfferedOnceAndTheStarFinishesIt() throws Exception {
		SolitaireCanvas game = Phone.game(MainMenu.MODE_STANDARD, 0, NEARLY_WON);
		// The offer comes up once on this finishable board; after OK, key 4 leaves the game shown.
		Phone.keys(game, "6");
		Displayable offer = Phone.shown();
		assertEquals("Gratulacje", offer.getTitle());
		assertSame(game, Phone.press(offer, "OK"));
		Phone.keys(game, "4");
		assertSame(game, Phone.shown());
		// The end form appears only after the finish has run, so the test waits for it; 130 then
		// becomes the standard record.
		Phone.keys(game, "*");
		Displayable end = Phone.await(SolitaireCanvas.MessageForm.class);
		assertEquals("Gratulacje [130]", end.getTitle());
		assertTrue(Phone.text(end).contains("Pobiłeś dotychczasowy rekord"));
		assertEquals(130, Phone.menu().standardRecord);
		// In relax mode the finish ends on a WinScreen, and 5 there leads back to the menu.
		game = Phone.game(MainMenu.MODE_RELAX, 0, NEARLY_WON);
		Phone.keys(game, "6*");
		Phone.await(SolitaireCanvas.WinScreen.class).keyPressed('5');
		assertSame(Phone.menu(), Phone.await(MainMenu.class));
	}

	@Test
	public void leavingAGameShowsTheMenuOrTheRecordItBeat() throws Exception {
		SolitaireCanvas game = Phone.game(MainMenu.MODE_STANDARD, 30, "S5//////SK//////");
		game.keyPressed(-7);
		Displayable said = Phone.shown();
		assertEquals("Gratulacje [30]", said.getTitle());
		assertTrue(Phone.text(said).startsWith("Mimo że nie ukończono pasjansa, udało się pobić rekord"));
		assertEquals(30, Phone.menu().standardRecord);
		assertSame(Phone.menu(), Phone.press(said, "OK"));
		byte[] unranked = Phone.board(MainMenu.MODE_STANDARD, 40, "S5//////SK//////");
		// Byte 4 is the flag byte written as 4 + 8 (messages on, ranked); keeping only 4 makes the
		// game unranked.
		unranked[4] = 4;
		// Loading this board brings its zero records with it, and leaving with the left soft key
		// goes straight to the menu without recording the 40.
		Phone.game(unranked).keyPressed(-6);
		assertSame(Phone.menu(), Phone.shown());
		assertEquals(0, Phone.menu().standardRecord);
	}

	@Test
	public void exitSavesTheGameAndANewStartResumesIt() throws Exception {
		try {
			// Deleting the store makes the later check see only what this exit wrote.
			RecordStore.deleteRecordStore("board");
		} catch (RecordStoreNotFoundException e) {
			// no game saved yet
		}
		Phone.logo().keyPressed(-6);
		SolitaireCanvas game = Phone.midlet.game;
		Phone.keys(game, "5");
		String piles = Phone.piles(game);
		game.keyPressed(-7);
		// Sound off must come back after the restart, so the setting travels in the saved game.
		Phone.menu().soundEnabled = false;
		Phone.pick(Phone.menu(), 6);
		assertSaved();
		SolitaireCanvas resumed = (SolitaireCanvas) Phone.pick(Phone.menu(), 0);
		// The resumed game is a new object loaded from the store, yet its piles, mode and score
		// match.
		assertNotSame(game, resumed);
		assertEquals(piles, Phone.piles(resumed));
		assertEquals(game.mode, resumed.mode);
		assertEquals(game.score, resumed.score);
		assertFalse(Phone.menu().soundEnabled);
		byte[] finished = Phone.board(MainMenu.MODE_STANDARD, 0, WON);
		// Byte 3, right after MAC, is the state; a finished game is still written on Exit, but the
		// next start has no game to continue.
		finished[3] = SolitaireCanvas.STATE_FINISHED;
		Phone.game(finished);
		Phone.pick(Phone.menu(), 6);
		assertSaved();
		assertNull(Phone.midlet.game);
	}

	/** One record of 195 bytes starting with MAC in the store "board", then a new start. */
	private static void assertSaved() throws Exception {
		// Opened without creating, so a missing store throws instead of passing as empty.
		RecordStore store = RecordStore.openRecordStore("board", false);
		assertEquals(1, store.getNumRecords());
		byte[] record = store.enumerateRecords(null, null, false).nextRecord();
		store.closeRecordStore();
		assertEquals(GameCanvas.SAVE_RECORD_SIZE, record.length);
		assertEquals("MAC", new String(record, 0, 3));
		// Exit ended the MIDlet, and logo() starts it again when the current MIDlet is no longer
		// the one it knows.
		Phone.logo();
	}
}

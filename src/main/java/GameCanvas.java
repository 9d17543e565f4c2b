/*
 * Shows a splash image, then on a background thread loads images, builds the main menu and
 * restores a saved game, after which it shows a logo and accepts keys. The static helpers keep one
 * saved board in the "board" record store: saveGame overwrites the first record of
 * SAVE_RECORD_SIZE bytes that starts with 'M','A','C', or adds a new record, and loadGame reads
 * such a record back. The shared store field is opened at the start of each save or load and
 * closed in its finally block.
 */
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.FullCanvas;

import java.io.IOException;
import java.util.Date;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * 
 * Splash screen canvas. It loads the resources and the saved game,
 * then lets you open the main menu or start a new game.
 * It also saves and loads the game in the record store.
 * 
 *
 */
public class GameCanvas extends FullCanvas implements Runnable {

	/**
	 * Minimum time the splash stays up, counted from construction; run sleeps for whatever remains
	 * after loading.
	 */
	public static final int SPLASH_MILLIS = 2500;
	long startTime;
	/**
	 * Chooses which image paint centers: the splash while true, the logo once run has finished.
	 */
	private boolean showingSplash = true;
	private Image splashImage = null;
	private Image logoImage = null;
	private Pasjans midlet;

	public static final int SHORT_DELAY_MILLIS = 500;

	protected void paint(Graphics g) {
		g.setColor(0xFFFFFF);
		g.fillRect(0, 0, getWidth(), getHeight());
		if (showingSplash) {
			g.drawImage(splashImage, 
					getWidth() / 2, 
					getHeight() / 2, 
					Graphics.HCENTER | Graphics.VCENTER);
		} else {
			g.drawImage(logoImage, 
					getWidth() / 2, 
					getHeight() / 2, 
					Graphics.HCENTER | Graphics.VCENTER);
		}
	}

	
	public GameCanvas(Pasjans midlet) {
		this.midlet = midlet;
		// Marks when the splash first appears, so run can measure how long loading took.
		startTime = new Date().getTime();
		try {
			splashImage = Image.createImage("/bp.png");
		} catch (IOException ioe) {
			ioe.printStackTrace();
		} 
		// Painting is forced at once so the splash is on screen before the slower loading in run
		// starts.
		repaint();
		serviceRepaints();
	}

	
	public void run() {
		try {
			logoImage = Image.createImage("/logo.png");
		} catch (IOException ioe) {
			ioe.printStackTrace();
		} 
		
		// Vibration failures are ignored so a device without vibration still finishes loading.
		try {
			DeviceControl.startVibra(50, 10);
		} catch (Exception e) {
			// probably no vibra
		}
		
		// initGame sets menu, which keyPressed needs, so it must finish before the splash is
		// dropped.
		initGame();

		// leave splash screen for at least SPLASH_MILLIS
		long currentTime = new Date().getTime();
		// Example: if loading took 1000 ms, the thread sleeps the remaining 1500 ms; if it took
		// 3000 ms, there is no wait.
		if (currentTime - startTime < SPLASH_MILLIS) {
			try {
				Thread.sleep(SPLASH_MILLIS - (currentTime - startTime));
			} catch (InterruptedException ex) {
				ex.printStackTrace();
			}
		}
		showingSplash = false;
		repaint();
		serviceRepaints();
	}

	
	private void initGame() {
		// load image resources
		Card.loadImages();
		SolitaireCanvas.loadResources();
		MainMenu.loadIcons();
		
		// The menu is built before loadGame, which passes it to the restored SolitaireCanvas.
		menu = new MainMenu(midlet);

		// Left null when no resumable game is stored or the store cannot be opened.
		midlet.game = loadGame();
	}

	
	protected void keyPressed(int keyCode) {
		// Keys pressed while run is still loading are ignored until initGame has built the menu.
		if (menu == null) {
			return;
		}
		switch (keyCode) {
		// Key code -7 opens the main menu.
		case -7:
			menu.show();
			repaint();
			serviceRepaints();
			break;
		case -6:
			// Key code -6 discards any restored game, starts a fresh one, makes it current and
			// runs it on a new thread.
			midlet.game = new SolitaireCanvas(menu);
			midlet.game.newGame();
			Display.getDisplay(midlet).setCurrent(midlet.game);
			
			Thread t = new Thread(midlet.game);
			t.start();
			
			repaint();
			serviceRepaints();
			break;
		}
	}
	
	public static Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
	MainMenu menu;

	/** Size of the saved game record; only one such record is kept
	 */
	public static final int SAVE_RECORD_SIZE = 195;
	
	/**
	 * Shared by openStore, closeStore, saveGame and loadGame; null when opening failed.
	 */
	private static RecordStore store = null;
	public static void openStore() {
		try {
			// The true argument creates the store on first use.
			store = RecordStore.openRecordStore("board", true);
		} catch (RecordStoreException e) {
			store = null;
			e.printStackTrace();
		}
	}
	

	public static void closeStore() {
		if (store == null) { 
			return;
		} 
		try {
			store.closeRecordStore();
		} catch (RecordStoreException e1) {
		}
	}
	
	
	public static void saveGame(SolitaireCanvas game) {
		
		openStore();
		if (store == null) {
			return;
		}
		try {
			byte[] record = new byte[SAVE_RECORD_SIZE];
			byte[] board = game.saveState();
			
			// Scans every record for the first one that has the save size and starts with
			// 'M','A','C'. That record is overwritten with the board; if none matches, the board
			// is added as a new record.
			RecordEnumeration recEnum = store.enumerateRecords(null, null, false);
			while (recEnum.hasNextElement()) {
				int id = recEnum.nextRecordId();
				if (store.getRecordSize(id) == SAVE_RECORD_SIZE 
						&& store.getRecord(id, record, 0) == SAVE_RECORD_SIZE 
						&& record[0] == 'M' && record[1] == 'A' && record[2] == 'C') {
					store.setRecord(id, board, 0, board.length);
					// The enumeration is released on both exit paths, the early return and the
					// fall-through.
					recEnum.destroy();
					return;
				}
			}
			recEnum.destroy();
			
			store.addRecord(board, 0, board.length);
		} catch (RecordStoreException e) {
			e.printStackTrace();
		} finally {
			// The store is closed even when a record operation throws.
			closeStore();
		}
	}
	
	
	public SolitaireCanvas loadGame() {
		SolitaireCanvas game = new SolitaireCanvas(menu);
		openStore();
		if (store == null) {
			return null;
		}
		try {
			byte[] record = new byte[SAVE_RECORD_SIZE];
			
			RecordEnumeration recEnum = store.enumerateRecords(null, null, false);
			while (recEnum.hasNextElement()) {
				int id = recEnum.nextRecordId();
				// Uses the same size and header test as saveGame.
				if (store.getRecordSize(id) == SAVE_RECORD_SIZE 
						&& store.getRecord(id, record, 0) == SAVE_RECORD_SIZE 
						&& record[0] == 'M' && record[1] == 'A' && record[2] == 'C') {
					// loadState fills the canvas from the record bytes before its state is
					// checked.
					game.loadState(record);
					recEnum.destroy();
					// a finished game is not resumed
					if (game.gameState == SolitaireCanvas.STATE_FINISHED
							|| game.gameState == SolitaireCanvas.STATE_BUSY) {
						return null;
					} else {
						return game;
					}
				}
			}
			recEnum.destroy();
		} catch (RecordStoreException e) {
			e.printStackTrace();
		} finally {
			closeStore();
		}
		// Reached when no record matches or a store error was caught.
		return null;
	}

}

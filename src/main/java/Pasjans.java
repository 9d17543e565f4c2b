import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * 
 * Main MIDlet for Solitaire game
 *
 */
public class Pasjans extends MIDlet {
	
	public SolitaireCanvas game;
	public Display display;

	/**
	 * Saves the game through destroyApp before notifying the platform; a failure from destroyApp
	 * is ignored, so notifyDestroyed always runs.
	 */
	public void quit(){
		try {
			destroyApp(true);
		} catch (MIDletStateChangeException e) {
		}
		notifyDestroyed();
	}


	/**
	 * The MIDlet should be quickly switched to life.
	 * Thus, GameCanvas should be launched first, and it will launch other
	 * canvases. 
	 */
	
	protected void startApp() throws MIDletStateChangeException {
		display = Display.getDisplay(this);

		GameCanvas canvas = new GameCanvas(this);
		display.setCurrent(canvas);
		// The splash canvas loads resources on its own thread, so startApp returns at once.
		Thread thread = new Thread(canvas);
		thread.start();
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean arg) throws MIDletStateChangeException {
		if (game != null) {
			GameCanvas.saveGame(game);
		}
	}

}

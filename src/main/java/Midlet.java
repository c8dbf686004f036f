import javax.microedition.midlet.MIDlet;

import javax.microedition.lcdui.Display;

/**
 * Entry point; startApp creates the game loop and its thread only once, so calling it again does
 * nothing.
 */
public class Midlet extends MIDlet {

	public Midlet() {
		instance =this;
		Display.getDisplay(this);
	}

	@Override
	protected void pauseApp() {
		notifyPaused();
	}

	@Override
	protected void startApp() {
		if(gameLoop==null) {
			gameLoop=GameLoop.getInstance();
			Display.getDisplay(this).setCurrent(gameLoop);
			new Thread(gameLoop).start();
		}
		
	}

	@Override
	protected void destroyApp(boolean unconditional) {
		// Clears the display before it, which halts the app.
		Display.getDisplay(this).setCurrent(null);
		notifyDestroyed();
	}

	private static GameLoop gameLoop;
	public static Midlet instance;
}

import javax.microedition.midlet.MIDlet;

import com.engine.core.ui.GameCanvas;

/**
 * Entry point; aQ creates the game loop and its thread only once, so calling it again does
 * nothing.
 */
public class Midlet extends MIDlet {

	public Midlet() {
		instance =this;
		GameCanvas.getInstance(this);
	}

	@Override
	protected void aP() {
		iu();
	}

	@Override
	protected void aQ() {
		if(gameLoop==null) {
			gameLoop=GameLoop.getInstance();
			GameCanvas.getInstance(this).setCurrent(gameLoop);
			new Thread(gameLoop).start();
		}
		
	}

	@Override
	protected void destroyApp(boolean unconditional) {
		// Clears the display before it, which halts the app.
		GameCanvas.getInstance(this).setCurrent(null);
		it();
	}

	private static GameLoop gameLoop;
	public static Midlet instance;
}

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Display;

import org.microemu.MIDletBridge;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Starts the Midlet in MicroEmulator, headless and in the test's own JVM (system class loader, so
 * the test sees the game's statics), and drives it with phone key codes.
 */
final class Emulator {
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

	static void start() throws Exception {
		org.microemu.app.Headless.main(new String[] { "--resizableDevice", "240", "320", "--appclassloader", "system", "Midlet" });
		waitFor("the game loop on the display", () -> Midlet.instance != null
				&& MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent() == field(Midlet.class, null, "gameLoop"));
	}

	static void waitFor(String what, Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			Thread.sleep(20);
		}
	}

	/** Presses and releases a key through the emulator, each for as long as two game frames. */
	static void key(int code) throws Exception {
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(code);
		frames(2);
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(code);
		frames(2);
	}

	/** Holds a key until the condition holds, as a player keeps a direction pressed. */
	static void hold(int code, Callable<Boolean> until) throws Exception {
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(code);
		try {
			waitFor("the end of a held key", until);
		} finally {
			MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(code);
		}
		frames(2);
	}

	/**
	 * Waits until the key events sent so far have reached the game, then until the game loop has
	 * run the given number of frames (or the Midlet has ended).
	 */
	static void frames(int count) throws Exception {
		boolean[] delivered = { Midlet.instance == null };
		if (!delivered[0]) {
			Display.getDisplay(Midlet.instance).callSerially(() -> delivered[0] = true);
		}
		waitFor("the key events", () -> delivered[0] || Midlet.instance == null);
		int[] seen = { 0, GameLoop.frame };
		waitFor(count + " frames", () -> {
			seen[0] += (GameLoop.frame - seen[1] + 32) % 32;
			seen[1] = GameLoop.frame;
			return seen[0] >= count || Midlet.instance == null;
		});
	}

	/** Starts the game and answers the music prompt with the given key, up to the title menu. */
	static void startAtTitle(int musicKey) throws Exception {
		start();
		waitFor("the music prompt", () -> (Integer) field(SplashScreen.class, SplashScreen.getInstance(), "stage") == 2);
		key(musicKey);
		key(FIRE);
		waitFor("the title menu", () -> field(GameLoop.class, GameLoop.getInstance(), "currentScreen") == GameInfoScreen.getInstance());
	}

	/** The map screen's state: 0 loading, 1 walking, 2 menu, 3 battle, 5 shop, 6 script, 7 purchase. */
	static int mapState() throws Exception {
		return (Byte) field(GameScreen.class, GameScreen.getInstance(), "state");
	}

	/** Presses 5 while a dialogue is open, until it closes. */
	static void readDialogue() throws Exception {
		for (int i = 0; i < 20 && GameScreen.getInstance().messageOpen; i++) {
			key(FIRE);
		}
	}

	/** Plays a running script as a player does: 5 on each line and question, skip on a story scroll. */
	static void untilControl() throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (mapState() != 1) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("the script kept control");
			}
			if (GameScreen.getInstance().skipping) {
				key(SOFT_RIGHT);
			} else if (GameScreen.getInstance().messageOpen || Battle.active) {
				key(FIRE);
			} else {
				frames(1);
			}
		}
	}

	/** The emulator's display as the game last painted it. */
	static int[] pixels() {
		J2SEMutableImage image = (J2SEMutableImage) DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage();
		return ((BufferedImage) image.getImage()).getRGB(0, 0, 240, 320, null, 0, 240);
	}

	static void screenshot(String name) throws Exception {
		BufferedImage shot = new BufferedImage(240, 320, BufferedImage.TYPE_INT_RGB);
		shot.setRGB(0, 0, 240, 320, pixels(), 0, 240);
		new File("target/screenshots").mkdirs();
		ImageIO.write(shot, "png", new File("target/screenshots/" + name + ".png"));
	}

	/** Reads a field the game keeps private, e.g. a screen's state. */
	static Object field(Class<?> type, Object owner, String name) throws Exception {
		Field f = type.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(owner);
	}
}

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;

import java.util.Arrays;

import org.junit.Test;

/** The Midlet starts in MicroEmulator, and the game loop paints the splash screen's frames. */
public class StartTest {
	@Test
	public void midletStartsAndPaintsTheSplashScreen() throws Exception {
		Emulator.start();
		GameLoop loop = GameLoop.getInstance();
		assertEquals(240, loop.getWidth());
		assertEquals(320, loop.getHeight());
		assertSame(SplashScreen.getInstance(), Emulator.field(GameLoop.class, loop, "currentScreen"));
		// Stage 0 fills the screen with the configured background colour.
		Emulator.waitFor("a painted splash frame", () -> (Emulator.pixels()[0] & 0xFFFFFF) == SplashScreen.bgColor);
		int[] first = Emulator.pixels().clone();
		Emulator.waitFor("the next splash stage", () -> !Arrays.equals(first, Emulator.pixels()));
		assertNotEquals(0, GameLoop.frame);
	}
}

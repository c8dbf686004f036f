/*
 * Checks start-up in two ordered steps. First, the 240x320 canvas shows the splash screen and its
 * painting advances. Second, the splash stages run from loading (5) to the music prompt (2), after
 * which the hero names and title option ids are loaded.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import java.util.Arrays;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The Midlet starts in MicroEmulator, and the game loop paints the splash screen's frames. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest {
	@Test
	public void a_midletStartsAndPaintsTheSplashScreen() throws Exception {
		Emulator.start();
		GameLoop loop = GameLoop.getInstance();
		assertEquals(240, loop.getWidth());
		assertEquals(320, loop.getHeight());
		assertSame(SplashScreen.getInstance(), Emulator.field(GameLoop.class, loop, "currentScreen"));
		// Stage 0 fills the screen with the configured background colour.
		Emulator.waitFor("a painted splash frame", () -> (Emulator.pixels()[0] & 0xFFFFFF) == SplashScreen.bgColor);
		// Cloned so later frames are compared with this frame's values; the wait ends on the first
		// frame that differs.
		int[] first = Emulator.pixels().clone();
		Emulator.waitFor("the next splash stage", () -> !Arrays.equals(first, Emulator.pixels()));
		assertNotEquals(0, GameLoop.frame);
	}

	@Test
	public void b_startUpLoadsWithItsProgressBarUpToTheMusicPrompt() throws Exception {
		Emulator.waitFor("the loading screen", () -> (Integer) Emulator.field(SplashScreen.class, SplashScreen.getInstance(), "stage") == 5);
		// Index 280*240+30 is the pixel at x 30, y 280 of the 240-wide buffer; it turns white once
		// the bar fills past that point.
		Emulator.waitFor("the loading bar filling", () -> (Emulator.pixels()[280 * 240 + 30] & 0xFFFFFF) == 0xFFFFFF);
		Emulator.waitFor("the music prompt", () -> (Integer) Emulator.field(SplashScreen.class, SplashScreen.getInstance(), "stage") == 2);
		assertNotNull(Assets.heroNames);
		assertNotNull(GameInfoScreen.getInstance().optionIds);
	}
}

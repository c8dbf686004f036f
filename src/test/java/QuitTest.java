/*
 * Drives the game through the emulator from the music prompt to shutdown. NAME_ASCENDING order
 * makes b run after a, starting from the cover screen that a leaves behind.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Refusing the music, then leaving the game from the title menu. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class QuitTest {
	@Test
	public void a_musicPromptNoStaysSilent() throws Exception {
		Emulator.start();
		Emulator.waitFor("the music prompt", () -> (Integer) Emulator.field(SplashScreen.class, SplashScreen.getInstance(), "stage") == 2);
		// Soft right declines the music. The stage moves to 3 at once, and after a few frames the
		// volume is 0 and no player exists.
		Emulator.key(Emulator.SOFT_RIGHT);
		assertEquals(3, Emulator.field(SplashScreen.class, SplashScreen.getInstance(), "stage"));
		Emulator.frames(5);
		assertEquals(0, Music.volume);
		assertNull(Emulator.field(Music.class, null, "player"));
	}

	@Test
	public void b_exitAsksThenDestroysTheMidlet() throws Exception {
		Emulator.key(Emulator.FIRE);
		Emulator.waitFor("the title menu", () -> TitleTest.screen() == TitleTest.title);
		// The first choice of option 7 only asks; soft right backs out to state 0, and only the
		// second choice confirmed with soft left destroys the MIDlet.
		TitleTest.choose(7);
		Emulator.key(Emulator.SOFT_RIGHT);
		assertEquals(0, TitleTest.title.state);
		TitleTest.choose(7);
		Emulator.key(Emulator.SOFT_LEFT);
		Emulator.waitFor("the MIDlet destroyed", () -> Midlet.instance == null);
	}
}

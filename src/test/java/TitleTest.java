/*
 * Walks the title screen from the music prompt through each option that keeps the game running.
 * Most tests rely on NAME_ASCENDING order because each one starts where the previous one left off,
 * usually back at state 0. The screen, selected and choose helpers read private fields through
 * Emulator.field, and QuitTest and ServiceLinkTest reuse them. The last two tests call the key and
 * image code directly.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** From the music prompt through every title option that keeps the game running. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TitleTest {
	/**
	 * Taken once; screen() is compared with it by reference, so getInstance must keep returning
	 * this object.
	 */
	static GameInfoScreen title = GameInfoScreen.getInstance();

	/**
	 * This runs once for the class, so only the first test starts at the prompt.
	 */
	@BeforeClass
	public static void toMusicPrompt() throws Exception {
		Emulator.start();
		Emulator.waitFor("the music prompt", () -> (Integer) Emulator.field(SplashScreen.class, SplashScreen.getInstance(), "stage") == 2);
	}

	static Object screen() throws Exception {
		return Emulator.field(GameLoop.class, GameLoop.getInstance(), "currentScreen");
	}

	static byte selected() throws Exception {
		// selected is an index into optionIds, not an option id.
		return (Byte) Emulator.field(GameInfoScreen.class, title, "selected");
	}

	/** Moves the title cursor to the option and chooses it. */
	static void choose(int optionId) throws Exception {
		// Choosing only works from the top-level menu, state 0.
		assertEquals(0, title.state);
		// Only right is pressed, and wrap-around covers any start position. From index 0 with
		// optionIds {0,1,3,4,5,8,2,7}, choose(7) presses right seven times.
		while (title.optionIds[selected()] != optionId) {
			Emulator.key(Emulator.RIGHT);
		}
		Emulator.key(Emulator.FIRE);
	}

	@Test
	public void a_musicPromptYesPlaysTrackZero() throws Exception {
		// Soft left accepts the music with volume 2 and track 0. The player appears later, hence
		// the wait.
		Emulator.key(Emulator.SOFT_LEFT);
		assertEquals(3, Emulator.field(SplashScreen.class, SplashScreen.getInstance(), "stage"));
		assertEquals(2, Music.volume);
		assertEquals(0, Music.trackId);
		Emulator.waitFor("track 0", () -> Emulator.field(Music.class, null, "player") != null);
	}

	@Test
	public void b_anyKeyLeavesTheCoverForTheTitleMenu() throws Exception {
		// '3' stands for any key.
		Emulator.key('3');
		Emulator.waitFor("the title menu", () -> screen() == title);
		assertEquals(0, title.state);
		// Both service codes are set in config.hy, so every option the code knows is offered.
		assertArrayEquals(new byte[] { 0, 1, 3, 4, 5, 8, 2, 7 }, title.optionIds);
		Emulator.screenshot("title");
	}

	@Test
	public void c_leftAndRightCycleTheOptionsWithWrap() throws Exception {
		assertEquals(0, selected());
		// From index 0, left wraps to the last index and right wraps back. The keys '6' and '4'
		// step right and left like the arrows.
		Emulator.key(Emulator.LEFT);
		assertEquals(title.optionIds.length - 1, selected());
		Emulator.key(Emulator.RIGHT);
		assertEquals(0, selected());
		Emulator.key('6');
		assertEquals(1, selected());
		Emulator.key('4');
		assertEquals(0, selected());
	}

	@Test
	public void d_continueListsThreeEmptySlots() throws Exception {
		choose(1);
		assertEquals(1, title.state);
		// Up from the first slot wraps to subSelected 2, the last of the three slots.
		Emulator.key(Emulator.UP);
		assertEquals((byte) 2, Emulator.field(GameInfoScreen.class, title, "subSelected"));
		Emulator.key(Emulator.FIRE);
		// An empty slot loads nothing.
		assertEquals(1, title.state);
		assertSame(title, screen());
		Emulator.key(Emulator.SOFT_RIGHT);
		assertEquals(0, title.state);
	}

	@Test
	public void e_helpScrollsTheStoryAndControls() throws Exception {
		choose(3);
		// The help text is longer than the visible area. The offset counts lines, so two downs
		// then one up leave 1.
		assertTrue(title.lineTotal > title.visibleLines);
		Emulator.key(Emulator.DOWN);
		Emulator.key(Emulator.DOWN);
		assertEquals(2, title.scrollOffset);
		Emulator.key(Emulator.UP);
		assertEquals(1, title.scrollOffset);
		Emulator.screenshot("help");
		Emulator.key(Emulator.SOFT_RIGHT);
		assertEquals(0, title.state);
	}

	@Test
	public void f_settingsChangeTheVolumeAndZeroStopsTheMusic() throws Exception {
		choose(4);
		// The volume is 2 from test a, so right gives 3. Three lefts reach 0, which clears the
		// player, and right again restarts the music.
		Emulator.key(Emulator.RIGHT);
		assertEquals(3, Music.volume);
		for (int i = 0; i < 3; i++) {
			Emulator.key(Emulator.LEFT);
		}
		assertEquals(0, Music.volume);
		assertEquals(null, Emulator.field(Music.class, null, "player"));
		Emulator.key(Emulator.RIGHT);
		Emulator.waitFor("the music again", () -> Emulator.field(Music.class, null, "player") != null);
		Emulator.key(Emulator.SOFT_RIGHT);
		assertEquals(0, title.state);
	}

	@Test
	public void g_aboutShowsTheInfoLinesAndScrolls() throws Exception {
		choose(5);
		// The 11 About lines scroll only if they exceed the visible count, so the offset after
		// down is 1 or 0.
		assertEquals(11, title.lineTotal);
		assertTrue(title.visibleLines <= title.lineTotal);
		Emulator.key(Emulator.DOWN);
		assertEquals(title.lineTotal > title.visibleLines ? 1 : 0, title.scrollOffset);
		Emulator.key(Emulator.SOFT_RIGHT);
		assertEquals(0, title.state);
	}

	@Test
	public void h_hidingTheGamePausesItUntilAKey() throws Exception {
		// Hiding then showing the canvas brings up the pause box. The first key then only unpauses
		// and stays on the title screen.
		GameLoop.getInstance().hideNotify();
		GameLoop.getInstance().showNotify();
		// The framed box is drawn in the panel colour.
		Emulator.waitFor("the pause box", () -> (Emulator.pixels()[158 * 240 + 143] & 0xFFFFFF) == 9206856);
		assertTrue((Boolean) Emulator.field(GameLoop.class, null, "paused"));
		Emulator.key(Emulator.DOWN);
		assertFalse((Boolean) Emulator.field(GameLoop.class, null, "paused"));
		assertSame(title, screen());
	}

	@Test
	public void keysMapToMasksAndReleaseClearsOnlyTheirOwn() throws Exception {
		GameLoop loop = GameLoop.getInstance();
		// Cleared first so presses from earlier tests do not add bits.
		GameLoop.keyMask = 0;
		loop.keyPressed('2');
		loop.keyPressed(Emulator.SOFT_RIGHT);
		loop.keyPressed(Emulator.DOWN);
		assertEquals(8 | 256 | 4, GameLoop.keyMask);
		// Releasing key code 7 clears only the 256 bit and leaves 8|4.
		loop.keyReleased(7);
		assertEquals(8 | 4, GameLoop.keyMask);
		// releaseKey takes a mask: bit 8 is held, so it returns true and clears it, leaving 4.
		// Once bit 8 is clear, releaseKey(8) returns false, even after '8' is released.
		assertTrue(GameLoop.releaseKey(768 | 8));
		assertEquals(4, GameLoop.keyMask);
		loop.keyReleased('8');
		assertFalse(GameLoop.releaseKey(8));
	}

	@Test
	public void strippedPngRebuildsToTheStoredSize() throws Exception {
		Image meh = RandomUtil.loadImage("/u/meh");
		java.io.DataInputStream p = new java.io.DataInputStream(getClass().getResourceAsStream("/u/meh.p"));
		// The .p file starts with an int the test skips, then the stored width and height as
		// shorts, which the rebuilt image must match.
		p.readInt();
		assertEquals(p.readShort(), meh.getWidth());
		assertEquals(p.readShort(), meh.getHeight());
	}
}

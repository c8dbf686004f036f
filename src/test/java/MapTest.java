import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** A new game on level 0 and level 1, as a player walks them. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MapTest {
	/**
	 * The party's active member, whose position every walking step below follows.
	 */
	static Player2 leader() {
		return GameProgress.members[GameProgress.activeMember];
	}

	@BeforeClass
	public static void toTitle() throws Exception {
		Emulator.startAtTitle(Emulator.SOFT_RIGHT);
	}

	@Test
	public void a_newGameLoadsLevelZeroWithItsBanner() throws Exception {
		TitleTest.choose(0);
		Emulator.waitFor("the map screen", () -> TitleTest.screen() == GameScreen.getInstance());
		// Map state 6 is a running script: the level opens under its opening script.
		Emulator.waitFor("the loaded map", () -> Emulator.mapState() == 6);
		assertEquals(0, Assets.level);
		assertTrue(GameScreen.getInstance().toastVisible);
		assertNotNull(leader());
	}

	@Test
	public void b_openingPlaysOnceAndGivesControlBack() throws Exception {
		// The leader walks from the start point before the first line.
		Emulator.waitFor("the first line", () -> GameScreen.getInstance().messageOpen);
		// The leader is still at y 400 when the first line shows, so the walk before it has not
		// moved it from there.
		assertEquals(400, leader().y);
		Emulator.untilControl();
		assertEquals(1, Assets.flags[0]);
		Emulator.screenshot("map");
	}

	@Test
	public void c_walkingStepsFourPixelsAndStopsAtTheRock() throws Exception {
		int y = leader().y;
		Emulator.key(Emulator.UP);
		// frames(2) waits at least two frames, so the number of steps varies; only the direction
		// and the 4-pixel grid are checked.
		assertEquals(0, (y - leader().y) % 4);
		assertTrue(leader().y < y);
		Emulator.hold(Emulator.UP, () -> leader().y <= 246);
		// The key is released as soon as y reaches 246; equality after eight idle frames shows the
		// leader did not pass that row.
		Emulator.frames(8);
		assertEquals(246, leader().y);
		Emulator.hold(Emulator.DOWN, () -> leader().y >= 400);
	}

	@Test
	public void d_talkingAsksAQuestionWhoseAnswerSetsAFlag() throws Exception {
		// Number keys are sent as their char codes, alongside the negative direction codes.
		Emulator.hold('4', () -> leader().x <= 96);
		Emulator.hold('2', () -> leader().touchedNpc != null);
		assertEquals(1, leader().touchedNpc.state);
		// The toast text is kept on the Battle singleton as a char array.
		assertEquals(ScriptRunner.commonStrings[0], new String((char[]) Emulator.field(Battle.class, Battle.getInstance(), "toastText")));
		Emulator.key(Emulator.FIRE);
		// The first answer is chosen.
		Emulator.untilControl();
		assertEquals(1, Assets.flags[1]);
		assertEquals(1, ScriptRunner.activeSlot);
	}

	@Test
	public void e_theChestGivesItsGoldOnce() throws Exception {
		Emulator.hold(Emulator.DOWN, () -> leader().y >= 400);
		Emulator.hold(Emulator.RIGHT, () -> leader().x >= 256);
		Emulator.hold(Emulator.UP, () -> leader().touchedNpc != null);
		assertTrue(leader().touchedNpc.chest);
		// The camera has followed the leader to the map's right edge.
		assertEquals(TileMap.getInstance().mapPixelWidth - 240, GameScreen.camX);
		int gold = GameProgress.gold;
		Emulator.key(Emulator.FIRE);
		// Gold is checked straight after the key; the second press below, after the dialogue, must
		// leave it unchanged, since boxOpened[2] is now set.
		assertEquals(gold + 500, GameProgress.gold);
		assertTrue(Assets.boxOpened[2]);
		Emulator.readDialogue();
		Emulator.key(Emulator.FIRE);
		assertEquals(gold + 500, GameProgress.gold);
	}

	@Test
	public void f_keyZeroShowsTheQuestHint() throws Exception {
		Emulator.key('0');
		assertTrue(GameScreen.getInstance().showOverlay);
		Emulator.key('0');
		assertFalse(GameScreen.getInstance().showOverlay);
	}

	@Test
	public void g_unpaidFlightShowsItsHint() throws Exception {
		Emulator.key('9');
		assertTrue(GameScreen.getInstance().showDialog);
		assertFalse(GameProgress.flying);
		Emulator.key(Emulator.SOFT_RIGHT);
		assertFalse(GameScreen.getInstance().showDialog);
	}

	@Test
	public void h_aPurchaseFailsAndRetryFailsAgain() throws Exception {
		int gold = GameProgress.gold;
		Emulator.key(Emulator.SOFT_RIGHT);
		// From the map the right soft key opens the purchase screen, state 7.
		assertEquals(7, Emulator.mapState());
		Emulator.key(Emulator.FIRE);
		Emulator.key(Emulator.SOFT_LEFT);
		// PurchaseMenu state 4 follows a failed send; unlike FlightTest, Connection.paid is not
		// set here.
		Emulator.waitFor("the failed send", () -> (Byte) Emulator.field(PurchaseMenu.class, PurchaseMenu.getInstance(), "state") == 4);
		Emulator.key(Emulator.SOFT_LEFT);
		Emulator.waitFor("the failed retry", () -> (Byte) Emulator.field(PurchaseMenu.class, PurchaseMenu.getInstance(), "state") == 4);
		Emulator.key(Emulator.SOFT_RIGHT);
		Emulator.key(Emulator.SOFT_RIGHT);
		assertEquals(1, Emulator.mapState());
		assertEquals(gold, GameProgress.gold);
		assertFalse(GameLoop.stopRequested);
		// The failed sends leave sentCounts[0] non-negative, where FlightTest's paid send makes an
		// entry negative.
		assertTrue(PurchaseMenu.sentCounts[0] >= 0);
	}

	@Test
	public void i_theExitLeadsToLevelOneAndBack() throws Exception {
		Emulator.hold(Emulator.LEFT, () -> leader().x <= 48);
		Emulator.hold(Emulator.UP, () -> leader().y <= 100);
		Emulator.hold(Emulator.RIGHT, () -> leader().x >= 160);
		// Holding UP until the map state leaves 1 walks into the exit; the wait then covers the
		// level load.
		Emulator.hold(Emulator.UP, () -> Emulator.mapState() != 1);
		Emulator.waitFor("level 1", () -> Assets.level == 1 && Emulator.mapState() == 1);
		assertEquals(ScriptRunner.extraStrings[1], new String((char[]) Emulator.field(Battle.class, Battle.getInstance(), "toastText")));
		Emulator.hold(Emulator.DOWN, () -> Emulator.mapState() != 1);
		Emulator.waitFor("level 0", () -> Assets.level == 0 && Emulator.mapState() == 1);
		// Returning through the exit places the leader at y 48.
		assertEquals(48, leader().y);
		Emulator.hold(Emulator.UP, () -> Emulator.mapState() != 1);
		Emulator.waitFor("level 1 again", () -> Assets.level == 1 && Emulator.mapState() == 1);
	}

	@Test
	public void j_theTrialGateRefusedReturnsToTheTitleAndTheSaveContinues() throws Exception {
		// The scholar saves the game to the first slot.
		Emulator.hold(Emulator.LEFT, () -> leader().x <= 56);
		Emulator.hold(Emulator.UP, () -> leader().touchedNpc != null);
		Emulator.key(Emulator.FIRE);
		Emulator.untilControl();
		assertTrue(Assets.timeRecords[0][1] != 0);
		// The guard's line leads to the paid-version gate.
		Emulator.hold(Emulator.RIGHT, () -> leader().x >= 120);
		Emulator.hold(Emulator.UP, () -> leader().touchedNpc != null);
		Emulator.key(Emulator.FIRE);
		// Each press waits for its frames, but this loop has no timeout of its own.
		while (Emulator.mapState() != 7) {
			Emulator.key(Emulator.FIRE);
		}
		Emulator.key(Emulator.SOFT_RIGHT);
		Emulator.waitFor("the title menu", () -> TitleTest.screen() == TitleTest.title);
		TitleTest.choose(1);
		// choose(1) opens the saved slots and 5 takes the first, the slot the scholar saved to.
		Emulator.key(Emulator.FIRE);
		Emulator.waitFor("the saved map", () -> TitleTest.screen() == GameScreen.getInstance() && Emulator.mapState() == 1);
		assertEquals(1, Assets.level);
		// The chest flag from test e comes back with the save made after it.
		assertTrue(Assets.boxOpened[2]);
	}
}

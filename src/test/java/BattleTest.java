import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Battles on a new game: a roaming enemy, a turn's commands, a win, flight kills, a scripted fight and a loss. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BattleTest {
	/**
	 * The same singleton the game runs, so its cycle and static phase reflect the live battle.
	 */
	static BattleScene battle = BattleScene.getInstance();

	static Player2 leader() {
		return MapTest.leader();
	}

	/**
	 * True only while a living member waits at the top command row: state 3, phase 1 (command
	 * input) and subMenu 0.
	 */
	static boolean commandTurn() throws Exception {
		return Emulator.mapState() == 3 && BattleScene.phase == 1 && (Integer) Emulator.field(BattleScene.class, battle, "subMenu") == 0;
	}

	/** Waits for the next member's command, closing messages with 5 on the way. */
	static void nextCommand() throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (!commandTurn()) {
			assertTrue("no command turn came", System.currentTimeMillis() < end);
			// Phase 0 (intro) and phase 3 (an open message) both wait for a key, so FIRE is sent;
			// the other phases only need frames.
			if (BattleScene.phase == 3 || BattleScene.phase == 0) {
				Emulator.key(Emulator.FIRE);
			} else {
				Emulator.frames(1);
			}
		}
	}

	/** Moves the command cursor to a command id: 0 attack, 1 skill, 2 item, 7 medicine. */
	static void command(int id) throws Exception {
		// The cursor cycles through COMMANDS {0, 1, 2, 7}, so any of those ids is reached within
		// three presses.
		while ((Integer) Emulator.field(BattleScene.class, battle, "selectedIndex") != id) {
			Emulator.key(Emulator.RIGHT);
		}
		Emulator.key(Emulator.FIRE);
	}

	/** Attacks with every member until the battle ends and the map has control again. */
	static void fightToTheEnd() throws Exception {
		long end = System.currentTimeMillis() + 40000;
		// The loop ends only once the state is neither 3 nor 6 and no message is open; in state 6
		// without a message only frames are stepped.
		while (Emulator.mapState() == 3 || Emulator.mapState() == 6 || GameScreen.getInstance().messageOpen) {
			assertTrue("the battle did not end", System.currentTimeMillis() < end);
			if (commandTurn()) {
				command(0);
			}
			if (Emulator.mapState() == 6 && !GameScreen.getInstance().messageOpen) {
				Emulator.frames(1);
			} else {
				Emulator.key(Emulator.FIRE);
			}
		}
	}

	@BeforeClass
	public static void newGame() throws Exception {
		Emulator.startAtTitle(Emulator.SOFT_RIGHT);
		TitleTest.choose(0);
		Emulator.waitFor("the map", () -> TitleTest.screen() == GameScreen.getInstance() && Emulator.mapState() == 6);
		Emulator.untilControl();
	}

	@Test
	public void a_aRoamingEnemyThatCatchesTheLeaderStartsABattle() throws Exception {
		Emulator.hold(Emulator.LEFT, () -> leader().x <= 48);
		Emulator.hold(Emulator.UP, () -> leader().y <= 176);
		Emulator.hold(Emulator.RIGHT, () -> Emulator.mapState() == 3);
		nextCommand();
		// The new game's party has three members.
		assertEquals(3, GameProgress.partyIndices.length);
		byte[] enemies = (byte[]) Emulator.field(BattleScene.class, battle, "enemyIds");
		assertTrue(enemies.length > 0);
		Emulator.screenshot("battle");
	}

	@Test
	public void b_aTurnAttacksCastsUsesAnItemAndBuysMedicineWithoutATurn() throws Exception {
		short[] hp = (short[]) Emulator.field(BattleScene.class, battle, "enemyHp");
		int total = 0;
		for (short h : hp) {
			total += h;
		}
		int cycle = battle.cycle;
		command(0);
		// The first FIRE opens the target choice on the first living enemy and the second strikes
		// it. strike raises cycle by one, so if the next member is alive, cycle 0 becomes 1.
		Emulator.key(Emulator.FIRE);
		nextCommand();
		int after = 0;
		for (short h : (short[]) Emulator.field(BattleScene.class, battle, "enemyHp")) {
			after += h;
		}
		assertTrue(after < total);
		assertEquals(cycle + 1, battle.cycle);
		// Medicine costs gold and fills the bag, and the same member still has the turn.
		int gold = GameProgress.gold;
		cycle = battle.cycle;
		command(7);
		// Buying takes choose's gold branch, which never touches cycle, so the same member keeps
		// the turn.
		Emulator.key(Emulator.FIRE);
		Emulator.key(Emulator.FIRE);
		nextCommand();
		assertTrue(GameProgress.gold < gold);
		assertEquals(cycle, battle.cycle);
		// A skill takes its MP.
		int caster = battle.cycle;
		int member = GameProgress.partyIndices[caster];
		int mp = GameProgress.memberMp[member];
		command(1);
		// A single-target skill opens the target choice; the third FIRE picks the enemy.
		Emulator.key(Emulator.FIRE);
		Emulator.key(Emulator.FIRE);
		Emulator.key(Emulator.FIRE);
		Emulator.waitFor("the skill", () -> battle.cycle != caster);
		assertTrue(GameProgress.memberMp[member] < mp);
		// The bag's first item, a healing potion, restores the member who uses it on himself.
		nextCommand();
		int user = battle.cycle;
		int hurt = GameProgress.partyIndices[user];
		// HP 1 makes any healing measurable.
		GameProgress.memberHp[hurt] = 1;
		command(2);
		// An item of effect type 3 is used at once; any other opens the member choice, which
		// starts on the user's own position.
		Emulator.key(Emulator.FIRE);
		Emulator.key(Emulator.FIRE);
		Emulator.waitFor("the item", () -> battle.cycle != user);
		assertTrue(GameProgress.memberHp[hurt] > 1);
	}

	@Test
	public void c_winningPaysExperienceAndGoldAndGoesBackToTheMap() throws Exception {
		int gold = GameProgress.gold;
		int exp = GameProgress.memberExp[0];
		fightToTheEnd();
		assertEquals(1, Emulator.mapState());
		assertEquals(0, GameScreen.getInstance().hudMode);
		assertTrue(GameProgress.gold > gold);
		// Level-ups subtract the level cost from memberExp, so the experience alone can end below
		// its old value.
		assertTrue(GameProgress.memberExp[0] > exp || GameProgress.memberLevels[0] > 1);
	}

	@Test
	public void d_aScriptedBattleWonContinuesTheScript() throws Exception {
		Emulator.hold(Emulator.LEFT, () -> leader().x <= 160);
		Emulator.hold(Emulator.UP, () -> Emulator.mapState() != 1);
		Emulator.waitFor("level 1", () -> Assets.level == 1 && Emulator.mapState() == 1);
		Emulator.hold(Emulator.RIGHT, () -> leader().x >= 200);
		Emulator.hold(Emulator.UP, () -> leader().touchedNpc != null);
		Emulator.key(Emulator.FIRE);
		Emulator.waitFor("the scripted battle", () -> Emulator.mapState() == 3);
		// finish advances the script past the battle opcode, so pc moves on.
		int pc = ScriptRunner.getInstance().pc;
		fightToTheEnd();
		// The line after the battle ran: the closing line, then the end of the script.
		assertTrue(ScriptRunner.getInstance().pc > pc + 1);
		assertEquals(1, Emulator.mapState());
	}

	@Test
	public void e_tooLittleGoldForMedicineOpensThePurchaseAndReturnsToTheSameTurn() throws Exception {
		Emulator.key(Emulator.FIRE);
		Emulator.waitFor("the scripted battle", () -> Emulator.mapState() == 3);
		nextCommand();
		// items(false) lists only medicines with a price above 0, so zero gold always takes the
		// purchase branch.
		GameProgress.gold = 0;
		int cycle = battle.cycle;
		command(7);
		Emulator.key(Emulator.FIRE);
		Emulator.key(Emulator.FIRE);
		Emulator.waitFor("the purchase screen", () -> Emulator.mapState() == 7);
		// Leaving the purchase screen returns to the same member with the medicine command
		// selected and no gold spent.
		Emulator.key(Emulator.SOFT_RIGHT);
		nextCommand();
		assertEquals(cycle, battle.cycle);
		assertEquals(7, Emulator.field(BattleScene.class, battle, "selectedIndex"));
		assertEquals(0, GameProgress.gold);
		fightToTheEnd();
	}

	@Test
	public void f_theWholePartyDownOffersReviveAllWhichFailsUnpaidBackToTheTitle() throws Exception {
		Emulator.key(Emulator.FIRE);
		Emulator.waitFor("the scripted battle", () -> Emulator.mapState() == 3);
		nextCommand();
		for (byte m : GameProgress.partyIndices) {
			// Damage is at least 1, so every enemy hit now knocks a member out and enemyAct marks
			// it -1.
			GameProgress.memberHp[m] = 1;
		}
		long end = System.currentTimeMillis() + 40000;
		while (Emulator.mapState() != 7) {
			assertTrue(System.currentTimeMillis() < end);
			if (commandTurn()) {
				command(0);
			}
			Emulator.key(Emulator.FIRE);
		}
		for (byte m : GameProgress.partyIndices) {
			assertEquals(-1, battle.statusEffects[m][0]);
		}
		Emulator.key(Emulator.SOFT_LEFT);
		Emulator.waitFor("the failed send", () -> (Byte) Emulator.field(PurchaseMenu.class, PurchaseMenu.getInstance(), "state") == 4);
		Emulator.key(Emulator.SOFT_RIGHT);
		Emulator.waitFor("the title menu", () -> TitleTest.screen() == TitleTest.title);
		// A sentCounts entry below zero marks a bought item, as grantReward reads them; the revive
		// (entry 8) stays unbought.
		assertTrue(PurchaseMenu.sentCounts[8] >= 0);
	}
}

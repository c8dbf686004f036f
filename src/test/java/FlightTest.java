import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Flight bought through a test-only paid sms protocol, and the reward of a kill from the air. */
public class FlightTest {
	@Test
	public void paidFlightKillsARoamingEnemyFromTheAirForAReward() throws Exception {
		Emulator.startAtTitle(Emulator.SOFT_RIGHT);
		TitleTest.choose(0);
		Emulator.waitFor("the map", () -> TitleTest.screen() == GameScreen.getInstance() && Emulator.mapState() == 6);
		Emulator.untilControl();
		org.microemu.cldc.sms.Connection.paid = true;
		Emulator.key(Emulator.SOFT_RIGHT);
		// The last entry of the services list is the flight skill.
		Emulator.key(Emulator.UP);
		Emulator.key(Emulator.FIRE);
		Emulator.key(Emulator.SOFT_LEFT);
		Emulator.waitFor("the bought flight", () -> (Byte) Emulator.field(PurchaseMenu.class, PurchaseMenu.getInstance(), "state") == 3);
		Emulator.key(Emulator.FIRE);
		Emulator.key(Emulator.SOFT_RIGHT);
		Emulator.waitFor("flight", () -> GameProgress.flying && Emulator.mapState() == 1);
		assertTrue(PurchaseMenu.sentCounts[6] < 0);
		Player2 leader = MapTest.leader();
		Sprite enemy = null;
		for (Sprite s : Assets.getInstance().sprites) {
			if (s.type == 4) {
				enemy = s;
			}
		}
		Sprite chaser = enemy;
		Emulator.hold(Emulator.UP, () -> leader.y <= 184);
		// The enemy comes for the flying leader; within 15 pixels 5 strikes it.
		Emulator.hold(Emulator.RIGHT, () -> leader.x >= chaser.x - 40);
		Emulator.waitFor("the enemy close by", () -> (chaser.x - leader.x) * (chaser.x - leader.x) + (chaser.y - leader.y) * (chaser.y - leader.y) < 225);
		int gold = GameProgress.gold;
		int exp = GameProgress.memberExp[0];
		int level = GameProgress.memberLevels[0];
		Emulator.key(Emulator.FIRE);
		Emulator.waitFor("the reward", () -> Emulator.mapState() == 9);
		Emulator.untilControl();
		assertTrue(GameProgress.gold > gold || GameProgress.memberExp[0] > exp || GameProgress.memberLevels[0] > level);
		assertTrue(GameProgress.flying);
	}
}

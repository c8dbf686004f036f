import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.device.j2se.J2SEDisplayGraphics;
import org.microemu.device.j2se.J2SEMutableImage;

/** The in-game menu, the shops and the save slots, as a player uses them in a new game. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
	static final Constants menu = Constants.getInstance();

	@BeforeClass
	public static void newGame() throws Exception {
		Emulator.startAtTitle(Emulator.SOFT_RIGHT);
		TitleTest.choose(0);
		Emulator.waitFor("the opening", () -> TitleTest.screen() == GameScreen.getInstance() && GameScreen.getInstance().messageOpen);
		Emulator.untilControl();
	}

	static byte menuState() throws Exception {
		return (Byte) Emulator.field(Constants.class, menu, "state");
	}

	static String message() throws Exception {
		return new String((char[]) Emulator.field(Battle.class, Battle.getInstance(), "text"));
	}

	static int bagCount(int id) {
		int count = 0;
		for (short[] row : GameProgress.bagItems) {
			count += row[0] == id ? row[1] : 0;
		}
		return count;
	}

	static Drawn drawShop() throws Exception {
		return draw(g -> menu.drawShop(g));
	}

	static Player2 leader() {
		return GameProgress.members[GameProgress.activeMember];
	}

	/** Opens the menu on the map and then the given tab (0 status ... 5 system). */
	static void openTab(int tab) throws Exception {
		assertEquals(1, Emulator.mapState());
		Emulator.key(Emulator.SOFT_LEFT);
		assertEquals(2, Emulator.mapState());
		for (int i = 0; i < 6 && Constants.menuCursor != tab; i++) {
			Emulator.key(Emulator.RIGHT);
		}
		Emulator.key(Emulator.FIRE);
		assertEquals(1, menuState());
		assertEquals(tab, menu.pageType);
	}

	/** Right soft key back to the tabs, then to the map. */
	static void closeMenu() throws Exception {
		for (int i = 0; i < 4 && menuState() != 0; i++) {
			Emulator.key(Emulator.SOFT_RIGHT);
		}
		Emulator.key(Emulator.SOFT_RIGHT);
		assertEquals(1, Emulator.mapState());
	}

	/** Waits out a timed result (26 frames) until the menu is back in the given state. */
	static void untilMenuState(int state) throws Exception {
		Emulator.waitFor("menu state " + state, () -> menuState() == state && !GameScreen.getInstance().messageOpen);
	}

	/**
	 * Draws the current menu page once and keeps what it drew: text, the numbers drawn from the
	 * digit strips (by row, in drawing order) and image regions.
	 */
	static Drawn drawMenu() throws Exception {
		return draw(g -> menu.render(g));
	}

	static Drawn draw(java.util.function.Consumer<Drawn> painter) throws Exception {
		J2SEMutableImage image = new J2SEMutableImage(240, 320);
		Graphics2D g = (Graphics2D) ((BufferedImage) image.getImage()).getGraphics();
		g.setClip(0, 0, 240, 320);
		Drawn drawn = new Drawn(g, image);
		drawn.setFont(Fonts.font);
		painter.accept(drawn);
		return drawn;
	}

	static final class Drawn extends J2SEDisplayGraphics {
		final List<String> texts = new ArrayList<>();
		/** src x, src y, width, height, x, y of each drawn image region. */
		final List<int[]> regions = new ArrayList<>();
		/** Per row y: {value, leftmost digit x, place} of each number. */
		final Map<Integer, List<int[]>> digits = new HashMap<>();
		private int[] clip = new int[4];
		/** Hud's digit cells per style: width, height, advance. */
		static final byte[][] CELLS;

		static {
			try {
				CELLS = (byte[][]) Emulator.field(Hud.class, null, "digitSizes");
			} catch (Exception e) {
				throw new ExceptionInInitializerError(e);
			}
		}

		Drawn(Graphics2D g, J2SEMutableImage image) {
			super(g, image);
		}

		List<Integer> numbers(int y) {
			List<Integer> values = new ArrayList<>();
			for (int[] n : digits.getOrDefault(y, new ArrayList<>())) {
				values.add(n[0]);
			}
			return values;
		}

		boolean hasRegion(int srcX, int srcY, int width, int height) {
			for (int[] r : regions) {
				if (r[0] == srcX && r[1] == srcY && r[2] == width && r[3] == height) {
					return true;
				}
			}
			return false;
		}

		String text() {
			return String.join("|", texts);
		}

		@Override
		public void setClip(int x, int y, int width, int height) {
			super.setClip(x, y, width, height);
			clip = new int[] { x, y, width, height };
		}

		@Override
		public void drawString(String s, int x, int y, int anchor) {
			texts.add(s);
			super.drawString(s, x, y, anchor);
		}

		@Override
		public void drawRegion(Image src, int srcX, int srcY, int width, int height, int transform, int x, int y, int anchor) {
			regions.add(new int[] { srcX, srcY, width, height, x, y });
			super.drawRegion(src, srcX, srcY, width, height, transform, x, y, anchor);
		}

		@Override
		public void drawImage(Image image, int x, int y, int anchor) {
			// Hud.drawImageRegion clips the target area and shifts the image by the source
			// offset; Hud.drawDigits does the same with one digit cell, lowest digit first.
			regions.add(new int[] { clip[0] - x, clip[1] - y, clip[2], clip[3], clip[0], clip[1] });
			for (int style = 0; style < Assets.icons.length; style++) {
				if (image == Assets.icons[style] && clip[2] == CELLS[style][0]) {
					List<int[]> row = digits.computeIfAbsent(clip[1], k -> new ArrayList<>());
					int digit = (clip[0] - x) / clip[2];
					int[] last = row.isEmpty() ? null : row.get(row.size() - 1);
					if (last != null && last[1] - clip[0] == CELLS[style][2]) {
						last[0] += digit * last[2];
						last[1] = clip[0];
						last[2] *= 10;
					} else {
						row.add(new int[] { digit, clip[0], 10 });
					}
				}
			}
			super.drawImage(image, x, y, anchor);
		}
	}

	@Test
	public void a_menuOpensOnTheTabsWhichWrapAndTheStatusPageShowsEachMember() throws Exception {
		Emulator.key(Emulator.SOFT_LEFT);
		assertEquals(2, Emulator.mapState());
		assertEquals(0, menuState());
		assertEquals(0, Constants.menuCursor);
		Emulator.key(Emulator.LEFT);
		assertEquals(5, Constants.menuCursor);
		Emulator.key(Emulator.RIGHT);
		Emulator.key(Emulator.RIGHT);
		assertEquals(1, Constants.menuCursor);
		Emulator.key(Emulator.LEFT);
		Emulator.key(Emulator.FIRE);
		assertEquals(1, menuState());
		assertEquals(0, menu.pageType);
		Emulator.screenshot("status");
		// Each member's name strip row, level, HP and MP as current/max with full bars, and the
		// attack and defence with the worn sword's bonus (member 0: 12 + 5, 1: 10 + 6, 2: 8 + 7).
		assertArrayEquals(new byte[] { 0, 1, 2 }, GameProgress.partyIndices);
		int[][] shown = { { 100, 30, 12 + 5, 8 }, { 90, 40, 10 + 6, 10 }, { 80, 50, 8 + 7, 12 } };
		for (int m = 0; m < 3; m++) {
			assertEquals(m, Constants.memberIndex);
			Drawn page = drawMenu();
			assertTrue(page.hasRegion(0, m * 13, 28, 13));
			assertEquals(Arrays.asList(1), page.numbers(62));
			assertEquals(Arrays.asList(shown[m][0], shown[m][0]), page.numbers(91));
			assertEquals(Arrays.asList(shown[m][1], shown[m][1]), page.numbers(126));
			assertTrue(page.hasRegion(0, 0, 51, 5) && page.hasRegion(0, 5, 51, 5));
			assertEquals(Arrays.asList(shown[m][2], (int) GameProgress.memberStats[m][2]), page.numbers(213));
			assertEquals(shown[m][3], (int) page.numbers(233).get(0));
			Emulator.key(Emulator.RIGHT);
		}
		assertEquals(0, Constants.memberIndex);
		Emulator.key(Emulator.SOFT_RIGHT);
		assertEquals(0, menuState());
		Emulator.key(Emulator.SOFT_RIGHT);
		assertEquals(1, Emulator.mapState());
	}

	@Test
	public void b_skillsShowLevelAndCostAndUpgradeForGoldOrOfferThePurchase() throws Exception {
		openTab(1);
		assertArrayEquals(new byte[] { 0 }, Constants.entryIds);
		String page = drawMenu().text();
		assertTrue(page, page.contains("Lv1") && page.contains("\u5355\u4f53100%\u4f24\u5bb3") && page.contains("\u6d88\u8017\u5185\u529b5"));
		// 1000 is less than the 2000 the first upgrade costs.
		Emulator.key(Emulator.FIRE);
		Emulator.key(Emulator.FIRE);
		assertEquals(3, menuState());
		Emulator.key(Emulator.FIRE);
		assertEquals((short) 2000, Emulator.field(Constants.class, menu, "price"));
		assertEquals("\u91d1\u94b1\u4e0d\u591f", message());
		Emulator.waitFor("the purchase screen", () -> Emulator.mapState() == 7);
		assertEquals("10000\u94f6\u4e24", ((String[]) Emulator.field(PurchaseMenu.class, PurchaseMenu.getInstance(), "itemNames"))[PurchaseMenu.getInstance().flagOn[0]]);
		Emulator.key(Emulator.SOFT_LEFT);
		Emulator.waitFor("the failed send", () -> (Byte) Emulator.field(PurchaseMenu.class, PurchaseMenu.getInstance(), "state") == 4);
		Emulator.key(Emulator.SOFT_RIGHT);
		assertEquals(2, Emulator.mapState());
		assertEquals(1, menuState());
		assertEquals(1, menu.pageType);
		assertEquals(1000, GameProgress.gold);
		assertEquals(1, GameProgress.slotCounts[0][0][0]);
		// The data gives no 2000 in gold this early, so the purse is filled for the upgrade.
		GameProgress.gold = 2500;
		Emulator.key(Emulator.FIRE);
		Emulator.key(Emulator.FIRE);
		Emulator.key(Emulator.FIRE);
		assertEquals("\u63d0\u5347\u4e00\u7ea7", message());
		untilMenuState(1);
		assertEquals(500, GameProgress.gold);
		assertEquals(2, GameProgress.slotCounts[0][0][0]);
		page = drawMenu().text();
		assertTrue(page, page.contains("Lv2") && page.contains("\u5355\u4f53110%\u4f24\u5bb3") && page.contains("\u6d88\u8017\u5185\u529b6"));
		closeMenu();
	}

	/** From the bag list: use the selected item on the first member; the result shows, then the list. */
	static String useSelectedItem() throws Exception {
		Emulator.key(Emulator.FIRE);
		assertEquals(3, menuState());
		Emulator.key(Emulator.FIRE);
		assertEquals(4, menuState());
		Emulator.key(Emulator.FIRE);
		String result = message();
		untilMenuState(2);
		return result;
	}

	/** Moves the list cursor up or down onto the entry with the id. */
	static void select(int id) throws Exception {
		int index = 0;
		while (Constants.entryIds[index] != id) {
			index++;
		}
		for (int i = 0; i < 8 && Constants.selected != index; i++) {
			Emulator.key(Constants.selected > index ? Emulator.UP : Emulator.DOWN);
		}
		assertEquals(index, Constants.selected);
	}

	@Test
	public void c_itemsAreUsedOnAMemberAndDiscardedButTheQuestItemStays() throws Exception {
		openTab(3);
		assertEquals(0, Constants.subMode);
		assertArrayEquals(new byte[] { 1, 2, 3, 4 }, Constants.entryIds);
		assertArrayEquals(new short[] { 3, 2, 1, 1 }, Constants.entryCounts);
		String page = drawMenu().text();
		assertTrue(page, page.contains("\u836f\u4e00|X3|\u836f\u4e8c|X2|\u836f\u4e09|X1|\u4fe1\u7269|X1"));
		Emulator.key(Emulator.DOWN);
		assertEquals(2, menuState());
		// As if hurt in a fight: potion one gives 50 HP, up to the cap of 100.
		GameProgress.memberHp[0] = 40;
		assertEquals("\u674e\u4e00\u4f53\u529b+50", useSelectedItem());
		assertEquals(90, GameProgress.memberHp[0]);
		assertEquals(2, GameProgress.bagItems[0][1]);
		useSelectedItem();
		assertEquals(100, GameProgress.memberHp[0]);
		assertEquals("\u674e\u4e00\u4f53\u529b\u5df2\u6ee1", useSelectedItem());
		assertEquals(1, GameProgress.bagItems[0][1]);
		GameProgress.memberHp[0] = 10;
		useSelectedItem();
		assertEquals(60, GameProgress.memberHp[0]);
		// The empty stack is gone from the bag and from the list.
		assertArrayEquals(new byte[] { 2, 3, 4, 0 }, Constants.entryIds);
		assertEquals(2, Constants.entryIds[Constants.selected]);
		GameProgress.memberMp[0] = 0;
		assertEquals("\u674e\u4e00\u5185\u529b+30", useSelectedItem());
		assertEquals(30, GameProgress.memberMp[0]);
		// Discarding asks for the quantity, up to the count owned.
		select(3);
		Emulator.key(Emulator.FIRE);
		Emulator.key(Emulator.DOWN);
		Emulator.key(Emulator.FIRE);
		assertEquals(4, menuState());
		Emulator.key(Emulator.RIGHT);
		Emulator.key(Emulator.FIRE);
		assertEquals("\u6210\u529f\u4e22\u5f03\u9053\u5177", message());
		untilMenuState(2);
		assertFalse(GameProgress.hasBagItem(3));
		// The keepsake (column 5 = -1) cannot be picked to use or drop.
		select(4);
		Emulator.key(Emulator.FIRE);
		assertEquals(2, menuState());
		assertTrue(GameProgress.hasBagItem(4));
		closeMenu();
	}

	@Test
	public void d_theSwordComesOffIntoTheBagAndGoesBackOnAfterTheComparison() throws Exception {
		openTab(2);
		assertArrayEquals(new byte[] { 1, 0, 0 }, Constants.entryIds);
		assertEquals(5, BattleScene.getUnitStat(0, 0, 0, 1));
		Emulator.key(Emulator.FIRE);
		assertEquals(2, menuState());
		Emulator.key(Emulator.DOWN);
		Emulator.key(Emulator.FIRE);
		assertEquals("\u5378\u8f7d\u6210\u529f", message());
		untilMenuState(1);
		assertArrayEquals(new byte[] { 0, 0 }, GameProgress.equipSlots[0][0]);
		assertArrayEquals(new short[] { 1, 1 }, GameProgress.itemSlots[0]);
		assertEquals(0, BattleScene.getUnitStat(0, 0, 0, 1));
		// Change: nothing worn on the left, the sword from the bag with its level and attack on
		// the right.
		Emulator.key(Emulator.FIRE);
		Emulator.key(Emulator.FIRE);
		assertEquals(3, menuState());
		Drawn page = drawMenu();
		assertTrue(page.text(), page.text().contains("\u65e0|\u5251\u4e00X1"));
		assertEquals(Arrays.asList(1), page.numbers(192));
		assertEquals(Arrays.asList(5), page.numbers(Fonts.fontHeight + 192));
		Emulator.key(Emulator.FIRE);
		assertEquals(4, menuState());
		Emulator.key(Emulator.FIRE);
		assertEquals("\u88c5\u5907\u6210\u529f", message());
		untilMenuState(3);
		assertArrayEquals(new byte[] { 1, 1 }, GameProgress.equipSlots[0][0]);
		assertEquals(0, GameProgress.itemSlots[0][1]);
		assertEquals(5, BattleScene.getUnitStat(0, 0, 0, 1));
		closeMenu();
	}

	static byte shopStep() throws Exception {
		return (Byte) Emulator.field(Constants.class, menu, "subStep");
	}

	/** Talks to the NPC in front and picks the answer (1-based) once the question is typed out. */
	static void talkAndAnswer(int answer) throws Exception {
		Emulator.key(Emulator.FIRE);
		Emulator.waitFor("the question", () -> Battle.active);
		Battle b = Battle.getInstance();
		Emulator.waitFor("the answers", () -> (Integer) Emulator.field(Battle.class, b, "charIndex") == ((char[]) Emulator.field(Battle.class, b, "text")).length);
		for (int i = 0; i < 4 && b.selected != answer; i++) {
			Emulator.key(Emulator.UP);
		}
		Emulator.key(Emulator.FIRE);
	}

	/** Waits out a shop result (26 frames) until the list has focus again. */
	static void untilShopList() throws Exception {
		Emulator.waitFor("the shop list", () -> shopStep() == 1 && !GameScreen.getInstance().messageOpen);
	}

	@Test
	public void e_theShopSellsAndBuysByQuantityAndTurnsDownAQuestItemAndAnEmptyPurse() throws Exception {
		Emulator.hold(Emulator.LEFT, () -> leader().x <= 48);
		Emulator.hold(Emulator.DOWN, () -> leader().touchedNpc != null);
		assertEquals(2, leader().touchedNpc.state);
		talkAndAnswer(1);
		Emulator.waitFor("the item shop", () -> Emulator.mapState() == 5);
		assertEquals(0, shopStep());
		assertArrayEquals(Assets.shopItems[0], Constants.entryIds);
		assertArrayEquals(new short[] { 20, 30, 100, 200 }, Constants.amounts);
		Emulator.screenshot("shop");
		int gold = GameProgress.gold;
		// Three of potion one at 20 each.
		Emulator.key(Emulator.DOWN);
		assertEquals(1, shopStep());
		Emulator.key(Emulator.FIRE);
		assertEquals(2, shopStep());
		Emulator.key(Emulator.RIGHT);
		Emulator.key(Emulator.RIGHT);
		assertEquals(3, Constants.choice);
		assertTrue(drawShop().text().contains("3|60"));
		Emulator.key(Emulator.FIRE);
		assertEquals("\u8d2d\u4e70\u6210\u529f", message());
		untilShopList();
		assertEquals(gold - 60, GameProgress.gold);
		assertEquals(3, bagCount(1));
		// Selling: the quantity stops at the count owned; the keepsake is refused.
		Emulator.key(Emulator.SOFT_RIGHT);
		assertEquals(0, shopStep());
		Emulator.key(Emulator.RIGHT);
		assertEquals(1, Constants.memberIndex);
		assertArrayEquals(GameProgress.getBagIds(), Constants.entryIds);
		Emulator.key(Emulator.DOWN);
		select(1);
		Emulator.key(Emulator.FIRE);
		for (int i = 0; i < 4; i++) {
			Emulator.key(Emulator.RIGHT);
		}
		assertEquals(3, Constants.choice);
		Emulator.key(Emulator.FIRE);
		assertEquals("\u6210\u529f\u5356\u51fa", message());
		untilShopList();
		assertEquals(gold - 60 + 30, GameProgress.gold);
		assertEquals(0, bagCount(1));
		select(4);
		Emulator.key(Emulator.FIRE);
		Emulator.key(Emulator.FIRE);
		assertEquals("\u5267\u60c5\u9053\u5177\u4e0d\u53ef\u5356", message());
		untilShopList();
		assertEquals(1, bagCount(4));
		assertEquals(gold - 30, GameProgress.gold);
		// Three of potion four (600) are more than the purse: the 10000 offer, unpaid, then back.
		Emulator.key(Emulator.LEFT);
		assertEquals(0, Constants.memberIndex);
		Emulator.key(Emulator.DOWN);
		select(5);
		Emulator.key(Emulator.FIRE);
		Emulator.key(Emulator.RIGHT);
		Emulator.key(Emulator.RIGHT);
		Emulator.key(Emulator.FIRE);
		assertEquals("\u91d1\u94b1\u4e0d\u591f", message());
		Emulator.waitFor("the purchase screen", () -> Emulator.mapState() == 7);
		Emulator.key(Emulator.SOFT_LEFT);
		Emulator.waitFor("the failed send", () -> (Byte) Emulator.field(PurchaseMenu.class, PurchaseMenu.getInstance(), "state") == 4);
		Emulator.key(Emulator.SOFT_RIGHT);
		assertEquals(5, Emulator.mapState());
		assertEquals(gold - 30, GameProgress.gold);
		assertEquals(0, bagCount(5));
		Emulator.key(Emulator.SOFT_RIGHT);
		Emulator.key(Emulator.SOFT_RIGHT);
		assertEquals(1, Emulator.mapState());
	}

	@Test
	public void f_theEquipmentShopSellsASwordThatOnlyItsOwnerMayWear() throws Exception {
		talkAndAnswer(2);
		Emulator.waitFor("the equipment shop", () -> Emulator.mapState() == 5);
		assertArrayEquals(Assets.shopPrices[0], Constants.entryIds);
		int gold = GameProgress.gold;
		Emulator.key(Emulator.DOWN);
		select(4);
		Emulator.key(Emulator.FIRE);
		Emulator.key(Emulator.FIRE);
		untilShopList();
		assertEquals(gold - 100, GameProgress.gold);
		assertTrue(GameProgress.hasItem(4));
		Emulator.key(Emulator.SOFT_RIGHT);
		Emulator.key(Emulator.SOFT_RIGHT);
		assertEquals(1, Emulator.mapState());
		// Sword two belongs to member 1: the leader's weapon slot offers nothing to change to.
		openTab(2);
		Emulator.key(Emulator.FIRE);
		Emulator.key(Emulator.FIRE);
		assertEquals("\u6ca1\u6709\u53ef\u6362\u88c5\u5907", message());
		untilMenuState(1);
		closeMenu();
		// From the bag it is refused for the leader, and member 1 already wears one.
		openTab(3);
		Emulator.key(Emulator.RIGHT);
		assertEquals(1, Constants.subMode);
		assertEquals(4, Constants.entryIds[0]);
		Emulator.key(Emulator.DOWN);
		assertEquals("\u4e0d\u662f\u4e13\u5c5e\u88c5\u5907", equipSelectedOn(0));
		assertEquals("\u5df2\u7ecf\u88c5\u5907", equipSelectedOn(1));
		assertEquals(1, GameProgress.itemSlots[0][1]);
		closeMenu();
	}

	/** From the equipment bag list: pick the member, see the comparison, confirm. */
	static String equipSelectedOn(int member) throws Exception {
		Emulator.key(Emulator.FIRE);
		assertEquals(3, menuState());
		for (int i = 0; i < 3 && (Byte) Emulator.field(Constants.class, menu, "heroIndex") != member; i++) {
			Emulator.key(Emulator.DOWN);
		}
		Emulator.key(Emulator.FIRE);
		assertEquals(4, menuState());
		Emulator.key(Emulator.FIRE);
		Emulator.key(Emulator.FIRE);
		String result = message();
		untilMenuState(2);
		return result;
	}

	@Test
	public void g_theTeacherTeachesASkillOnceAndTheSkillsPageListsIt() throws Exception {
		Emulator.hold(Emulator.UP, () -> leader().y <= 400);
		Emulator.hold(Emulator.RIGHT, () -> leader().x >= 272);
		Emulator.hold(Emulator.DOWN, () -> leader().touchedNpc != null);
		assertEquals(3, leader().touchedNpc.state);
		Emulator.key(Emulator.FIRE);
		Emulator.waitFor("the skill shop", () -> Emulator.mapState() == 5 && shopStep() == 1);
		assertArrayEquals(new byte[] { 17, 18, 19, 20, 24 }, Constants.entryIds);
		assertArrayEquals(new short[] { 1000, 2000, 3000, 4000, 5000 }, Constants.amounts);
		// The purse is filled for the lessons, as the data has no such sum this early. The price is
		// checked before the skill, so the second try needs the money too.
		GameProgress.gold = 2500;
		Emulator.key(Emulator.FIRE);
		assertEquals(2, shopStep());
		assertEquals((byte) 0, Emulator.field(Constants.class, menu, "targetMember"));
		Emulator.key(Emulator.FIRE);
		assertEquals("\u8d2d\u4e70\u6210\u529f", message());
		untilShopList();
		assertEquals(1500, GameProgress.gold);
		assertTrue(ScriptRunner.hasSlotValue(0, 17));
		Emulator.key(Emulator.FIRE);
		Emulator.key(Emulator.FIRE);
		assertEquals("\u5df2\u4e70\u8fc7\u8be5\u6280\u80fd", message());
		untilShopList();
		assertEquals(1500, GameProgress.gold);
		Emulator.key(Emulator.SOFT_RIGHT);
		assertEquals(1, Emulator.mapState());
		openTab(1);
		assertArrayEquals(new byte[] { 0, 17 }, Constants.entryIds);
		assertTrue(drawMenu().text().contains(Assets.skillNames[17]));
		closeMenu();
	}

	/** Every field a save slot holds, as text, so that two moments can be compared. */
	static String savedFields() {
		return Arrays.deepToString(new Object[] { Assets.level, ScriptRunner.activeSlot, GameProgress.flying, Assets.flags, Assets.boxOpened,
				GameProgress.partyIndices, GameProgress.gold, ScriptRunner.slotTable, Assets.skillStates, GameProgress.slotCounts, GameProgress.memberExp,
				GameProgress.memberLevels, GameProgress.memberHp, GameProgress.memberMp, GameProgress.morale, GameProgress.equipSlots,
				GameProgress.itemSlots, GameProgress.bagItems, BattleScene.getInstance().difficulty });
	}

	static String atSave;

	@Test
	public void h_theSystemTabSavesToAnEmptySlotAtOnceAndAsksBeforeOverwriting() throws Exception {
		openTab(5);
		assertEquals(0, Constants.selected);
		Emulator.key(Emulator.FIRE);
		assertEquals(2, menuState());
		assertEquals(3, drawMenu().text().split("<\u7a7a>", -1).length - 1);
		Emulator.key(Emulator.DOWN);
		assertEquals(1, Constants.listRow);
		Emulator.key(Emulator.FIRE);
		assertEquals("\u5b58\u6863\u6210\u529f!", message());
		atSave = savedFields();
		Emulator.key(Emulator.FIRE);
		assertFalse(GameScreen.getInstance().messageOpen);
		// The slot shows the map name, the leader's level and the time of the save.
		byte[] record = Assets.timeRecords[1];
		assertEquals(0, record[0]);
		assertEquals(1, record[1]);
		String slots = drawMenu().text();
		assertTrue(slots, slots.contains(ScriptRunner.extraStrings[0] + "|\u7b49\u7ea7:1|" + record[2] + "\u6708" + record[3] + "\u65e5" + record[4] + "\u65f6" + record[5] + "\u5206"));
		assertEquals(2, slots.split("<\u7a7a>", -1).length - 1);
		// A used slot asks first; the right soft key keeps it.
		Emulator.key(Emulator.FIRE);
		assertEquals("\u662f\u5426\u8986\u76d6\u5b58\u6863\uff1f", message());
		Emulator.key(Emulator.SOFT_RIGHT);
		assertFalse(GameScreen.getInstance().messageOpen);
		assertEquals(2, menuState());
		Emulator.key(Emulator.FIRE);
		Emulator.key(Emulator.FIRE);
		assertEquals("\u5b58\u6863\u6210\u529f!", message());
		Emulator.key(Emulator.FIRE);
		closeMenu();
	}

	@Test
	public void i_theSystemTabSetsTheVolumeAndScrollsTheHelp() throws Exception {
		openTab(5);
		Emulator.key(Emulator.DOWN);
		Emulator.key(Emulator.FIRE);
		assertEquals(2, menuState());
		assertEquals(0, Music.volume);
		Emulator.key(Emulator.RIGHT);
		Emulator.key(Emulator.RIGHT);
		assertEquals(2, Music.volume);
		Emulator.waitFor("the music", () -> Emulator.field(Music.class, null, "player") != null);
		Emulator.key(Emulator.LEFT);
		Emulator.key(Emulator.LEFT);
		assertEquals(0, Music.volume);
		assertEquals(null, Emulator.field(Music.class, null, "player"));
		Emulator.key(Emulator.SOFT_RIGHT);
		assertEquals(1, menuState());
		Emulator.key(Emulator.DOWN);
		Emulator.key(Emulator.FIRE);
		GameInfoScreen help = GameInfoScreen.getInstance();
		assertTrue(help.lineTotal > help.visibleLines);
		Emulator.key(Emulator.DOWN);
		Emulator.key(Emulator.DOWN);
		Emulator.key(Emulator.UP);
		assertEquals(1, help.scrollOffset);
		String[] lines = (String[]) Emulator.field(GameInfoScreen.class, help, "lines");
		assertTrue(drawMenu().text().startsWith(lines[1] + "|" + lines[2]));
		Emulator.key(Emulator.SOFT_RIGHT);
		assertEquals(1, menuState());
		closeMenu();
	}

	@Test
	public void j_exitToTheTitleAndContinueRestoresTheSave() throws Exception {
		// After the save the chest is opened: its gold and flag must not survive the load.
		Emulator.hold(Emulator.UP, () -> leader().y <= 400);
		Emulator.hold(Emulator.LEFT, () -> leader().x <= 256);
		Emulator.hold(Emulator.UP, () -> leader().touchedNpc != null);
		Emulator.key(Emulator.FIRE);
		assertTrue(Assets.boxOpened[2]);
		Emulator.readDialogue();
		assertFalse(atSave.equals(savedFields()));
		openTab(5);
		for (int i = 0; i < 3; i++) {
			Emulator.key(Emulator.DOWN);
		}
		Emulator.key(Emulator.FIRE);
		assertEquals("\u662f\u5426\u9000\u51fa\u6e38\u620f\uff1f", message());
		Emulator.key(Emulator.FIRE);
		Emulator.waitFor("the title menu", () -> TitleTest.screen() == TitleTest.title);
		TitleTest.choose(1);
		assertEquals(1, TitleTest.title.state);
		String slots = draw(g -> TitleTest.title.render(g)).text();
		assertTrue(slots, slots.contains("<\u7a7a>|" + ScriptRunner.extraStrings[0] + "|\u7b49\u7ea7:1|"));
		Emulator.key(Emulator.DOWN);
		Emulator.key(Emulator.FIRE);
		Emulator.waitFor("the saved map", () -> TitleTest.screen() == GameScreen.getInstance() && Emulator.mapState() == 1);
		assertEquals(atSave, savedFields());
		assertFalse(Assets.boxOpened[2]);
		// The level's entry script places the party at the north exit.
		assertEquals(160, leader().x);
		assertEquals(48, leader().y);
	}

	/** The rules below call the game's code directly, so the game loop is ended first. */
	static void stopGame() throws Exception {
		if (Midlet.instance != null) {
			GameLoop.getInstance().stop();
			Emulator.waitFor("the game loop to end", () -> Midlet.instance == null);
		}
	}

	/** One frame of the given code with the given key bits down, as the game loop runs it. */
	static void frame(int keys, Runnable code) {
		GameLoop.keyMask = keys;
		code.run();
		GameLoop.keyMask = 0;
	}

	@Test
	public void k_saveAndLoadRoundTripEveryField() throws Exception {
		stopGame();
		Assets assets = Assets.getInstance();
		Assets.level = 1;
		ScriptRunner.activeSlot = 3;
		GameProgress.flying = true;
		for (int i = 0; i < Assets.flags.length; i++) {
			Assets.flags[i] = (byte) (i * 7 - 60);
		}
		Assets.boxOpened = new boolean[121];
		for (int i = 0; i < Assets.boxOpened.length; i++) {
			Assets.boxOpened[i] = i % 3 == 1;
		}
		GameProgress.partyIndices = new byte[] { 2, 0 };
		Player2 active = GameProgress.members[GameProgress.activeMember];
		active.hp = 321;
		active.maxHp = 654;
		active.mp = 77;
		GameProgress.gold = 1234567;
		ScriptRunner.slotTable = new byte[][][] { { { 1, 17 }, { 1, 20 } }, { { 0, 0 } }, { { 1, 24 } } };
		Assets.skillStates = new byte[][] { { 1, 2 }, { 3 }, {} };
		GameProgress.slotCounts = new short[][][] { { { 10, 2, 3 }, { 120, 0, 5 } }, { { 4 }, { 6 } }, { { 7, 8 }, { 9, 1 } } };
		GameProgress.memberExp = new int[] { 100000, 2, 3 };
		GameProgress.memberLevels = new short[] { 99, 12, 30 };
		GameProgress.memberHp = new short[] { 700, 0, 5 };
		GameProgress.memberMp = new short[] { 300, 1, 2 };
		GameProgress.morale = new short[] { 100, 0, 55 };
		GameProgress.equipSlots = new byte[][][] { { { 1, 1 }, { 2, 2 }, { 3, 3 } }, { { 4, 1 }, { 0, 0 }, { 6, 3 } }, { { 7, 1 }, { 8, 2 }, { 0, 0 } } };
		GameProgress.itemSlots = new short[][] { { 9, 2 }, { 5, 300 }, { 0, 0 }, { 0, 0 }, { 4, 1 } };
		GameProgress.bagItems = new short[][] { { 1, 99 }, { 2, 1000 }, { 5, 1 }, { 4, 1 }, { 3, 2 }, { 0, 0 } };
		BattleScene.getInstance().difficulty = 2;
		assertTrue(assets.save("xiaoyao_l3"));
		String saved = savedFields();
		// The time record holds the map and the level of the party leader, member 2.
		assertArrayEquals(new byte[] { 1, 30 }, Arrays.copyOf(Assets.timeRecords[2], 2));
		byte[] times = Assets.timeRecords[2].clone();
		// A new game in between, then the slot and its time record are read back.
		GameProgress.getInstance().initialize();
		assets.clear();
		Assets.level = 0;
		ScriptRunner.activeSlot = 0;
		BattleScene.getInstance().difficulty = 0;
		Assets.timeRecords[2] = new byte[6];
		assertTrue(assets.load("xiaoyao_l3"));
		assertEquals(saved, savedFields());
		assertEquals(1, assets.stage);
		assertEquals(2, GameProgress.activeMember);
		assertEquals(321, assets.hp);
		assertEquals(654, assets.maxHp);
		assertEquals(77, assets.mp);
		assertTrue(assets.load("xiaoyao_llv"));
		assertArrayEquals(times, Assets.timeRecords[2]);
	}

	/** A new game's party of three at level 1, full HP and MP, each wearing its own sword. */
	static void newParty() throws Exception {
		stopGame();
		GameProgress.getInstance().initialize();
		GameProgress.setParty(new byte[] { 0, 1, 2 });
		for (int m = 0; m < 3; m++) {
			GameProgress.loadMemberStats(m);
			BattleScene.resetSlot(m);
		}
		menu.resetCursors();
	}

	/** Evaluates item effect type on party position pos with the item's amount; returns the result. */
	static int effect(int type, int item, int pos) {
		Constants.effectType = (byte) type;
		Constants.selectedId = (short) item;
		menu.evaluateEffect((byte) pos);
		if (menu.resultType < 10) {
			menu.applyEffect((byte) pos);
		}
		return menu.resultType;
	}

	@Test
	public void l_itemEffectsRestoreUpToTheCapsRaiseALevelAndReviveOnlyWhereTheyApply() throws Exception {
		newParty();
		short[] hp = GameProgress.memberHp, mp = GameProgress.memberMp;
		// Type 1, potion one (+50 HP): capped at member 1's 90, refused when full or dead.
		hp[1] = 50;
		assertEquals(1, effect(1, 1, 1));
		assertEquals(90, hp[1]);
		assertEquals(11, effect(1, 1, 1));
		hp[1] = 0;
		assertEquals(20, effect(1, 1, 1));
		assertEquals(0, hp[1]);
		// Type 2, potion two (+30 MP) on member 2 (cap 50); a dead member cannot take it either.
		mp[2] = 10;
		assertEquals(2, effect(2, 2, 2));
		assertEquals(40, mp[2]);
		assertEquals(2, effect(2, 2, 2));
		assertEquals(50, mp[2]);
		assertEquals(12, effect(2, 2, 2));
		assertEquals(20, effect(2, 2, 1));
		// Type 5, potion three: only the fallen rise, with a fifth of their HP.
		BattleScene.getInstance().statusEffects[1][0] = -1;
		assertEquals(15, effect(5, 3, 0));
		assertEquals(5, effect(5, 3, 1));
		assertEquals(0, BattleScene.getInstance().statusEffects[1][0]);
		assertEquals(90 * 20 / 100, hp[1]);
		// Type 3, potion four: the whole party full, as long as anyone lacks HP or MP.
		mp[0] = 1;
		assertEquals(3, effect(3, 5, 2));
		assertArrayEquals(new short[] { 100, 90, 80 }, hp);
		assertArrayEquals(new short[] { 30, 40, 50 }, mp);
		assertEquals(13, effect(3, 5, 0));
		// Type 4: one level up to 99, refilled to the new caps.
		hp[0] = 1;
		GameProgress.morale[0] = 3;
		assertEquals(4, effect(4, 0, 0));
		assertEquals(2, GameProgress.memberLevels[0]);
		assertEquals(100 + 20, hp[0]);
		assertEquals(30 + 5, mp[0]);
		assertEquals(100, GameProgress.morale[0]);
		GameProgress.memberLevels[2] = 99;
		assertEquals(14, effect(4, 0, 2));
		assertEquals(99, GameProgress.memberLevels[2]);
	}

	/** Id and count of each row; a new game's empty equipment rows have a third, unused column. */
	static String pairs(short[][] rows) {
		StringBuilder text = new StringBuilder();
		for (short[] row : rows) {
			text.append(text.length() == 0 ? "[" : ", ").append(Arrays.toString(Arrays.copyOf(row, 2)));
		}
		return text.append("]").toString();
	}

	@Test
	public void m_bagsStackGrowAndCloseUpAndEquippingSwapsThroughTheEquipmentBag() throws Exception {
		newParty();
		GameProgress progress = GameProgress.getInstance();
		Constants.entryIds = new byte[4];
		// The new game's bag is full: a known item stacks, a new one adds a fifth row.
		progress.addBagItem(2, 3);
		progress.addBagItem(5, 1);
		assertEquals("[[1, 3], [2, 5], [3, 1], [4, 1], [5, 1]]", pairs(GameProgress.bagItems));
		// Part of a stack leaves a count; all of it closes the gap and the bag shrinks to four.
		progress.removeBagItem(2, 4);
		assertEquals(1, GameProgress.bagItems[1][1]);
		progress.removeBagItem(2, 1);
		assertEquals("[[1, 3], [3, 1], [4, 1], [5, 1]]", pairs(GameProgress.bagItems));
		progress.removeBagItem(1, 3);
		assertEquals("[[3, 1], [4, 1], [5, 1], [0, 0]]", pairs(GameProgress.bagItems));
		progress.addBagItem(1, 2);
		assertEquals("[[3, 1], [4, 1], [5, 1], [1, 2]]", pairs(GameProgress.bagItems));
		// Equipment: armour goes to slot 1, a new weapon sends the old one to the bag.
		progress.addItem(2, 1);
		progress.addItem(1, 2);
		progress.equipItem(0, 2, 2);
		assertArrayEquals(new byte[] { 2, 2 }, GameProgress.equipSlots[0][1]);
		assertEquals("[[1, 2], [0, 0], [0, 0], [0, 0]]", pairs(GameProgress.itemSlots));
		assertEquals(3, BattleScene.getUnitStat(0, 1, 0, 2));
		progress.removeEquip(0, 0);
		assertArrayEquals(new byte[] { 0, 0 }, GameProgress.equipSlots[0][0]);
		assertEquals(-1, GameProgress.getEquipIndex(0, 1));
		assertEquals(3, GameProgress.itemSlots[0][1]);
		progress.equipItem(0, 1, 1);
		progress.equipItem(1, 1, 1);
		// Member 1's own sword two came off into the bag; one sword one is left.
		assertEquals(1, GameProgress.getEquipIndex(1, 1));
		assertTrue(GameProgress.hasEquip(1, 1) && !GameProgress.hasEquip(1, 4));
		assertEquals("[[1, 1], [4, 1], [0, 0], [0, 0]]", pairs(GameProgress.itemSlots));
		progress.removeItem(1, 1);
		assertEquals("[[4, 1], [0, 0], [0, 0], [0, 0]]", pairs(GameProgress.itemSlots));
		// The candidates for a slot are the owner's pieces of that type still in the bag.
		assertEquals("[[4, 1]]", Arrays.deepToString(GameProgress.filterItemsByOwner(1, 1)));
		assertEquals(null, GameProgress.filterItemsByOwner(0, 1));
	}

	@Test
	public void n_skillUpgradesCostByLevelAndStopAtTen() throws Exception {
		newParty();
		menu.pageType = 1;
		Constants.loadSkillList(0);
		short[] levels = GameProgress.slotCounts[0][0];
		// The price asked: 2000 below level 4, 3000 up to 6, 4000 up to 9.
		int[][] table = { { 1, 2000 }, { 3, 2000 }, { 4, 3000 }, { 6, 3000 }, { 7, 4000 }, { 9, 4000 } };
		for (int[] row : table) {
			levels[0] = (short) row[0];
			menu.setMode(3);
			drawMenu();
			assertEquals("level " + row[0], (short) row[1], Emulator.field(Constants.class, menu, "price"));
		}
		// Cost and damage grow by their columns per level: 5 + 1 and 100% + 10% a level.
		levels[0] = 3;
		GameProgress.loadSkillStats(0, 0);
		assertEquals(7, GameProgress.skillStats[6]);
		assertEquals(120, GameProgress.skillStats[7]);
		levels[0] = 7;
		menu.setMode(3);
		drawMenu();
		GameProgress.gold = 3999;
		frame(16, menu::update);
		assertEquals(2, menu.resultType);
		assertEquals(3999, GameProgress.gold);
		assertEquals(7, levels[0]);
		levels[0] = 9;
		GameProgress.slotCounts[0][1][0] = 50;
		menu.setMode(3);
		drawMenu();
		GameProgress.gold = 4000;
		frame(16, menu::update);
		assertEquals(1, menu.resultType);
		assertEquals(0, GameProgress.gold);
		assertEquals(10, levels[0]);
		assertEquals(0, GameProgress.slotCounts[0][1][0]);
		// At level 10 the list offers no upgrade, and a confirm there says it is the top.
		menu.setMode(1);
		frame(16, menu::update);
		assertEquals(1, menuState());
		menu.setMode(3);
		GameProgress.gold = 9999;
		frame(16, menu::update);
		assertEquals(3, menu.resultType);
		assertEquals(9999, GameProgress.gold);
	}

	static byte shopResult() throws Exception {
		return (Byte) Emulator.field(Constants.class, menu, "resultCode");
	}

	/** Lets a shop result run its 26 frames. */
	static void shopResultFrames() throws Exception {
		for (int i = 0; i < 26; i++) {
			frame(0, menu::updateShop);
		}
		assertEquals(1, shopStep());
	}

	@Test
	public void o_shopTotalsArePriceTimesQuantityWithinThePurseAndTheCountOwned() throws Exception {
		newParty();
		menu.setDataSet(0);
		menu.setDataType(1);
		menu.loadShopEntries();
		frame(4, menu::updateShop);
		frame(16, menu::updateShop);
		assertEquals(2, shopStep());
		// At least one; no upper limit when buying; the whole purse may go.
		frame(2, menu::updateShop);
		assertEquals(1, Constants.choice);
		for (int i = 0; i < 29; i++) {
			frame(1, menu::updateShop);
		}
		assertEquals(30, Constants.choice);
		GameProgress.gold = 30 * 20;
		frame(16, menu::updateShop);
		assertEquals(1, shopResult());
		assertEquals(0, GameProgress.gold);
		assertEquals(33, bagCount(1));
		shopResultFrames();
		frame(16, menu::updateShop);
		frame(1, menu::updateShop);
		GameProgress.gold = 2 * 20 - 1;
		frame(16, menu::updateShop);
		assertEquals(2, shopResult());
		assertEquals(39, GameProgress.gold);
		assertEquals(33, bagCount(1));
		shopResultFrames();
		// Selling pays column 7 per piece, at most the count owned.
		frame(1, menu::updateShop);
		assertEquals(1, Constants.memberIndex);
		Constants.selected = 0;
		assertEquals(1, Constants.entryIds[0]);
		assertEquals(10, Constants.amounts[0]);
		frame(16, menu::updateShop);
		for (int i = 0; i < 40; i++) {
			frame(1, menu::updateShop);
		}
		assertEquals(33, Constants.choice);
		frame(16, menu::updateShop);
		assertEquals(3, shopResult());
		assertEquals(39 + 330, GameProgress.gold);
		assertEquals(0, bagCount(1));
		shopResultFrames();
		// Equipment is bought at column 10 and sold at column 11.
		menu.setDataType(2);
		menu.loadShopEntries();
		frame(4, menu::updateShop);
		Constants.selected = 1;
		assertEquals(4, Constants.entryIds[1]);
		frame(16, menu::updateShop);
		frame(1, menu::updateShop);
		GameProgress.gold = 200;
		frame(16, menu::updateShop);
		assertEquals(0, GameProgress.gold);
		assertEquals(2, GameProgress.itemSlots[0][1]);
		shopResultFrames();
		frame(1, menu::updateShop);
		Constants.selected = 0;
		assertEquals(4, Constants.entryIds[0]);
		assertEquals(50, Constants.amounts[0]);
		frame(16, menu::updateShop);
		frame(1, menu::updateShop);
		frame(1, menu::updateShop);
		assertEquals(2, Constants.choice);
		frame(16, menu::updateShop);
		assertEquals(100, GameProgress.gold);
		assertFalse(GameProgress.hasItem(4));
	}
}

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The turn-based battle of GameScreen state 3: the party against a group of enemies from
 * Assets.enemyList. A roaming battle (GameScreen.startRoamingBattle) takes its group from
 * Assets.enemyGroups[difficulty]; a scripted one (opcode 101, then 76) takes the script's
 * formation. Each round every living member chooses a command, then every living enemy hits a
 * random living member. Messages go through the Battle dialogue box in hudMode 2, whose closing
 * sets phase 2.
 */
public final class BattleScene {
	/** The command ids; the cursor holds an id, so PurchaseMenu's setSelectedIndex(7) is "buy". */
	private static final byte[] COMMANDS = {0, 1, 2, 7};
	private static final String[] COMMAND_NAMES = {"攻击", "技能", "道具", null, null, null, null, "购药"};
	private static BattleScene instance;
	/** 0 intro, 1 command input, 2 continue, 3 a Battle message is open, 4 the purchase screen is open. */
	public static byte phase;
	/** A fade back in from black over the map, drawn by drawFade after a won battle. */
	public static boolean fadeActive;
	/** Written by ScriptRunner.endScript for scripts run inside a battle; the battle runs none. */
	public static boolean cutsceneActive;
	public static boolean resumePending;
	/** The battle backdrop; a map load drops it and the next battle loads it again. */
	public static Image battleBackdrop;
	/** Script opcodes 90 and 101 set these; only formation[i][0], the enemy ids, is read. */
	public static byte battleState;
	public static byte[][] formation;
	public static byte formationType;
	/** 0: set up a new battle on the next update(); 1: running. */
	public int runState;
	/** Turn position in the round: party positions 0..P-1, then the enemies P..P+E-1. */
	public int cycle;
	/** Picks the enemyGroups entry of roaming battles and the air-kill reward; saved last. */
	public byte difficulty;
	/** Script opcode 108 sets it; nothing reads it. */
	public byte battleMode;
	/** Per member id; [m][0] == -1 means knocked out (HP 0). */
	public byte[][] statusEffects = new byte[3][1];
	/** The shared one-shot hit effect (/u/53) that GameScreen plays while popupPending. */
	public Sprite effectSprite;
	/** The reward pages built by grantReward and shown one at a time by showReward. */
	public int entryIndex;
	public int actionCount;
	private String[] rewardTitles = new String[4];
	private String[] rewardLines = new String[4];
	private boolean scripted;
	private boolean pendingStep;
	private boolean lossShown;
	private byte[] enemyIds;
	private short[] enemyHp;
	private Sprite[] enemySprites;
	/** 0 commands, 1 enemy target, 2 skill list, 3 item list, 4 medicine list, 5 member target. */
	private int subMenu;
	private int selectedIndex;
	private int listCursor;
	private int target;
	private int timer;
	private int fade;
	private byte[] listIds;
	/** The skill being aimed, or -1 for a plain attack. */
	private int pendingSkill;

	public static BattleScene getInstance() {
		if (instance == null) {
			instance = new BattleScene();
		}
		return instance;
	}

	/** Loads the backdrop while it is missing; the loading bar itself needs no image. */
	public void loadImages() {
		if (battleBackdrop == null) {
			battleBackdrop = RandomUtil.loadImage("/u/bt");
		}
	}

	/** The loading bar under "加载中 N%": step 0 to 10 fills it. */
	public void drawProgress(Graphics g, int step) {
		g.setColor(16777215);
		g.drawRect(20, 276, 200, 8);
		g.fillRect(20, 276, step * 20, 8);
	}

	public void render(Graphics g) {
		drawScreen(g);
		if (runState == 0) {
			return;
		}
		for (int p = 0; p < GameProgress.partyIndices.length; p++) {
			int m = GameProgress.partyIndices[p];
			int color = GameProgress.memberHp[m] <= 0 ? 8421504 : phase == 1 && p == cycle ? 16776960 : 16777215;
			if (phase == 1 && subMenu == 5 && p == target) {
				g.setColor(16776960);
				g.drawRect(p * 80 + 2, 254, 76, 62);
			}
			Hud.drawText(g, Assets.heroNames[m], p * 80 + 6, 256, 20, color);
			Hud.drawText(g, "体" + GameProgress.memberHp[m] + "/" + GameProgress.memberStats[m][4], p * 80 + 6, 258 + Fonts.fontHeight, 20, color);
			Hud.drawText(g, "内" + GameProgress.memberMp[m] + "/" + GameProgress.memberStats[m][3], p * 80 + 6, 260 + Fonts.fontHeight * 2, 20, color);
		}
		if (phase == 0) {
			char[] tip = GameScreen.getInstance().tipLines[GameScreen.getInstance().tipIndex];
			g.setColor(16777215);
			g.drawChars(tip, 0, tip.length, 120, 8, 17);
		} else if (phase == 1) {
			Constants.getInstance().drawPanel(g, 0, 9206856, 0, 218, 240, 32);
			for (int k = 0; k < COMMANDS.length; k++) {
				Hud.drawText(g, COMMAND_NAMES[COMMANDS[k]], k * 60 + 30, 226, 17, COMMANDS[k] == selectedIndex ? 16776960 : 16777215);
			}
			if (subMenu == 1) {
				int x = enemyX(target);
				g.setColor(16776960);
				g.fillTriangle(x, 160, x - 6, 168, x + 6, 168);
			} else if (subMenu >= 2 && subMenu <= 4) {
				drawList(g);
			}
		}
	}

	/** The open skill, item or medicine list, six rows at a time. */
	private void drawList(Graphics g) {
		int top = listCursor < 6 ? 0 : listCursor - 5;
		int rows = Math.min(6, listIds.length - top);
		Constants.getInstance().drawPanel(g, 0, 9206856, 30, 30, 180, rows * 22 + 32);
		Hud.drawText(g, subMenu == 4 ? "金钱" + GameProgress.gold : subMenu == 2 ? "内力消耗" : "数量", 120, 36, 17, 14605268);
		for (int r = 0; r < rows; r++) {
			int id = listIds[top + r];
			String name;
			int value;
			if (subMenu == 2) {
				GameProgress.loadSkillStats(GameProgress.partyIndices[cycle], id);
				name = Assets.skillNames[id];
				value = GameProgress.skillStats[6];
			} else {
				name = Assets.bagItemNames[id];
				value = subMenu == 4 ? Assets.bagItemData[id][6] : bagCount(id);
			}
			int color = top + r == listCursor ? 16776960 : 16777215;
			Hud.drawText(g, name, 40, r * 22 + 58, 20, color);
			Hud.drawText(g, String.valueOf(value), 200, r * 22 + 58, 24, color);
		}
	}

	/**
	 * The scene without the party figures and commands: backdrop, living enemies with their HP
	 * bars and an empty panel under y 250, which Battle's dialogue text covers in hudMode != 0.
	 */
	public static void drawScreen(Graphics g) {
		BattleScene scene = getInstance();
		Hud.clearScreen(g, 0, 0, 0, 240, 320);
		if (scene.runState == 0 || scene.enemyIds == null) {
			return;
		}
		if (battleBackdrop != null) {
			g.drawImage(battleBackdrop, 0, 0, 20);
		}
		for (int i = 0; i < scene.enemyIds.length; i++) {
			if (scene.enemyHp[i] > 0) {
				short[] row = Assets.enemyList[scene.enemyIds[i]];
				int x = scene.enemyX(i);
				if (scene.enemySprites[i] != null) {
					scene.enemySprites[i].setLocation(x, 150);
					scene.enemySprites[i].drawIfVisible(g);
					scene.enemySprites[i].nextFrame();
				} else {
					Hud.fillRect(g, 12597547, x - 16, 110, 32, 40);
				}
				Hud.drawText(g, Assets.enemyNames[scene.enemyIds[i]], x, 106, 33, 16777215);
				Hud.fillRect(g, 4210752, x - 20, 153, 40, 4);
				Hud.fillRect(g, 16711680, x - 20, 153, 40 * scene.enemyHp[i] / row[1], 4);
			}
		}
		Constants.getInstance().drawPanel(g, 0, 5588521, 0, 250, 240, 70);
	}

	/** Fades the map in from black after a battle, then ends itself. */
	public void drawFade(Graphics g) {
		GameScreen.fillTintedRect(g, 0, fade, 0, 0, 240, 320);
		fade -= 32;
		if (fade <= 0) {
			fadeActive = false;
		}
	}

	public void update() {
		if (pendingStep) {
			pendingStep = false;
			ScriptRunner.getInstance().advance();
			return;
		}
		if (runState == 0) {
			setUp();
			return;
		}
		if (GameScreen.getInstance().messageOpen) {
			Battle.getInstance().update();
			return;
		}
		switch (phase) {
			case 0:
				if (++timer > 25 || GameLoop.releaseKey(144)) {
					phase = 2;
				}
				break;
			case 1:
				input();
				break;
			case 2:
				next();
				break;
			case 3:
				phase = 2;
				break;
		}
	}

	private void setUp() {
		GameScreen screen = GameScreen.getInstance();
		screen.messageOpen = false;
		screen.toastVisible = false;
		screen.popupPending = false;
		GameLoop.keyMask = 0;
		byte[] ids;
		if (scripted && formation != null) {
			ids = new byte[formation.length];
			for (int i = 0; i < ids.length; i++) {
				ids[i] = formation[i][0];
			}
		} else {
			short[][] groups = Assets.enemyGroups[Math.max(0, Math.min(difficulty, Assets.enemyGroups.length - 1))];
			short[] group = groups[RandomUtil.randomRange(0, groups.length - 1)];
			ids = new byte[group.length];
			for (int i = 0; i < ids.length; i++) {
				ids[i] = (byte) group[i];
			}
		}
		enemyIds = ids;
		enemyHp = new short[ids.length];
		enemySprites = new Sprite[ids.length];
		for (int i = 0; i < ids.length; i++) {
			enemyHp[i] = Assets.enemyList[ids[i]][1];
			if (Assets.enemyList[ids[i]][6] >= 0) {
				enemySprites[i] = Animation.load("/n/" + Assets.enemyList[ids[i]][6]);
			}
		}
		loadImages();
		for (int p = 0; p < GameProgress.partyIndices.length; p++) {
			GameProgress.loadMemberStats(GameProgress.partyIndices[p]);
			resetSlot(GameProgress.partyIndices[p]);
		}
		screen.hudMode = 2;
		Battle.getInstance().setBaseY(55);
		cycle = 0;
		phase = 0;
		runState = 1;
		timer = 0;
		subMenu = 0;
		selectedIndex = 0;
		entryIndex = 0;
		actionCount = 0;
		lossShown = false;
	}

	/** Phase 2: rewards and exit after a win, the revive offer after a loss, else the next turn. */
	private void next() {
		cutsceneActive = false;
		GameScreen.getInstance().hudMode = 2;
		int party = GameProgress.partyIndices.length;
		if (!anyAlive(-1)) {
			if (actionCount == 0) {
				grantReward((byte) 0, difficulty);
			}
			if (entryIndex < actionCount) {
				showReward();
				phase = 3;
			} else {
				finish();
			}
			return;
		}
		if (!anyAlive(party)) {
			if (!lossShown) {
				lossShown = true;
				say("全军覆没");
				return;
			}
			lossShown = false;
			phase = 4;
			PurchaseMenu.getInstance().start(PurchaseMenu.getInstance().defaultSlot, 2);
			GameScreen.getInstance().setState(7);
			return;
		}
		for (;; cycle++) {
			if (cycle >= party + enemyIds.length) {
				cycle = 0;
			}
			if (cycle < party) {
				if (GameProgress.memberHp[GameProgress.partyIndices[cycle]] > 0) {
					phase = 1;
					subMenu = 0;
					return;
				}
			} else if (enemyHp[cycle - party] > 0) {
				enemyAct(cycle - party);
				cycle++;
				return;
			}
		}
	}

	/** Whether any enemy (party < 0) or any party member (party >= 0) still stands. */
	private boolean anyAlive(int party) {
		int count = party < 0 ? enemyIds.length : party;
		for (int i = 0; i < count; i++) {
			if ((party < 0 ? enemyHp[i] : GameProgress.memberHp[GameProgress.partyIndices[i]]) > 0) {
				return true;
			}
		}
		return false;
	}

	/** Phase 1: the command of party position cycle. */
	private void input() {
		int m = GameProgress.partyIndices[cycle];
		boolean back = GameLoop.releaseKey(2) || GameLoop.releaseKey(8);
		boolean fwd = !back && (GameLoop.releaseKey(1) || GameLoop.releaseKey(4));
		boolean ok = GameLoop.releaseKey(144);
		boolean cancel = GameLoop.releaseKey(768);
		switch (subMenu) {
			case 0:
				int k = 0;
				while (COMMANDS[k] != selectedIndex) {
					k++;
				}
				if (back || fwd) {
					selectedIndex = COMMANDS[(k + (back ? COMMANDS.length - 1 : 1)) % COMMANDS.length];
				} else if (ok) {
					switch (selectedIndex) {
						case 0:
							pendingSkill = -1;
							aim();
							break;
						case 1:
							Constants.loadSkillList(m);
							openList(2, Constants.entryIds, "");
							break;
						case 2:
							openList(3, items(true), "没有可用的道具");
							break;
						default:
							openList(4, items(false), "没有可买的药品");
					}
				}
				break;
			case 1:
				if (back || fwd) {
					do {
						target = (target + (back ? enemyIds.length - 1 : 1)) % enemyIds.length;
					} while (enemyHp[target] <= 0);
				} else if (ok) {
					strike(target);
				} else if (cancel) {
					subMenu = pendingSkill < 0 ? 0 : 2;
				}
				break;
			case 5:
				if (back || fwd) {
					target = (target + (back ? GameProgress.partyIndices.length - 1 : 1)) % GameProgress.partyIndices.length;
				} else if (ok) {
					useItem(listIds[listCursor], target);
				} else if (cancel) {
					subMenu = 3;
				}
				break;
			default:
				if (back || fwd) {
					listCursor = (listCursor + (back ? listIds.length - 1 : 1)) % listIds.length;
				} else if (cancel) {
					subMenu = 0;
				} else if (ok) {
					choose(listIds[listCursor]);
				}
		}
	}

	private void openList(int kind, byte[] ids, String empty) {
		if (ids.length == 0) {
			say(empty);
			return;
		}
		listIds = ids;
		listCursor = 0;
		subMenu = kind;
	}

	/** Opens the enemy target choice on the first living enemy. */
	private void aim() {
		target = 0;
		while (enemyHp[target] <= 0) {
			target++;
		}
		subMenu = 1;
	}

	/** A pick from the skill (2), item (3) or medicine (4) list. */
	private void choose(int id) {
		int m = GameProgress.partyIndices[cycle];
		if (subMenu == 2) {
			GameProgress.loadSkillStats(m, id);
			if (GameProgress.memberMp[m] < GameProgress.skillStats[6]) {
				say("内力不足");
			} else {
				pendingSkill = id;
				if (GameProgress.skillStats[3] != 0) {
					strike(-1);
				} else {
					aim();
				}
			}
		} else if (subMenu == 3) {
			if (Assets.bagItemData[id][1] == 3) {
				useItem(id, cycle);
			} else {
				target = cycle;
				subMenu = 5;
			}
		} else if (GameProgress.gold < Assets.bagItemData[id][6]) {
			// Too little gold: the purchase screen, which comes back with setPhase(2) and
			// setSelectedIndex(7) to this same member; buying uses no turn.
			phase = 4;
			PurchaseMenu.getInstance().setSubMode(2);
			PurchaseMenu.getInstance().start(PurchaseMenu.getInstance().flagOn, 2);
			GameScreen.getInstance().setState(7);
		} else {
			GameProgress.addGold(-Assets.bagItemData[id][6]);
			GameProgress.getInstance().addBagItem(id, 1);
			say("购买" + Assets.bagItemNames[id] + "，剩余金钱" + GameProgress.gold);
		}
	}

	/** An attack (pendingSkill -1) or a skill on one enemy, or on all of them with target -1. */
	private void strike(int targetIndex) {
		int m = GameProgress.partyIndices[cycle];
		int percent = 100;
		StringBuffer text = new StringBuffer(Assets.heroNames[m]);
		if (pendingSkill < 0) {
			text.append("攻击");
		} else {
			GameProgress.loadSkillStats(m, pendingSkill);
			GameProgress.memberMp[m] -= GameProgress.skillStats[6];
			percent = GameProgress.skillStats[7];
			text.append(Assets.skillNames[pendingSkill]);
		}
		int attack = GameProgress.memberStats[m][5] + getUnitStat(cycle, 0, 0, 1);
		for (int i = 0; i < enemyIds.length; i++) {
			if (enemyHp[i] > 0 && (targetIndex < 0 || i == targetIndex)) {
				int damage = damage(attack, Assets.enemyList[enemyIds[i]][3], percent);
				enemyHp[i] = (short) Math.max(0, enemyHp[i] - damage);
				text.append(' ').append(Assets.enemyNames[enemyIds[i]]).append('-').append(damage);
				hit(enemyX(i), 140);
			}
		}
		cycle++;
		say(text.toString());
	}

	/** Uses a bag item on party position pos through the menu's own effect code and message. */
	private void useItem(int id, int pos) {
		Constants menu = Constants.getInstance();
		Constants.selectedId = (short) id;
		Constants.effectType = (byte) Assets.bagItemData[id][1];
		menu.evaluateEffect((byte) pos);
		if (menu.resultType < 10) {
			// removeBagItem reads Constants.entryIds, which is null until some list was built
			if (Constants.entryIds == null) {
				Constants.loadSkillList(GameProgress.partyIndices[cycle]);
			}
			GameProgress.getInstance().removeBagItem(id, 1);
			menu.applyEffect((byte) pos);
			cycle++;
		}
		Constants.subMode = 0;
		menu.renderDetail(null, (byte) pos);
		phase = 3;
	}

	private void enemyAct(int e) {
		int party = GameProgress.partyIndices.length;
		int pos = RandomUtil.randomRange(0, party - 1);
		while (GameProgress.memberHp[GameProgress.partyIndices[pos]] <= 0) {
			pos = (pos + 1) % party;
		}
		int m = GameProgress.partyIndices[pos];
		int defence = GameProgress.memberStats[m][6] + getUnitStat(pos, 1, 0, 2) + getUnitStat(pos, 1, 0, 3);
		int damage = damage(Assets.enemyList[enemyIds[e]][2], defence, 100);
		GameProgress.memberHp[m] = (short) Math.max(0, GameProgress.memberHp[m] - damage);
		String text = Assets.enemyNames[enemyIds[e]] + "攻击" + Assets.heroNames[m] + "-" + damage;
		if (GameProgress.memberHp[m] == 0) {
			statusEffects[m][0] = -1;
			text += "，" + Assets.heroNames[m] + "倒下";
		}
		hit(pos * 80 + 40, 300);
		say(text);
	}

	private static int damage(int attack, int defence, int percent) {
		return Math.max(1, attack * percent / 100 - defence + RandomUtil.randomRange(0, attack / 10));
	}

	private int enemyX(int i) {
		return 240 * (2 * i + 1) / (2 * enemyIds.length);
	}

	private void hit(int x, int y) {
		if (effectSprite == null) {
			effectSprite = Animation.load("/u/53");
		}
		if (effectSprite != null) {
			effectSprite.setAnimation(0);
			effectSprite.setLocation(x, y);
			effectSprite.frameStep = 2;
			effectSprite.setActive(true);
			GameScreen.getInstance().popupPending = true;
		}
	}

	private void say(String text) {
		Battle.getInstance().showLine(-6, text.toCharArray());
		phase = 3;
	}

	/** Bag items usable in battle (bag), or the medicines on sale for gold (not bag). */
	private static byte[] items(boolean bag) {
		byte[] ids = new byte[bag ? GameProgress.bagItems.length : Assets.bagItemData.length];
		int count = 0;
		for (int i = 0; i < ids.length; i++) {
			int id = bag ? GameProgress.bagItems[i][0] : i;
			short[] row = Assets.bagItemData[id];
			if (row[1] > 0 && row[3] == 0 && row[5] != -1 && (bag ? GameProgress.bagItems[i][1] > 0 : row[1] != 4 && row[6] > 0)) {
				ids[count++] = (byte) id;
			}
		}
		byte[] result = new byte[count];
		System.arraycopy(ids, 0, result, 0, count);
		return result;
	}

	private static int bagCount(int id) {
		for (int i = 0; i < GameProgress.bagItems.length; i++) {
			if (GameProgress.bagItems[i][0] == id) {
				return GameProgress.bagItems[i][1];
			}
		}
		return 0;
	}

	/** Back to the map (roaming) or to the line after opcode 76 (scripted). */
	private void finish() {
		GameScreen screen = GameScreen.getInstance();
		screen.hudMode = 0;
		screen.messageOpen = false;
		GameLoop.keyMask = 0;
		runState = 0;
		enemyIds = null;
		enemySprites = null;
		fade = 255;
		fadeActive = true;
		if (scripted) {
			scripted = false;
			formation = null;
			ScriptRunner.getInstance().advance();
		} else {
			screen.setState(1);
		}
	}

	public void setPhase(byte phase) {
		BattleScene.phase = phase;
	}

	public void setSelectedIndex(int index) {
		selectedIndex = index;
		subMenu = 0;
	}

	/** The revive was refused or not paid: game over, back to the title as the menu's exit does. */
	public void restart() {
		for (int m = 0; m < statusEffects.length; m++) {
			statusEffects[m][0] = 0;
		}
		GameScreen screen = GameScreen.getInstance();
		screen.hudMode = 0;
		screen.messageOpen = false;
		screen.popupPending = false;
		phase = 0;
		runState = 0;
		scripted = false;
		formation = null;
		fadeActive = false;
		enemyIds = null;
		enemySprites = null;
		Music.requestStop();
		GameInfoScreen.getInstance().loadImages();
		screen.setEffect((byte) 4);
		Music.changeTrack(0);
		GameLoop.getInstance().setPendingScreen(GameInfoScreen.getInstance());
	}

	/** The paid revive (PurchaseMenu item 8): every member revived, one level up and refilled. */
	public void reviveAndLevelUp() {
		for (int p = 0; p < GameProgress.partyIndices.length; p++) {
			int m = GameProgress.partyIndices[p];
			if (GameProgress.memberLevels[m] < 99) {
				GameProgress.memberLevels[m]++;
			}
			levelChanged(m);
		}
	}

	/** The experience level m reached: new stats, full HP and MP, skills of the new level unlocked. */
	private static void levelChanged(int m) {
		GameProgress.loadMemberStats(m);
		GameProgress.memberHp[m] = GameProgress.memberStats[m][4];
		GameProgress.memberMp[m] = GameProgress.memberStats[m][3];
		for (int s = 1; s < Assets.skillStates[m].length; s++) {
			if (Assets.skillStates[m][s] == 0 && GameProgress.memberLevels[m] >= Assets.skillData[Assets.memberSkills[m][s]][3]) {
				Assets.skillStates[m][s] = 2;
			}
		}
		resetSlot(m);
	}

	/**
	 * The equipment bonus the status page adds for party position partyPos: stat 0 is the attack
	 * (eq.hy column 4) and stat 1 the defence (column 6) of the item equipped as type slotType
	 * (1 weapon, 2 armour, 3 accessory). Stat 2 has no equipment column and gives 0.
	 */
	public static int getUnitStat(int partyPos, int stat, int zero, int slotType) {
		int id = GameProgress.getEquipIndex(GameProgress.partyIndices[partyPos], slotType);
		if (id <= 0 || id >= Assets.equipStats.length || stat > 1) {
			return 0;
		}
		return Assets.equipStats[id][stat == 0 ? 4 : 6];
	}

	/** Re-derives the member's status from its HP: knocked out at 0, otherwise clear. */
	public static void resetSlot(int memberId) {
		byte[] status = getInstance().statusEffects[memberId];
		for (int i = 0; i < status.length; i++) {
			status[i] = 0;
		}
		status[0] = (byte) (GameProgress.memberHp[memberId] <= 0 ? -1 : 0);
	}

	/**
	 * Opcode 76: the next update() sets up a battle against the formation, and a win advances the
	 * script. The four operands have no known meaning and are not used.
	 */
	public void setViewport(byte left, byte top, byte width, byte height) {
		scripted = true;
		runState = 0;
		cycle = 0;
	}

	/** Opcode 106: its meaning is unknown; the script, left waiting, moves on one frame later. */
	public void setPosition(int a, int b) {
		pendingStep = true;
		GameScreen.getInstance().setState(3);
	}

	/**
	 * Builds and applies a reward: kind 0 is a won battle (the enemies' experience, times the
	 * bought multiplier, and gold), kind 1 an air kill worth gold or experience by tier. Living
	 * members share the experience and level up where it reaches GameProgress.computeLevelCost.
	 */
	public void grantReward(byte kind, byte tier) {
		int exp = 0;
		int gold = 0;
		if (kind == 0) {
			for (int i = 0; i < enemyIds.length; i++) {
				exp += Assets.enemyList[enemyIds[i]][4];
				gold += Assets.enemyList[enemyIds[i]][5];
			}
			// bought quadruple, triple or double experience (PurchaseMenu items 5, 4, 3)
			for (int k = 5; k >= 3; k--) {
				if (PurchaseMenu.sentCounts[k] < 0) {
					exp *= k - 1;
					break;
				}
			}
		} else if (RandomUtil.randomRange(0, 1) == 0) {
			gold = (Math.max(0, tier) + 1) * 20;
		} else {
			exp = (Math.max(0, tier) + 1) * 10;
		}
		GameProgress.addGold(gold);
		rewardTitles[0] = kind == 0 ? "战斗胜利" : "空中杀敌";
		rewardLines[0] = (exp > 0 ? "经验+" + exp + " " : "") + (gold > 0 ? "金钱+" + gold : "");
		actionCount = 1;
		entryIndex = 0;
		for (int p = 0; p < GameProgress.partyIndices.length && exp > 0; p++) {
			int m = GameProgress.partyIndices[p];
			if (GameProgress.memberHp[m] > 0) {
				GameProgress.memberExp[m] += exp;
				int level = GameProgress.memberLevels[m];
				while (GameProgress.memberLevels[m] < 99 && GameProgress.memberExp[m] >= GameProgress.computeLevelCost(m)) {
					GameProgress.memberExp[m] -= GameProgress.computeLevelCost(m);
					GameProgress.memberLevels[m]++;
				}
				if (GameProgress.memberLevels[m] >= 99) {
					GameProgress.memberExp[m] = Math.min(GameProgress.memberExp[m], GameProgress.computeLevelCost(m) - 1);
				}
				if (GameProgress.memberLevels[m] > level) {
					levelChanged(m);
					rewardTitles[actionCount] = Assets.heroNames[m];
					rewardLines[actionCount++] = "升到" + GameProgress.memberLevels[m] + "级";
				}
			}
		}
	}

	/** Shows reward page entryIndex; Battle.update closes it. */
	public void showReward() {
		Battle.getInstance().showPrompt(rewardTitles[entryIndex].toCharArray(), rewardLines[entryIndex].toCharArray());
		entryIndex++;
	}
}

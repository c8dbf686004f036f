import javax.microedition.lcdui.Graphics;

/**
 * The turn-based battle. Only the members its callers reach are declared so far; the battle itself
 * is not written yet, so none of them fights.
 */
public final class BattleScene {
	private static BattleScene instance;
	public static byte phase;
	public static boolean fadeActive;
	public static boolean cutsceneActive;
	public static boolean resumePending;
	public static Object pendingMap;
	public static byte battleState;
	public static byte[][] formation;
	public static byte formationType;
	public int phase2;
	public int cycle;
	public byte difficulty;
	public byte battleMode;
	public byte[][] statusEffects;
	public Sprite effectSprite;
	public int entryIndex;
	public int actionCount;

	public static BattleScene getInstance() {
		if (instance == null) {
			instance = new BattleScene();
		}
		return instance;
	}

	public void loadImages() {
	}

	/** The loading bar under "加载中 N%": step 0 to 10 fills it. */
	public void drawProgress(Graphics g, int step) {
		g.setColor(16777215);
		g.drawRect(20, 276, 200, 8);
		g.fillRect(20, 276, step * 20, 8);
	}

	public void render(Graphics g) {
	}

	public void release() {
	}

	public static void drawScreen(Graphics g) {
	}

	public void paint2(Graphics g) {
	}

	public void setPhase(byte phase) {
	}

	public void setSelectedIndex(int index) {
	}

	public void restart() {
	}

	public void awardExperience() {
	}

	public static int getUnitStat(int partyPos, int group, int zero, int col) {
		return 0;
	}

	public static void resetSlot(int memberId) {
	}

	public void setViewport(byte left, byte top, byte width, byte height) {
	}

	public void setPosition(int a, int b) {
	}

	public void selectAction(byte kind, byte difficulty) {
	}

	public void showReward() {
	}
}

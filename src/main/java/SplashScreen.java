/*
 * Startup screen driven by a stage number that update advances once per tick and render draws. The
 * sequence is stage 0 (background art), stage 1 (logo), stage 5 (ten loading steps), stage 2
 * (music prompt), stage 3 (press-any-key title), and then GameInfoScreen. enter loads the logo
 * images only when they are missing, and leave drops them.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SplashScreen implements Screen {

	public void setStage(int newStage) {
		stage = newStage;
	}

	/**
	 * Uses textImage, which is public and must be set by other code before stage 3 draws.
	 */
	public void drawIntro(Graphics g) {
		g.setColor(16777215);
		g.fillRect(0, 0, 240, 190);
		Hud.drawImageTransformed(g, textImage, 0, 120, 320, 33);
	}

	@Override
	public void render(Graphics g) {
		switch (stage) {
		case 0:
			Hud.fillRect(g, bgColor, 0, 0, 240, 320);
			if (extraImage != null)
				Hud.drawImageTransformed(g, extraImage, 0, 120, 160, 3);
			break;
		case 1:
			Hud.fillRect(g, 0, 0, 0, 240, 320);
			if (topImage != null) {
				Hud.drawImageTransformed(g, topImage, 0, 120, 160, 3);
				Hud.drawImageTransformed(g, bottomImage, 0, 120, 315, 33);
			}
			break;
		case 2:
			Hud.fillRect(g, 0, 0, 0, 240, 320);
			Hud.drawText(g, "是否开启音乐", 120, 160, 65, 16439945);
			Hud.drawConfirmButtons(g, 6, 6);
			break;
		case 3:
			drawIntro(g);
			GameScreen.getInstance().drawEffect(g);
			// frameTimer cycles 0 to 31 in stage 3, so the prompt shows for ticks 0 to 15 and
			// hides for 16 to 31.
			if ((frameTimer >> 4) % 2 == 0)
				Hud.drawOutlinedText(g, "-按任意键继续-", 120, 315, 65, 65280, 16776960);
			break;
		case 5:
			Hud.clearScreen(g, 0, 0, 240, 320, 0);
			Hud.drawText(g, "剑问天下-潇湘雪月", 120, 5, 17, 16439945);
			Hud.drawText(g, new StringBuffer().append("加载中 ").append(loadStep * 10).append("%").toString(),
					120, 270, 33, 16777215);
			BattleScene.getInstance().drawProgress(g, loadStep);
			break;
		case 4:
		default:
			break;
		}
	}

	@Override
	public void update() {
		switch (stage) {
		case 0:
			// Adds 40 per tick, so 38 ticks pass before 1500 is reached (37 ticks give only 1480).
			frameTimer += 40;
			if (frameTimer >= 1500) {
				frameTimer = 0;
				stage++;
			}
			break;
		case 1:
			frameTimer += 40;
			if (frameTimer >= 1500) {
				frameTimer = 0;
				stage = 5;
			}
			break;
		case 2:
			// Keys 16 or 128 set volume 2 and 256 stops the player; either way the music track 0
			// starts and stage 3 follows.
			if (GameLoop.releaseKey(16) || GameLoop.releaseKey(128)) {
				Music.volume = 2;
				stage = 3;
				Music.changeTrack(0);
			} else if (GameLoop.releaseKey(256)) {
				Music.stopPlayer();
				stage = 3;
				Music.changeTrack(0);
			}
			break;
		case 3:
			frameTimer++;
			frameTimer = frameTimer <= 31 ? frameTimer : 0;
			if (GameLoop.keyMask != 0) {
				GameLoop.keyMask = 0;
				GameLoop.getInstance().setPendingScreen(GameInfoScreen.getInstance());
			}
			break;
		case 5:
			// one loading step per tick
			switch (loadStep) {
			case 1:
				GameInfoScreen.getInstance().loadImages();
				break;
			case 2:
				if (ScriptRunner.commonStrings == null) {
					ScriptRunner.getInstance();
					ScriptRunner.loadStringTables();
				}
				break;
			case 3:
				Assets.getInstance().loadAll();
				break;
			case 4:
				Constants.getInstance().loadAllImages();
				break;
			case 6:
				GameScreen.getInstance().setEffect((byte) 4);
				break;
			case 8:
				Assets.loadIcons();
				break;
			case 10:
				loadStep = 0;
				stage = 2;
				break;
			case 5:
			case 7:
			case 9:
			default:
				break;
			}
			loadStep++;
			break;
		}
	}

	public static SplashScreen getInstance() {
		if (instance == null)
			instance = new SplashScreen();
		return instance;
	}

	private SplashScreen() {
	}

	@Override
	public void leave() {
		extraImage = null;
		topImage = null;
		bottomImage = null;
	}

	@Override
	public void enter() {
		if (topImage == null)
			topImage = RandomUtil.loadImage("/l/l");
		if (bottomImage == null)
			bottomImage = RandomUtil.loadImage("/l/c");
		if (needsExtraArt && extraImage == null)
			extraImage = RandomUtil.loadImage("/l/l1");
	}

	private static SplashScreen instance;
	private int stage;
	public int frameTimer = 0;
	public Image textImage;
	private Image extraImage;
	private Image topImage;
	private Image bottomImage;
	private byte loadStep;
	public static int bgColor = 16777215;
	public static boolean needsExtraArt = false;
}

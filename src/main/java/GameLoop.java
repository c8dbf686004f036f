/**
 * 游戏主循环与状态机，管理各个Screen的生命周期与输入分发。
 */
public final class GameLoop extends javax.microedition.lcdui.Canvas implements Runnable
{
    /**
     * Created lazily by getInstance; the private constructor loads config and images and enters
     * the splash screen, so the first getInstance call does all of that work.
     */
    private static GameLoop instance;
    /** 独立线程运行，control==false时退出 */
    private boolean control;
    /**
     * Set by hideNotify; while true, run() skips screen updates and paint() draws the pause box,
     * and the first frame with any key bit set clears it.
     */
    private static boolean paused;
    private boolean suspended;
	/** 当前按键状态位掩码 */
	public static int keyMask;
	/**
	 * Layout: [0] cell size in pixels, [1] number of cell rows, [2] direction as passed to
	 * startEffect, [3] pattern 0 to 7, [4] progress, which grows by 2 per painted frame.
	 */
	private int[] effectParams;
    /** 帧计数，0到31循环 */
    public static byte frame;
    public static boolean stopRequested;
    private long elapsedTotal;
    /** 为true时主循环不休眠 */
    private boolean noSleep;
	/** 正在播放的过渡效果 */
	public boolean effectActive;
	/** 当前帧运行的主屏幕 */
	private Screen currentScreen;
	private Screen pendingScreen;
    
    static
    {
        instance = null;
        keyMask = 0;
        frame = 0; // 初始化静态变量
        GameLoop.paused = false;
        GameLoop.stopRequested = false;
    }
    
	private GameLoop()
	{
		control = true;
		suspended = false;
		effectParams = new int[5];
		// 初始化实例后调用探测
		if (PurchaseMenu.probeSmsSupport())
		{
			stop();
		}
		setFullScreenMode(true);
		PurchaseMenu.loadConfig();
		BattleScene.getInstance().loadImages();
		// The splash screen is entered directly; after this, screens change only through
		// setPendingScreen and the swap at the top of run().
		currentScreen = SplashScreen.getInstance();
		currentScreen.enter();
	}
    
	public static boolean isKeyDown(int mask)
	{
		// True if any bit of mask is held, so a combined mask such as 8|4 matches either key.
		return (keyMask & mask) != 0;
	}
    
	/** 数字键、*、#与软键保持原键码，其余键码转换为游戏动作码 */
	private int mapKeyCode(int keyCode)
	{
		// Digits 48-57, '#' (35), '*' (42) and the soft keys ±6/±7 keep their raw codes; only the
		// rest go through getGameAction() to game-action codes.
		if ((keyCode < 48 || keyCode > 57) && Math.abs(keyCode) != Math.abs(-6) && Math.abs(keyCode) != Math.abs(-7) && keyCode != 35 && keyCode != 42)
		{
			keyCode = getGameAction(keyCode);
		}
		return keyCode;
	}
    
	/** 将键码转换为键的位掩码用于游戏逻辑 */
	private static int keyToMask(int code)
	{
		// Game actions from getGameAction share bits with the digit keys: UP (1) and '2' give 8,
		// DOWN (6) and '8' give 4, LEFT (2) and '4' give 2, RIGHT (5) and '6' give 1, FIRE (8) and
		// '5' give 16.
		switch (code)
		{
		case 49: // '1'
			code = 1024;
			break;
		case 1:
		case 50: // '2'
			code = 8;
			break;
		case 6:
		case 56: // '8'
			code = 4;
			break;
		case 2:
		case 52: // '4'
			code = 2;
			break;
		case 5:
		case 54: // '6'
			code = 1;
			break;
		case 8:
		case 53: // '5'
			code = 16;
			break;
		case 55: // '7'
			code = 4096;
			break;
		case 51: // '3'
			code = 2048;
			break;
		case 48: // '0'
			code = 32;
			break;
		case 35: // '#'
			code = 16384;
			break;
		case 42: // '*'
			code = 8192;
			break;
		case -11:
			code = 512;
			break;
		default:
			// Soft keys match by absolute value, so 6 and -6 give 128 and 7 and -7 give 256; any
			// other code gives 0, which leaves keyMask unchanged on both press and release. Case
			// 57, placed after default, still maps '9' to 64.
			if (Math.abs(code) == Math.abs(-6))
			{
				code = 128;
				break;
			}
			if (Math.abs(code) == Math.abs(-7))
			{
				code = 256;
				break;
			}
			code = 0;
			break;
		case 57: // '9'
			code = 64;
			break;
		}
		return code;
	}
    
	/** 清除指定键掩码，确保消耗后的输入本轮不再使用 */
	public static boolean releaseKey(final int mask)
	{
		final boolean keyDown;
		// A press is consumed: the call returns true once and clears the bits, so a second call
		// returns false until keyPressed sets them again.
		if (keyDown = isKeyDown(mask))
		{
			final int keyMask = GameLoop.keyMask;
			// keyMask & (keyMask ^ mask) equals keyMask & ~mask, e.g. 0b1010 with mask 0b0010 gives 0b1000.
			GameLoop.keyMask = (keyMask & (keyMask ^ mask));
		}
		return keyDown;
	}
    
    public static GameLoop getInstance()
    {
        if (GameLoop.instance == null)
        {
            GameLoop.instance = new GameLoop();
        }
        return GameLoop.instance;
    }
    
	/** 启动方块过渡特效，样式随机选取 */
	public final void startEffect(final int direction)
	{
		this.effectParams[0] = 30;
		// 319 / 30 + 1 = 11 rows of 30-pixel cells cover the 320-pixel height; paint() uses 8
		// columns for the 240-pixel width.
		this.effectParams[1] = 319 / this.effectParams[0] + 1;
		this.effectParams[2] = direction;
		// randomRange(0, 7) chooses the pattern; the draw switch handles 0 to 7.
		this.effectParams[3] = RandomUtil.randomRange(0, 7);
		this.effectParams[4] = 0;
		this.effectActive = true;
	}
    
    /** 停止主循环并把字符串交给Midlet处理 */
    public final void runCommand(final String url)
    {
        try
        {
            // stop() runs first, so the loop still exits after the current frame even if
            // platformRequest throws; any exception is dropped.
            stop();
            Midlet.instance.platformRequest(url);
        }
        catch (Exception ex) {}
    }
    
	public final void setPendingScreen(final Screen pendingScreen)
	{
		this.pendingScreen = pendingScreen;
	}
    
	public final void setNoSleep(final boolean noSleep)
	{
		this.noSleep = noSleep;
	}
    
	/** KeyReleased event handler. */
	@Override
	public final void keyReleased(final int keyCode)
	{
		final int mask = keyToMask(mapKeyCode(keyCode));
		// (mask ^ keyMask) & keyMask clears only the released bits: keyMask 0b1100 with mask
		// 0b0100 gives 0b1000.
		GameLoop.keyMask &= (mask ^ GameLoop.keyMask);
	}
    
	public final void stop()
	{
		GameLoop.stopRequested = true;
		// Clearing control ends run() after its current iteration; showNotify also reads
		// stopRequested to decide whether to lift the pause.
		control = false;
	}
    
	public final void resetTimer()
	{
		// Collects now and restarts the 7000 ms accumulator that run() uses to time the next
		// collection.
		System.gc();
		elapsedTotal = 0L;
	}
	@Override
	protected final void hideNotify()
	{
		Music.stopPlayer();
		GameLoop.keyMask = 0;
		GameLoop.paused = true;
		// suspended makes run() spin without updating or repainting until showNotify clears it;
		// paused keeps the pause box up after that.
		suspended = true;
	}
	@Override
	public final void showNotify()
	{
		Music.stopPlayer();
		GameLoop.keyMask = 0;
		// The pause is lifted and the track restarted here only when stopRequested is set;
		// otherwise the game stays paused until a key is pressed.
		if (GameLoop.stopRequested)
		{
			GameLoop.paused = false;
			Music.setTrack(Music.trackId);
		}
		suspended = false;
	}
    
	/** KeyPressed event handler. */
	@Override
	public final void keyPressed(final int keyCode)
	{
		final int mask = keyToMask(mapKeyCode(keyCode));
		GameLoop.keyMask |= mask;
	}
    
	/** Paint event handler. */
	@Override
	protected final void paint(final javax.microedition.lcdui.Graphics canvas)
	{
		canvas.setFont(Fonts.font);
		if (!GameLoop.paused)
		{
			currentScreen.render(canvas);
			if (effectActive)
			{
				canvas.setColor(0);
				int size = 0;
				for (int i = 0; i < 8; ++i)
				{
					for (int j = 0; j < effectParams[1]; ++j)
					{
						// A cell's square starts at 0 for direction -1 or at the full cell size
						// for 1, then moves by (pattern index - progress) × direction, clamped to
						// 0..cell size; e.g. pattern 0, direction -1, row 3, progress 10 gives (3
						// - 10) × -1 = 7.
						switch (effectParams[2])
						{
						case -1:
							size = 0;
							break;
						case 1:
							size = effectParams[0];
							break;
						default:
							break;
						}
						switch (effectParams[3])
						{
						case 0:
							size += (j - effectParams[4]) * effectParams[2];
							if (size < 0)
							{
								size = 0;
								break;
							}
							if (size > effectParams[0])
							{
								size = effectParams[0];
								break;
							}
							break;
						case 1:
							size += (effectParams[1] - j - effectParams[4]) * effectParams[2];
							if (size < 0)
							{
								size = 0;
								break;
							}
							if (size > effectParams[0])
							{
								size = effectParams[0];
								break;
							}
							break;
						case 2:
							size += (i - effectParams[4]) * effectParams[2];
							if (size < 0)
							{
								size = 0;
								break;
							}
							if (size > effectParams[0])
							{
								size = effectParams[0];
								break;
							}
							break;
						case 3:
							size += (8 - i - effectParams[4]) * effectParams[2];
							if (size < 0)
							{
								size = 0;
								break;
							}
							if (size > effectParams[0])
							{
								size = effectParams[0];
								break;
							}
							break;
						case 4:
							size += ((i + j >> 1) - effectParams[4]) * effectParams[2];
							if (size < 0)
							{
								size = 0;
								break;
							}
							if (size > effectParams[0])
							{
								size = effectParams[0];
								break;
							}
							break;
						case 5:
							size += ((8 - i + j >> 1) - effectParams[4]) * effectParams[2];
							if (size < 0)
							{
								size = 0;
								break;
							}
							if (size > effectParams[0])
							{
								size = effectParams[0];
								break;
							}
							break;
						case 6:
							size += ((effectParams[1] + i - j >> 1) - effectParams[4]) * effectParams[2];
							if (size < 0)
							{
								size = 0;
								break;
							}
							if (size > effectParams[0])
							{
								size = effectParams[0];
								break;
							}
							break;
						case 7:
							size += ((8 - i + effectParams[1] - j >> 1) - effectParams[4]) * effectParams[2];
							if (size < 0)
							{
								size = 0;
								break;
							}
							if (size > effectParams[0])
							{
								size = effectParams[0];
								break;
							}
							break;
						default:
							break;
						}
						// The square is centred in its cell: size 7 in a 30-pixel cell is offset
						// (30 - 7) >> 1 = 11 pixels.
						canvas.fillRect(effectParams[0] * i + (effectParams[0] - size >> 1), effectParams[0] * j + (effectParams[0] - size >> 1), size, size);
					}
				}
				effectParams[4] += 2;
				// Progress is drawn at 0, 2, ..., 40, so the effect lasts 21 painted frames and
				// ends once it reaches 42.
				if (effectParams[4] > 40)
				{
					effectActive = false;
				}
			}
		}
		else
		{
			Hud.fillRect(canvas, 0, 0, 0, 240, 320);
			canvas.setColor(9071433);
			canvas.fillRect(92, 135, 58, 30);
			// 绘制暂停框边框
			Constants.getInstance().drawPanel(canvas, 0, 9206856, 92, 135, 58, 30);
			canvas.setColor(16777215);
			canvas.drawString("暂停", 120, 160, 0x21);
            canvas.drawString("-按任意键返回游戏-", 120, 310, 0x21);
		}
	}
    
    @Override
    public final void run()
    {
        while (control)
        {
			if (suspended)
			{
				continue;
			}
            final long frameStart = System.currentTimeMillis();
            Music.applyPending();
            if (!GameLoop.paused)
            {
                // Pre-increment then wrap: 31 becomes 32, which is over 31, so the counter returns
                // to 0.
                GameLoop.frame = (byte)(++GameLoop.frame > 31 ? 0 : GameLoop.frame);
				if (pendingScreen != null)
				{
					if (currentScreen != null)
					{
						// The old screen's leave() runs before the new screen's
						// enter().
						currentScreen.leave();
						currentScreen = null;
					}
					currentScreen = pendingScreen;
					pendingScreen = null;
					currentScreen.enter();
					pendingScreen = null;
				}
				currentScreen.update();
            }
            else if (GameLoop.keyMask != 0)
            {
                // Any key while paused resumes the game; the key bits are dropped so the same
                // press does not also reach the screen, and the current track is restarted.
                GameLoop.paused = (GameLoop.stopRequested = false);
                GameLoop.keyMask = 0;
                GameScreen.getInstance();
                Music.setTrack(Music.trackId);
            }
            repaint();
            serviceRepaints();
            final long elapsed = System.currentTimeMillis() - frameStart;
            // Frames shorter than 40 ms count as 40, so with fast frames the total passes 7000
            // after 176 frames (176 × 40 = 7040) and System.gc runs.
            elapsedTotal += ((elapsed > 40L) ? elapsed : 40L);
            if (elapsedTotal > 7000L)
            {
                System.gc();
                elapsedTotal = 0L;
            }
            // Sleeps out the rest of a 40 ms frame, about 25 frames per second, unless noSleep is
            // set; frames of 40 ms or more do not sleep.
            if (!noSleep && elapsed < 40L)
            {
                try
                {
                    Thread.sleep(40L - elapsed);
                }
                catch (InterruptedException ex) {}
            }
        }
        // Reached only after stop() has cleared control.
        Midlet.instance.destroyApp(true);
        Midlet.instance = null;
    }
}

/**
 * Moves an enemy sprite through four moveState values: 0 patrols, negating an axis every
 * turnXTicks or turnYTicks updates; 1 chases the active party member 2 pixels per axis; 2 walks
 * back 1 pixel per axis and resumes patrol within 10 pixels of the origin; 3 stays inactive for
 * chaseDurationTicks × 25 updates, then respawns. Contact during patrol starts the chase, and the
 * static chaseState records whether the member was flying. Within 15 pixels it starts a roaming
 * battle or, when flying, waits for key 16 to grant a reward; past 40 it returns. parseExtra must
 * run first, to capture the origin.
 */
public final class ChaserEnemy extends Sprite
{
    private byte chaseSpeed = 2;
    private int originX;
    private int originY;
    private byte chaseDurationTicks;
    private byte cooldownStep;
    private byte startDirX;
    private byte dirX;
    private byte dirY;
    private byte durationCount;
    private int distanceSq;
    private byte startDirY;
    private byte turnXTicks;
    private byte turnYTicks;
    private byte turnXCount;
    private byte turnYCount;
    public byte moveState;
    /**
     * Static, so all chasers share it: 1 means the catch happened during flight and needs a key 16
     * confirm.
     */
    public static byte chaseState;
    public boolean disabled = false;
    
    static
    {
        ChaserEnemy.chaseState = 0;
    }
    
    public ChaserEnemy(final javax.microedition.lcdui.Image image, final byte[][] modules, final byte[][][] frames, final byte[][] animations)
    {
        super(image, modules, frames, animations);
        type = 4;
        frameStep = 2;
    }
    
    @Override
    public final void update()
    {
        if (!this.disabled)
        {
            switch (this.moveState)
            {
                case 0:
                {
                    // Each axis turns back every turnXTicks or turnYTicks ticks; 0 turns that axis
                    // off.
                    if (this.turnXTicks != 0)
                    {
                        if (this.turnXCount >= this.turnXTicks)
                        {
                            this.dirX = (byte)(-this.dirX);
                            this.turnXCount = 0;
                        }
                        ++this.turnXCount;
                    }
                    if (this.turnYTicks != 0)
                    {
                        if (this.turnYCount >= this.turnYTicks)
                        {
                            this.dirY = (byte)(-this.dirY);
                            this.turnYCount = 0;
                        }
                        ++this.turnYCount;
                    }
                    this.translate(this.dirX, this.dirY);
                    if (!GameProgress.actionPending && this.collidesWithShifted(x, y, GameProgress.members[GameProgress.activeMember]))
                    {
                        this.moveState = 1;
                        if (GameProgress.flying)
                        {
                            ChaserEnemy.chaseState = 1;
                            break;
                        }
                        ChaserEnemy.chaseState = 0;
                        break;
                    }
                    break;
                }
                case 1:
                {
                    if (x > GameProgress.members[GameProgress.activeMember].x)
                    {
                        x -= this.chaseSpeed;
                    }
                    else
                    {
                        x += this.chaseSpeed;
                    }
                    if (y > GameProgress.members[GameProgress.activeMember].y)
                    {
                        y -= this.chaseSpeed;
                    }
                    else
                    {
                        y += this.chaseSpeed;
                    }
                    this.distanceSq = RandomUtil.square(x - GameProgress.members[GameProgress.activeMember].x) + RandomUtil.square(y - GameProgress.members[GameProgress.activeMember].y);
                    if (this.distanceSq > 1600)
                    {
                        this.moveState = 2;
                        break;
                    }
                    if (this.distanceSq < 225)
                    {
                        if (ChaserEnemy.chaseState == 0)
                        {
                            GameProgress.getInstance();
                            GameProgress.land();
                            GameScreen.getInstance().startRoamingBattle();
                            GameScreen.getInstance().toastVisible = false;
                            this.moveState = 3;
                            setActive(false);
                            this.cooldownStep = 0;
                            this.durationCount = 0;
                            break;
                        }
                        if (GameLoop.releaseKey(16))
                        {
                            GameScreen.getInstance().toastVisible = false;
                            this.moveState = 3;
                            this.cooldownStep = 0;
                            this.durationCount = 0;
                            setActive(false);
                            BattleScene.getInstance().grantReward((byte)1, BattleScene.getInstance().difficulty);
                            GameScreen.getInstance().setState(9);
                            BattleScene.getInstance().effectSprite = null;
                            if (BattleScene.getInstance().effectSprite == null)
                            {
                                BattleScene.getInstance().effectSprite = Animation.load("/u/53");
                            }
                            if (BattleScene.getInstance().effectSprite != null)
                            {
                                BattleScene.getInstance().effectSprite.setLocation(x - GameScreen.camX, y - GameScreen.camY);
                                BattleScene.getInstance().effectSprite.frameStep = 2;
                                BattleScene.getInstance().effectSprite.setActive(true);
                                break;
                            }
                            break;
                        }
                    }
                    break;
                }
                case 2:
                {
                    if (x > this.originX)
                    {
                        --x;
                    }
                    else
                    {
                        ++x;
                    }
                    if (y > this.originY)
                    {
                        --y;
                    }
                    else
                    {
                        ++y;
                    }
                    if (RandomUtil.square(x - this.originX) + RandomUtil.square(y - this.originY) < 100)
                    {
                        x = this.originX;
                        y = this.originY;
                        this.moveState = 0;
                        this.turnXCount = 0;
                        this.turnYCount = 0;
                        this.dirX = this.startDirX;
                        this.dirY = this.startDirY;
                    }
                    if (this.collidesWithShifted(x, y, GameProgress.members[GameProgress.partyIndices[0]]))
                    {
                        this.moveState = 1;
                        break;
                    }
                    break;
                }
                case 3:
                {
                    ++this.durationCount;
                    if (this.durationCount == 25)
                    {
                        this.durationCount = 0;
                        ++this.cooldownStep;
                        if (this.cooldownStep == this.chaseDurationTicks)
                        {
                            this.moveState = 0;
                            this.setLocation(this.originX, this.originY);
                            this.turnXCount = 0;
                            this.turnYCount = 0;
                            this.dirX = this.startDirX;
                            this.dirY = this.startDirY;
                            this.setActive(true);
                            break;
                        }
                        break;
                    }
                    break;
                }
            }
        }
    }
    
    @Override
    public final void act()
    {
        if (!this.disabled)
        {
            this.nextFrame();
        }
    }
    
    @Override
    public final void parseExtra(final byte[] data)
    {
        this.originX = x;
        this.originY = y;
        state = data[2];
        dirX = (this.startDirX = data[3]);
        dirY = (this.startDirY = data[4]);
        turnXTicks = data[5];
        turnYTicks = data[6];
        chaseDurationTicks = 15;
        walkStep = 2;
        hitBottom = 32;
        hitLeft = -32;
        hitRight = 32;
        hitTop = -32;
        atkBottom = 0;
        atkLeft = -8;
        atkRight = 8;
        atkTop = -16;
        boxBottom = 0;
        boxLeft = -15;
        boxRight = 15;
        boxTop = -30;
    }
}

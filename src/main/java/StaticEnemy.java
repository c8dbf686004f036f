/**
 *图层上不动的敌人
 */
public final class StaticEnemy extends Sprite
{
    public StaticEnemy(final javax.microedition.lcdui.Image image, final byte[][] modules, final byte[][][] frames, final byte[][] animations)
    {
        super(image, modules, frames, animations);
        frameStep = 3;
    }
    @Override
    public final void parseExtra(final byte[] data)
    {
        // Hit box zeroed: these enemies never start contact through it.
        hitRight = (hitLeft = (hitTop = (hitBottom = 0)));
        switch (data[2])
        {
            default:
            {
                atkTop = 0;
                atkLeft = 0;
                atkRight = 0;
                atkBottom = 0;
                boxBottom = 0;
                boxRight = -12;
                boxLeft = 12;
                boxTop = -24;
                break;
            }
            case 0:
            {
                atkTop = 0;
                // left 10000 with right -10000 makes an inverted attack box that matches nothing.
                atkLeft = 10000;
                atkRight = -10000;
                atkBottom = 0;
                boxBottom = 0;
                boxRight = -12;
                boxLeft = 12;
                boxTop = -24;
                break;
            }
            case 1:
            {
                atkTop = 0;
                atkLeft = -7;
                atkRight = 7;
                atkBottom = -7;
                boxBottom = 0;
                boxRight = -12;
                boxLeft = 12;
                boxTop = -24;
                break;
            }
            case 2:
            {
                atkTop = 0;
                atkLeft = -13;
                atkRight = 13;
                atkBottom = -15;
                boxBottom = 0;
                boxRight = -23;
                boxLeft = 23;
                boxTop = -70;
                break;
            }
            case 4:
            {
                atkTop = 0;
                atkLeft = -14;
                atkRight = 14;
                atkBottom = -30;
                boxBottom = 0;
                boxRight = -23;
                boxLeft = 23;
                boxTop = -72;
                break;
            }
        }
        state = data[3];
        type = 2;
        // An optional 6-byte record overrides the box: data[4] is the half width, data[5] the top;
        // 0,0 keeps the default 24x24.
        if (data.length >= 6)
        {
            if (data[4] == 0 && data[5] == 0)
            {
                boxBottom = 0;
                boxRight = -12;
                boxLeft = 12;
                boxTop = -24;
            }
            else
            {
                boxBottom = 0;
                boxRight = (short)(-data[4]);
                boxLeft = data[4];
                boxTop = data[5];
            }
        }
    }
    @Override
    public final void update()
    {
    }
    @Override
    public final void act()
    {
        nextFrame();
    }
}

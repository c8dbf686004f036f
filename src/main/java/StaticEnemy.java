/**
 *图层上不动的敌人
 */
public final class StaticEnemy extends Sprite
{
    public StaticEnemy(final javax.microedition.lcdui.Image image, final byte[][] modules, final byte[][][] frames, final byte[][] animations)
    {
        super(image, modules, frames, animations);
        // act() advances the animation by frameStep 3, and update() is empty, so the position
        // never changes after loading.
        frameStep = 3;
    }
    @Override
    public final void parseExtra(final byte[] data)
    {
        // The hit rectangle is zero-sized for every variant; only the attack and box rectangles
        // depend on data[2].
        hitRight = (hitLeft = (hitBottom = (hitTop = 0)));
        // data[2] picks the rectangles: 1, 2 and 4 size the attack area; 0 sets atkLeft 10000
        // above atkRight -10000; any other value, 3 included, gives a zero attack area. Values 0,
        // 1 and the default share a 24 × 24 box above the origin.
        switch (data[2])
        {
            default:
            {
                atkBottom = 0;
                atkLeft = 0;
                atkRight = 0;
                atkTop = 0;
                boxBottom = 0;
                boxLeft = -12;
                boxRight = 12;
                boxTop = -24;
                break;
            }
            case 0:
            {
                atkBottom = 0;
                atkLeft = 10000;
                atkRight = -10000;
                atkTop = 0;
                boxBottom = 0;
                boxLeft = -12;
                boxRight = 12;
                boxTop = -24;
                break;
            }
            case 1:
            {
                atkBottom = 0;
                atkLeft = -7;
                atkRight = 7;
                atkTop = -7;
                boxBottom = 0;
                boxLeft = -12;
                boxRight = 12;
                boxTop = -24;
                break;
            }
            case 2:
            {
                atkBottom = 0;
                atkLeft = -13;
                atkRight = 13;
                atkTop = -15;
                boxBottom = 0;
                boxLeft = -23;
                boxRight = 23;
                boxTop = -70;
                break;
            }
            case 4:
            {
                atkBottom = 0;
                atkLeft = -14;
                atkRight = 14;
                atkTop = -30;
                boxBottom = 0;
                boxLeft = -23;
                boxRight = 23;
                boxTop = -72;
                break;
            }
        }
        // state comes from data[3], and type is fixed at 2 for every variant.
        state = data[3];
        type = 2;
        // With at least six bytes, data[4] and data[5] override the box: both zero restore the 24
        // × 24 default, otherwise data[4] is the half-width and data[5] the top as given, e.g. 20
        // and -40 give -20..20 by -40..0.
        if (data.length >= 6)
        {
            if (data[4] == 0 && data[5] == 0)
            {
                boxBottom = 0;
                boxLeft = -12;
                boxRight = 12;
                boxTop = -24;
            }
            else
            {
                boxBottom = 0;
                boxLeft = (short)(-data[4]);
                boxRight = data[4];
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

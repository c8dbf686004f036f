/**
 * A sprite of type 8 that never moves: update does nothing, act only advances its animation, and
 * parseExtra takes state from data[2], sets fixed hit, attack and box rectangles, and applies type
 * 8 and a frame step of 2.
 */
public final class Pickup extends Sprite
{
    public Pickup(final javax.microedition.lcdui.Image image, final byte[][] modules, final byte[][][] frames, final byte[][] animations)
    {
        super(image, modules, frames, animations);
        type = 8;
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
    
    @Override
    public final void parseExtra(final byte[] data)
    {
        state = data[2];
        hitBottom = 4;
        hitLeft = -12;
        hitRight = 12;
        hitTop = -12;
        atkBottom = 0;
        atkLeft = -8;
        atkRight = 8;
        atkTop = -8;
        boxBottom = 8;
        boxLeft = -16;
        boxRight = 16;
        boxTop = -16;
        type = 8;
        frameStep = 2;
    }
}

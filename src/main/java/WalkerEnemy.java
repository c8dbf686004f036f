/**
 * Shows a sprite of type 32 whose activity follows Assets.boxOpened at index state. parseExtra
 * reads state from data[2], leaves the sprite inactive if that entry is already set, or else
 * activates it from animation 0. update then keeps activity in step with the flag and re-enables
 * the sprite if the flag is cleared. act only advances frames with a step of 5, and the hit and
 * box rectangles share the same extents.
 */
public final class WalkerEnemy extends Sprite
{
    public WalkerEnemy(final javax.microedition.lcdui.Image image, final byte[][] modules, final byte[][][] frames, final byte[][] animations)
    {
        super(image, modules, frames, animations);
        frameStep = 5;
    }
    
    @Override
    public final void update()
    {
        // boxOpened[state] is checked every frame, so the box is paused and no longer drawn as
        // soon as it is opened.
        if (Assets.boxOpened[state])
        {
            setActive(false);
            return;
        }
        setActive(true);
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
        if (Assets.boxOpened[state])
        {
            setActive(false);
        }
        else
        {
            setActive(true);
            animIndex = 0;
        }
        hitBottom = 5;
        hitLeft = -12;
        hitRight = 12;
        hitTop = -12;
        atkBottom = 0;
        atkLeft = -7;
        atkRight = 7;
        atkTop = -7;
        boxBottom = 5;
        boxLeft = -12;
        boxRight = 12;
        boxTop = -12;
        type = 32;
    }
}

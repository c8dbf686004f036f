/*
 * Invisible, inert sprite of type 64 that marks a region Player2.findInteractable can touch.
 * parseExtra reads state from byte 10 and the four box edges from the byte pairs at 2 to 9.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Trigger extends Sprite {

	public Trigger(Image image, byte[][] partTable, byte[][][] partLayout, byte[][] frameSeq) {
		super(image, partTable, partLayout, frameSeq);
		type = 64;

	}

	@Override
	public void draw(Graphics g) {
	}

	@Override
	public void update() {
	}

	@Override
	public void act() {

	}

	@Override
	public void parseExtra(byte[] data) {
		// Paused, yet still found by findInteractable, which skips the pause check for type 64.
		paused = true;
		state = data[10];
		boxBottom = (short) RandomUtil.toShort(data[2], data[3]);
		boxLeft = (short) RandomUtil.toShort(data[4], data[5]);
		boxRight = (short) RandomUtil.toShort(data[6], data[7]);
		boxTop = (short) RandomUtil.toShort(data[8], data[9]);
	}
}

import java.io.DataInputStream;

import javax.microedition.enhance.MIDPHelper;
import javax.microedition.lcdui.Image;

/**
 * A sprite that only plays its animation sequences; its owners place it and call nextFrame
 * themselves. load reads "<path>.hy" in the sprite file layout that Assets.loadMonster reads and
 * the image at path.
 */
public final class Animation extends Sprite {
	public Animation(Image image, byte[][] partTable, byte[][][] partLayout, byte[][] frameSeq) {
		super(image, partTable, partLayout, frameSeq);
	}

	/** Returns null when the file is missing or short. */
	public static Animation load(String path) {
		try {
			DataInputStream stream = new DataInputStream(MIDPHelper.b(Animation.class, path + ".hy"));
			byte[][] frames = new byte[stream.readUnsignedByte()][4];
			for (int i = 0; i < frames.length; i++) {
				stream.readFully(frames[i]);
			}
			byte[][][] parts = new byte[stream.readUnsignedByte()][][];
			for (int i = 0; i < parts.length; i++) {
				parts[i] = new byte[stream.readUnsignedByte()][4];
				for (int j = 0; j < parts[i].length; j++) {
					stream.readFully(parts[i][j]);
				}
			}
			byte[][] sequences = new byte[stream.readUnsignedByte()][];
			for (int i = 0; i < sequences.length; i++) {
				// Run-length encoded: the first half holds repeat counts, the second half the values.
				byte[] encoded = new byte[stream.readUnsignedByte()];
				stream.readFully(encoded);
				int half = encoded.length >> 1;
				int total = 0;
				for (int j = 0; j < half; j++) {
					total += encoded[j];
				}
				sequences[i] = new byte[total];
				for (int j = 0, pos = 0; j < half; j++) {
					for (int k = 0; k < encoded[j]; k++) {
						sequences[i][pos++] = encoded[half + j];
					}
				}
			}
			stream.close();
			return new Animation(RandomUtil.loadImage(path), frames, parts, sequences);
		} catch (Exception e) {
			return null;
		}
	}

	@Override
	public void update() {
	}

	@Override
	public void act() {
	}

	@Override
	public void parseExtra(byte[] data) {
	}
}

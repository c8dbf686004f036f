/*
 * Holds small numeric helpers and an image loader. loadImage reads a compact resource and rebuilds
 * a full PNG around its data: the signature, a header chunk whose CRC comes from crc32, and the
 * chunk framing. It then hands the bytes to Image.createImage, and if any step throws it loads the
 * plain .png resource instead. crc32 builds its lookup table on first use and keeps it in static
 * state.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.enhance.MIDPHelper;

public final class RandomUtil {
   private static Random random = new Random();
   private static final int PNG_SIGNATURE_HIGH = -1991225785;
   private static final int PNG_SIGNATURE_LOW = 218765834;
   private static final int IHDR_TYPE = 1229472850;

   /**
    * The range holds max - min + 1 values, both ends included: min 3 and max 5 give 3 + n % 3, so
    * 3, 4 or 5 for non-negative n.
    */
   public static int randomRange(int min, int max) {
      return Math.abs(random.nextInt()) % (max - min + 1) + min;
   }

   private static DataInputStream stream = null;

   private static void writeInt(byte[] buf, int offset, int val) {
      buf[offset]     = (byte)(val >>> 24);
      buf[offset + 1] = (byte)(val >>> 16);
      buf[offset + 2] = (byte)(val >>> 8);
      buf[offset + 3] = (byte)val;
   }

   // IHDR chunk type and data, used for the chunk's CRC
   private static byte[] buildHeader(int w, int h) {
      // 17 bytes: 4 for the chunk type and 13 for the header data.
      byte[] buf = new byte[17];
      writeInt(buf, 0, IHDR_TYPE);
      writeInt(buf, 4, w);
      writeInt(buf, 8, h);
      buf[12] = 8;
      writeInt(buf, 13, 50331648);
      return buf;
   }

   /**
    * Maps bit 128 and bit 64 to 0 through 3: neither gives 0, only 128 gives 1, only 64 gives 2,
    * both give 3.
    */
   public static int decodeFlags(int flags) {
      int result;
      if ((flags & 128) != 0) {
         if ((flags & 64) != 0) {
            result = 3;
         } else {
            result = 1;
         }
      } else if ((flags & 64) != 0) {
         result = 2;
      } else {
         result = 0;
      }

      return result;
   }

   public static int square(int value) {
      return value * value;
   }

   public static int toShort(byte high, byte low) {
      // Big-endian unsigned join: high 0x12 and low 0x34 give 0x1234, which is 4660; the & 255
      // stops negative bytes from spreading sign bits.
      return (short)(high & 255) << 8 | (short)(low & 255);
   }

   // Rebuilds a PNG from a stripped ".p" resource; falls back to the ".png" file
   public static javax.microedition.lcdui.Image loadImage(String name) {
      javax.microedition.lcdui.Image img;
      byte[] lengthBytes = new byte[4];

      try {
         stream = new DataInputStream(MIDPHelper.b(name.getClass(), name + ".p"));
         stream.readFully(lengthBytes);
         // pngLength is the stored big-endian length plus 48. Example: a stored 105 gives 153
         // bytes; 100 bytes from the stream land at offsets 41 to 140, and the last 12 bytes hold
         // the closing chunk.
         int pngLength = (lengthBytes[0] << 24 & -16777216 | lengthBytes[1] << 16 & 16711680 | lengthBytes[2] << 8 & '＀' | lengthBytes[3] & 255) + 48;
         short width = stream.readShort();
         short height = stream.readShort();
         int paletteSize = stream.readByte() & 255;
         byte[] png = new byte[pngLength];
         stream.readFully(png, 41, pngLength - 41 - 12);
         writeInt(png, 0, PNG_SIGNATURE_HIGH);
         writeInt(png, 4, PNG_SIGNATURE_LOW);
         writeInt(png, 8, 13);
         writeInt(png, 12, IHDR_TYPE);
         writeInt(png, 16, width);
         writeInt(png, 20, height);
         png[24] = 8;
         writeInt(png, 25, 50331648);
         byte[] header = buildHeader(width, height);
         int crc = (int)crc32(header, header.length);
         writeInt(png, 29, crc);
         // The chunk starting at offset 33 holds 3 bytes per palette entry; its type follows at 37
         // and its data at 41.
         writeInt(png, 33, paletteSize * 3);
         writeInt(png, 37, 1347179589);
         writeInt(png, pngLength - 12, 0);
         writeInt(png, pngLength - 8, 1229278788);
         writeInt(png, pngLength - 4, -1371381630);
         img = javax.microedition.lcdui.Image.createImage(png, 0, pngLength);
         stream.close();
         stream = null;
      } catch (Exception e) {
         // If opening failed, stream is still null, so this close throws and is ignored; null is
         // returned if the .png fallback also fails.
         try {
            stream.close();
         } catch (Exception e1) {
         }
         try {
            return javax.microedition.lcdui.Image.createImage(name + ".png");
         } catch (IOException e1) {
            img = null;
         }
      }

      return img;
   }

   private static long[] crcTable = new long[256];
   private static int crcTableReady = 0;

   /**
    * Standard CRC-32 with the reflected polynomial 0xedb88320, the checksum PNG uses; the table is
    * built on the first call.
    */
   private static long crc32(byte[] data, int length) {
      int pos = 0;
      if (crcTableReady == 0) {
         for(int i = 0; i < 256; ++i) {
            long value = i;

            for(int bit = 0; bit < 8; ++bit) {
               if ((value & 1) != 0) {
                  value = value >> 1 ^ 0xedb88320L;
               } else {
                  value >>= 1;
               }
            }

            crcTable[i] = value;
         }

         crcTableReady = 1;
      }

      long crc = 4294967295L;

      while(pos < length) {
         crc = crc >> 8 ^ crcTable[(data[pos++] ^ (int)crc) & 255];
      }

      // Final XOR; the caller keeps the low 32 bits.
      return crc ^ 0xffffffffL;
   }
}

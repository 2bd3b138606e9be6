/*
 * Static helpers for a MIDP game. They cover fixed-point trigonometry and rounding through
 * GameCanvas's cosine table, a seeded linear congruential random number, range and line-segment
 * tests, and big- and little-endian integer decoding. They also provide an InputStream reader, a
 * cursor over a shared byte buffer, time and number formatting, and software rotation of sprite
 * frames into SpriteFont.pixelBuffer. The buffer reads and writes share buffer and bufferPos, so
 * setBuffer must come first. rotateSprite writes clipping results into offsetX, offsetY, clipWidth
 * and clipHeight, and drawBuffer reads them back, so each draw must follow the rotation it belongs
 * to.
 */
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameUtil {
   /**
    * These are derived from GameCanvas's quarter and full turns; integer division truncates the
    * smaller ones.
    */
   public static final int ANGLE_45 = GameCanvas.angle90 / 2;
   public static final int ANGLE_1 = GameCanvas.angle90 / 90;
   public static final int ANGLE_10 = GameCanvas.angle90 / 9;
   public static final int ANGLE_90 = GameCanvas.angle90;
   public static final int ANGLE_360 = GameCanvas.angle360;
   /**
    * Seed state carried from one randomRange call to the next.
    */
   private static long randomSeed;
   public static InputStream inputStream;
   /**
    * Running count of bytes taken from inputStream by the stream readers.
    */
   private static int bytesRead;
   public static byte[] buffer;
   /**
    * Cursor shared by every buffer read and write. Each byte moves it forward by one, and only the
    * array's own bounds check limits it.
    */
   public static int bufferPos;
   /**
    * Set only while drawSpriteClipped runs, so that rotateSprite trims its output to the 240 by
    * 320 screen.
    */
   private static boolean clipping;
   /**
    * Position of the last rotated box relative to the requested point, and its size, for
    * drawBuffer to use.
    */
   private static int offsetX;
   private static int offsetY;
   private static int clipWidth;
   private static int clipHeight;
   /**
    * Reused pixel array for frames without cached pixels; it is replaced only when too small.
    */
   private static int[] framePixels;

   static {
      new Random();
   }

   public static int identity(int v) {
      return v;
   }

   public static int fixedSin(int v) {
      // Applies the fixedDiv conversion, then reads the cosine of the quarter turn minus that
      // angle, using sin(a) = cos(quarter turn - a).
      return GameCanvas.cos(GameCanvas.angle90 - fixedDiv(v));
   }

   public static int fixedCos(int v) {
      return GameCanvas.cos(fixedDiv(v));
   }

   /**
    * Rounds v * 4096 / fixedPi to nearest: the quotient is taken at double precision, then 1 is
    * added before halving. A doubled quotient of 5 (2.5) gives (5 + 1) >> 1 = 3.
    */
   public static int fixedDiv(int v) {
      int doubledBase = GameCanvas.fixedPi << 1;
      long shifted = (long)v << 13 << 1;
      return (int)(shifted / doubledBase + 1L) >> 1;
   }

   /**
    * Bounds given in reverse order are swapped first. The new seed is then mapped into [min, max]
    * inclusive by remainder. Starting from seed 0, the step gives 177148, and randomRange(1, 6)
    * returns 177148 % 6 + 1 = 5. The seed stays below 14348907, so the int cast keeps its value.
    */
   public static int randomRange(int min, int max) {
      if(min > max) {
         int tmp = min;
         min = max;
         max = tmp;
      }

      // linear congruential step
      randomSeed = (randomSeed * 59050L + 177148L) % 14348907L;
      return (int)randomSeed % (max - min + 1) + min;
   }

   /**
    * Orders a and b with an add-and-subtract swap, and both ends are inclusive. inRange(5, 9, 2)
    * tests 2..9 and returns true.
    */
   static boolean inRange(int v, int a, int b) {
      if(a > b) {
         int sum = b + a;
         a = sum - a;
         b = sum - a;
      }

      return v >= a && v <= b;
   }

   private static int min4(int a, int b, int c, int d) {
      int minAB = a < b?a:b;
      int minCD = c < d?c:d;
      return minAB < minCD?minAB:minCD;
   }

   public static int readIntBE(byte[] data, int offset) {
      // Most significant byte first; masking each byte with 255 stops negative bytes from
      // sign-extending into the higher bits.
      return (data[offset] & 255) << 24 | (data[offset + 1] & 255) << 16 | (data[offset + 2] & 255) << 8 | data[offset + 3] & 255;
   }

   public static int readIntLE(byte[] data, int offset) {
      // Same assembly as readIntBE with the least significant byte first.
      return data[offset] & 255 | (data[offset + 1] & 255) << 8 | (data[offset + 2] & 255) << 16 | (data[offset + 3] & 255) << 24;
   }

   public static int readShortLE(byte[] data, int offset) {
      // The result is unsigned, 0..65535.
      return data[offset] & 255 | (data[offset + 1] & 255) << 8;
   }

   static void check(boolean condition, String msg) {
      // A false condition prints msg, then throws and at once catches an Exception just to print
      // its stack trace and text. The caller always continues.
      if(!condition) {
         debugPrint(msg);

         try {
            throw new Exception(msg);
         } catch (Exception e) {
            e.printStackTrace();
            debugPrint(e.toString());
            debugPrint(e.getMessage());
         }
      }

   }

   private static void debugPrint(String s) {
      try {
         System.out.println(s);
      } catch (Exception e) {
         System.out.println("exception during dbg : " + e);
      }

   }

   static int readInt() throws Exception {
      return readBigEndianInt();
   }

   private static int readBigEndianInt() throws Exception {
      // Java evaluates the four reads left to right, so the first byte lands in the top bits. An
      // end-of-stream -1 is masked to 255 rather than reported.
      return (readByteFromStream() & 255) << 24 | (readByteFromStream() & 255) << 16 | (readByteFromStream() & 255) << 8 | readByteFromStream() & 255;
   }

   private static int readByteFromStream() throws Exception {
      int value = inputStream.read();
      // At end of stream read returns -1, which is passed back without being counted.
      if(value >= 0) {
         ++bytesRead;
      }

      return value;
   }

   static int readIntoBuffer(byte[] dest) throws Exception {
      int count = inputStream.read(dest);
      bytesRead += count;
      return count;
   }

   static void closeStream() throws Exception {
      // The field is nulled after closing, so a second call does nothing.
      if(inputStream != null) {
         inputStream.close();
         inputStream = null;
      }

   }

   public static void setBuffer(byte[] data) {
      buffer = data;
      bufferPos = 0;
   }

   public static boolean isEndOfBuffer() {
      return bufferPos >= buffer.length;
   }

   public static int readByte() {
      // Signed result, -128..127. Reading past the end of buffer throws
      // ArrayIndexOutOfBoundsException.
      return buffer[bufferPos++];
   }

   public static void writeByte(byte v) {
      buffer[bufferPos] = v;
      ++bufferPos;
   }

   public static int readUnsignedByte() {
      return readByte() & 255;
   }

   public static int readUnsignedShort() {
      // High byte first. The two reads run left to right, so the bytes 0x12 0x34 give 0x1234.
      return (readUnsignedByte() << 8) + readUnsignedByte();
   }

   public static void writeShort(short v) {
      writeByte((byte)(v >> 8 & 255));
      writeByte((byte)(v & 255));
   }

   public static int readShort() {
      // Narrowing to short restores the sign, so 0xFFFE becomes -2.
      return (short)readUnsignedShort();
   }

   public static int readIntFromBuffer() {
      // Big-endian like writeInt, so an int written by writeInt reads back unchanged from the same
      // position.
      return (readUnsignedByte() << 24) + (readUnsignedByte() << 16) + (readUnsignedByte() << 8) + readUnsignedByte();
   }

   public static void writeInt(int v) {
      writeByte((byte)(v >> 24 & 255));
      writeByte((byte)(v >> 16 & 255));
      writeByte((byte)(v >> 8 & 255));
      writeByte((byte)(v & 255));
   }

   private static int readLittleShort() {
      // Low byte first, like readShortLE, but it reads through the shared cursor.
      return readUnsignedByte() + (readUnsignedByte() << 8);
   }

   public static int readLEShort() {
      return (short)readLittleShort();
   }

   public static int fixedToIntRounded(int v) {
      // Drops 13 fraction bits, rounding half up: 12288 (one and a half) gives 2.
      return v + 4096 >> 13;
   }

   /**
    * Degrees to GameCanvas angle units, truncated: 90 gives 64.
    */
   static int toAngle(int degrees) {
      return degrees * GameCanvas.angle360 / 360;
   }

   static int approach(int current, int step, int target) {
      // Moves current toward target by the magnitude of step without overshooting. approach(10,
      // -3, 12) gives 12, and approach(10, 3, 4) gives 7.
      if(current == target) {
         return current;
      } else {
         boolean increasing = current < target;
         step = Math.abs(step);
         step = current + (increasing?step:-step);
         if(increasing && step >= target) {
            step = target;
         }

         if(!increasing && step <= target) {
            step = target;
         }

         return step;
      }
   }

   /**
    * Each line is held as dy*x - dx*y = cross. y comes from eliminating x between the two
    * equations, and x then comes from a vertical line or from whichever equation has a nonzero dy.
    * Int division truncates toward zero. For (0,0)-(4,4) against (0,4)-(4,0), cross1 is 0 and
    * cross2 is 16, y = 64 / 32 = 2 and x = (-8 + 16) / 4 = 2.
    */
   private static boolean intersectLines(int x1, int y1, int x2, int y2, int x3, int y3, int x4, int y4, int[] result) {
      int d1x = x1 - x2;
      int d1y = y1 - y2;
      int d2x = x3 - x4;
      int d2y = y3 - y4;
      int cross1 = d1y * x2 - d1x * y2;
      int cross2 = d2y * x4 - d2x * y4;
      int denomA = d1y * d2x;
      int numerA = d1y * cross2;
      int denomB = d2y * d1x;
      int numerB = d2y * cross1;
      // parallel lines have no single intersection
      if(denomA == denomB) {
         return false;
      } else {
         int intersectY = (numerB - numerA) / (denomA - denomB);
         int intersectX;
         if(x1 == x2) {
            intersectX = x1;
         } else if(x3 == x4) {
            intersectX = x3;
         } else if(d2y != 0) {
            intersectX = (d2x * intersectY + cross2) / d2y;
         } else {
            intersectX = (d1x * intersectY + cross1) / d1y;
         }

         result[0] = intersectX;
         result[1] = intersectY;
         return true;
      }
   }

   /**
    * Parallel segments never intersect. Otherwise the point counts as on both segments only when it
    * lies inside both bounding boxes, edges included.
    */
   public static boolean lineIntersect(int x1, int y1, int x2, int y2, int x3, int y3, int x4, int y4, int[] result) {
      return intersectLines(x1, y1, x2, y2, x3, y3, x4, y4, result) && inRange(result[0], x1, x2) && inRange(result[0], x3, x4) && inRange(result[1], y1, y2) && inRange(result[1], y3, y4);
   }

   /**
    * rect is {left, top, right, bottom}. Points on an edge are outside here, while rectsOverlap
    * counts touching edges as overlap.
    */
   public static boolean pointInRect(int x, int y, int[] rect) {
      return x > rect[0] && x < rect[2] && y > rect[1] && y < rect[3];
   }

   public static boolean rectsOverlap(int[] a, int[] b) {
      // Boxes that only touch count: a's right edge equal to b's left edge overlaps.
      return a[0] <= b[2] && a[1] <= b[3] && a[2] >= b[0] && a[3] >= b[1];
   }

   public static boolean rectsOverlapShort(int[] a, short[] b) {
      return a[0] <= b[2] && a[1] <= b[3] && a[2] >= b[0] && a[3] >= b[1];
   }

   public static int scaleByAngle(int angle, int value) {
      // Multiplies value by the cosine of the quarter turn minus angle and drops 12 fraction bits
      // from the product.
      return GameCanvas.cos(GameCanvas.angle90 - angle) * value >> 12;
   }

   public static String toText(int value) {
      return GameCanvas.formatNumber(value, 0);
   }

   public static String formatTimeMs(long totalMs) {
      // Builds MM:SS.hh one digit at a time, each digit a quotient followed by taking the
      // remainder. 83450 ms gives 01:23.45. Past 99 minutes the first quotient prints more than
      // one digit.
      StringBuffer sb = new StringBuffer();
      sb.append(totalMs / 600000L);
      totalMs %= 600000L;
      sb.append(totalMs / 60000L);
      totalMs %= 60000L;
      sb.append(':');
      sb.append(totalMs / 10000L);
      totalMs %= 10000L;
      sb.append(totalMs / 1000L);
      totalMs %= 1000L;
      sb.append('.');
      sb.append(totalMs / 100L);
      totalMs %= 100L;
      sb.append(totalMs / 10L);
      return sb.toString();
   }

   public static String formatSeconds(long totalMs) {
      // Two seconds digits and two hundredths digits, with no minutes field. 7340 gives 07.34, and
      // 75000 gives 75.00.
      StringBuffer sb = new StringBuffer();
      sb.append(totalMs / 10000L);
      totalMs %= 10000L;
      sb.append(totalMs / 1000L);
      totalMs %= 1000L;
      sb.append('.');
      sb.append(totalMs / 100L);
      totalMs %= 100L;
      sb.append(totalMs / 10L);
      return sb.toString();
   }

   public static String formatShortTime(long totalMs) {
      // Like formatSeconds, but the tens digit is left off under ten seconds, so 7340 gives 7.34.
      StringBuffer sb = new StringBuffer();
      if(totalMs >= 10000L) {
         sb.append(totalMs / 10000L);
         totalMs %= 10000L;
      }

      sb.append(totalMs / 1000L);
      totalMs %= 1000L;
      sb.append('.');
      sb.append(totalMs / 100L);
      totalMs %= 100L;
      sb.append(totalMs / 10L);
      return sb.toString();
   }

   public static String formatNumber(int value) {
      return formatNumberWith(value, 1131);
   }

   /**
    * Negative values are printed without their sign and switch to id 1133; zero always uses 1131.
    * The text goes through slot 0, and substitutePending is cleared afterwards.
    */
   public static String formatNumberWith(int value, int stringId) {
      if(value < 0) {
         value = -value;
         stringId = 1133;
      } else if(value == 0) {
         stringId = 1131;
      }

      GameCanvas.setDefaultParam(0, toText(value));
      String text = GameCanvas.substituteParams(GameCanvas.getString(stringId));
      GameCanvas.substitutePending = false;
      return text;
   }

   public static String padLeft(int value, int width) {
      // Zeros are inserted at the front until the width is reached. padLeft(7, 3) gives 007, and a
      // value already as wide as width or wider is unchanged.
      StringBuffer sb = new StringBuffer();
      sb.append(value);

      while(sb.length() < width) {
         sb.insert(0, '0');
      }

      return sb.toString();
   }

   public static void drawSprite(SpriteFont spr, int frame, Graphics g, int x, int y, int cos, int sin, int shift) {
      // cos and sin are fixed point with shift fraction bits, and the sprite's current palette is
      // used.
      drawSpriteClipped(spr, frame, spr.currentPalette, g, x, y, cos, sin, shift);
   }

   /**
    * Draws a frame turned by angle, in GameCanvas units (256 to a turn).
    */
   public static void drawRotated(SpriteFont spr, int frame, Graphics g, int x, int y, int angle) {
      drawSprite(spr, frame, g, x, y, GameCanvas.cos(angle), GameCanvas.sin(angle), 8);
   }

   private static void drawSpriteClipped(SpriteFont spr, int frame, int palette, Graphics g, int x, int y, int cos, int sin, int shift) {
      // clipping is on only around this rotation, so rotations through drawSpriteAt stay
      // unclipped. Nothing is drawn when the frame lies fully off screen.
      clipping = true;
      if(rotateSprite(spr, frame, palette, x, y, cos, sin, shift)) {
         drawBuffer(g, x, y);
      }

      clipping = false;
   }

   public static void drawBuffer(Graphics g, int screenX, int screenY) {
      // Draws the pixels from the latest rotateSprite at the offsets and size it recorded.
      GameCanvas.drawRgbTransformed(g, SpriteFont.pixelBuffer, 0, clipWidth, screenX + offsetX, screenY + offsetY, clipWidth, clipHeight, true, false, 0, -1, true);
   }

   public static void drawSpriteAt(SpriteFont spr, int frame, int cos, int sin, int shift) {
      drawSpriteRaw(spr, frame, spr.currentPalette, cos, sin, shift);
   }

   private static void drawSpriteRaw(SpriteFont spr, int frame, int palette, int cos, int sin, int shift) {
      // Rotates about the origin without clipping and leaves the result in SpriteFont.pixelBuffer;
      // drawing it is a separate drawBuffer call.
      rotateSprite(spr, frame, palette, 0, 0, cos, sin, shift);
   }

   // Rotates a sprite frame into SpriteFont.pixelBuffer; false when it lies fully off screen.
   private static boolean rotateSprite(SpriteFont spr, int frame, int palette, int screenX, int screenY, int cos, int sin, int shift) {
      // Pixels come from the sprite's cached array when present. Otherwise they come from the
      // frame Image through getRgb, or else from fillPixels, and both of those fallbacks reuse
      // framePixels.
      int[] pix = spr.getPixels(frame, palette);
      if(pix == null) {
         Image img = spr.getImage(frame, palette);
         if(img == null) {
            framePixels = spr.fillPixels(frame, palette, framePixels, 2);
         } else {
            int sz = img.getWidth() * img.getHeight();
            if(framePixels == null || framePixels.length < sz) {
               framePixels = new int[sz];
            }

            GameCanvas.getRgb(img, framePixels, 0, img.getWidth(), 0, 0, img.getWidth(), img.getHeight());
         }

         pix = framePixels;
      }

      int frameOx = spr.getOffsetX(frame);
      int frameOy = spr.getOffsetY(frame);
      int frameW = spr.getFrameWidth(frame);
      int frameH = spr.getFrameHeight(frame);
      int frameRight = frameOx + frameW;
      int frameBottom = frameOy + frameH;
      int absCos = cos < 0?-cos:cos;
      int absSin = sin < 0?-sin:sin;
      // Box size from the frame size and the absolute sine and cosine, plus one pixel for
      // rounding. With cos 0 and sin 256 at shift 8, the inverse map below is the identity and a
      // 10 by 4 frame gives an 11 by 5 box.
      int outW = (frameW * absSin + frameH * absCos >> shift) + 1;
      int outH = (frameW * absCos + frameH * absSin >> shift) + 1;
      // boxTop and boxLeft are the smallest coordinates among the four frame corners under the
      // forward map, the counterpart of the per-pixel inverse map below.
      int boxTop = roundShift(min4(frameOx * -cos + frameOy * sin, frameRight * -cos + frameOy * sin, frameOx * -cos + frameBottom * sin, frameRight * -cos + frameBottom * sin), shift);
      int boxLeft = roundShift(min4(frameOx * sin + frameOy * cos, frameRight * sin + frameOy * cos, frameOx * sin + frameBottom * cos, frameRight * sin + frameBottom * cos), shift);
      int drawX = screenX + boxLeft;
      int drawY = screenY + boxTop;
      if(clipping) {
         // A box entirely outside the 240 by 320 area draws nothing.
         if(drawX >= 240 || drawX + outW <= 0 || drawY >= 320 || drawY + outH <= 0) {
            return false;
         }

         // When the box is cut on the left or top, boxLeft or boxTop moves by the same amount so
         // that source sampling stays aligned.
         if(drawX < 0) {
            boxLeft -= drawX;
            outW += drawX;
            drawX = 0;
         }

         if(drawX + outW > 240) {
            outW = 240 - drawX;
         }

         if(drawY < 0) {
            boxTop -= drawY;
            outH += drawY;
            drawY = 0;
         }

         if(drawY + outH > 320) {
            outH = 320 - drawY;
         }
      }

      if(SpriteFont.pixelBuffer == null || SpriteFont.pixelBuffer.length < outW * outH) {
         // Grown with half again as much room, so slightly larger boxes later reuse the same
         // array.
         SpriteFont.pixelBuffer = new int[outW * outH * 3 / 2];
      }

      int dstIdx = 0;

      // Each output pixel is mapped back into the frame with the rounded inverse map and shifted
      // by the frame offset. Samples falling outside the frame write 0.
      for(int row = 0; row < outH; ++row) {
         for(int col = 0; col < outW; ++col) {
            int srcX = col + boxLeft;
            int srcY = row + boxTop;
            int tx = roundShift(srcX * sin - srcY * cos, shift);
            int ty = roundShift(srcX * cos + srcY * sin, shift);
            tx -= frameOx;
            ty -= frameOy;
            if(tx >= 0 && tx < frameW && ty >= 0 && ty < frameH) {
               SpriteFont.pixelBuffer[dstIdx] = pix[ty * frameW + tx];
            } else {
               SpriteFont.pixelBuffer[dstIdx] = 0;
            }

            ++dstIdx;
         }
      }

      // Stored relative to the requested point, so drawBuffer adds them to whatever screen
      // position it is given.
      offsetX = drawX - screenX;
      offsetY = drawY - screenY;
      clipWidth = outW;
      clipHeight = outH;
      return true;
   }

   // Arithmetic shift right, rounding to nearest and symmetric around zero.
   private static int roundShift(int v, int shift) {
      // shift must be at least 1, because 1 << (shift - 1) is the half unit. roundShift(-384, 8)
      // gives -2.
      return v >= 0?v + (1 << shift - 1) >> shift:-(-v + (1 << shift - 1) >> shift);
   }

   public static void drawImage(Image img, int transform, int x, int y, int anchor) {
      GameCanvas.drawImageRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, anchor, true);
   }

   public static int indexOfShort(short[] arr, int target) {
      int len = arr.length;

      for(int i = 0; i < len; ++i) {
         if(arr[i] == target) {
            return i;
         }
      }

      // -1 when absent. Elements are compared as sign-extended shorts, so a target of 65535 never
      // matches.
      return -1;
   }

   public static void removeAt(int index, int length, Object arr) {
      // Shifts the elements after index left by one within the first length slots; the last of
      // those slots keeps its old value.
      System.arraycopy(arr, index + 1, arr, index, length - index - 1);
   }

   public static short[] copyShorts(short[] src) {
      return resizeShorts(src, src.length);
   }

   public static short[] resizeShorts(short[] src, int newLen) {
      short[] dst = new short[newLen];
      // Truncates or zero-pads, copying the shorter of newLen and src.length.
      System.arraycopy(src, 0, dst, 0, Math.min(newLen, src.length));
      return dst;
   }

   public static void copyShortArray(short[] src, short[] dst) {
      // dst must be at least as long as src.
      System.arraycopy(src, 0, dst, 0, src.length);
   }

   public static int lerp(long elapsed, long total, int from, int to) {
      // The product is computed in long. Elapsed 250 of 1000 from 0 to 100 gives 25, and a total
      // of 0 throws ArithmeticException.
      return (int)(from + (to - from) * elapsed / total);
   }
}

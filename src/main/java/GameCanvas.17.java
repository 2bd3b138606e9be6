/*
 * Draws onto a screen turned a quarter turn: image regions, triangles and RGB buffers are given in
 * logical coordinates, and each (x, y) is mapped to the device point (SpriteFont.canvasWidth - y,
 * x). RGB drawing runs from drawRgb through drawRgbFlipped and drawRgbTransformed, which fix the
 * transform and position, into drawRgbClipped. The same class decodes packed little-endian data:
 * readObject builds nested primitive arrays, and string tables are read, turned into String arrays
 * and looked up by 10-bit packed ids. It also keeps settings in one-record RMS stores, caches a
 * solid tint tile, and blends pixels by additive and multiply rules. All of this state is static.
 */
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class GameCanvas extends Canvas implements GameListener, Runnable {
   /**
    * The target that drawImageRegion draws on and that getDisplayColor asks, so it must be set
    * before either is called.
    */
   public static Graphics graphics = null;
   private static Graphics backGraphics = null;
   /**
    * Used, swapped, as the clip bounds when drawing to backGraphics: screenHeight bounds device x
    * and screenWidth bounds device y.
    */
   private static int screenWidth = 400;
   private static int screenHeight = 240;
   private static GameCanvas instance;
   private static Image tintImage;
   /**
    * The colour tintImage was last filled with; setTint rebuilds the tile only when this changes.
    */
   private static int tintKey;
   private static int[] tintBuffer;
   private static short[] cellWidths;
   private static int[] tableSizes;
   private static int[] intValues;
   private static int scratch0;
   private static int scratch1;
   private static int scratch2;
   private static int scratch3;
   private static short[] shortValues;
   private static int[][] intGrid;
   public static int[] sharedInts;
   private static byte[][] byteBlocks;
   private static StringBuffer textBuffer;
   private static long[] longValues;
   private static Object[] objects;
   private static short[][][] shortBlocks;

   /**
    * Draws a region of an image with logical anchor and transform values turned to match the
    * rotated device. The last argument is not read.
    */
   private static final void drawImageRegion(Image image, int srcX, int srcY, int width, int height, int transform, int x, int y, int flags, boolean ignored) {
      // map the anchor flags onto the rotated screen
      int anchor = 0;
      // Logical LEFT (4) becomes TOP (16), RIGHT (8) becomes BOTTOM (32), TOP (16) becomes RIGHT
      // (8), BOTTOM (32) becomes LEFT (4), and the two centre flags swap.
      if ((flags & 4) != 0) {
         anchor = 16;
      }

      if ((flags & 8) != 0) {
         anchor |= 32;
      }

      if ((flags & 16) != 0) {
         anchor |= 8;
      }

      if ((flags & 32) != 0) {
         anchor |= 4;
      }

      if ((flags & 1) != 0) {
         anchor |= 2;
      }

      if ((flags & 2) != 0) {
         anchor |= 1;
      }

      // map the transform onto its rotated counterpart
      if (transform == 0) {
         // Each Sprite transform moves one quarter turn on: NONE becomes ROT90, ROT90 becomes
         // ROT180, ROT180 becomes ROT270, ROT270 becomes NONE, and MIRROR becomes MIRROR_ROT90.
         // Other values pass through unchanged.
         transform = 5;
      } else if (transform == 5) {
         transform = 3;
      } else if (transform == 3) {
         transform = 6;
      } else if (transform == 6) {
         transform = 0;
      } else if (transform == 2) {
         transform = 7;
      }

      // With canvasWidth 240, logical (10, 30) lands at device (210, 10).
      int drawX = SpriteFont.canvasWidth - y;
      int drawY = x;
      if (srcX < 0) {
         width += srcX;
         srcX = 0;
      }
      // The source rectangle is cut to the image. For a 50-pixel-wide image, srcX 40 with width 20
      // gives width 10, and srcX -5 with width 20 gives srcX 0 and width 15. If nothing is left,
      // nothing is drawn.
      if (srcX + width >= image.getWidth()) {
         width += image.getWidth() - (srcX + width);
      }
      if (srcY < 0) {
         height += srcY;
         srcY = 0;
      }
      if (srcY + height >= image.getHeight()) {
         height += image.getHeight() - (srcY + height);
      }
      if (height > 0 && width > 0) {
         // Any exception from drawRegion is swallowed, so a bad region draws nothing and does not
         // throw.
         try {
            graphics.drawRegion(image, srcX, srcY, width, height, transform, drawX, drawY, anchor);
         } catch (Exception e) {
         }

      }
   }

   /**
    * Maps each vertex the same way as drawImageRegion, so a triangle can be given in logical
    * coordinates.
    */
   static final void fillTriangle(Graphics g, int x1, int y1, int x2, int y2, int x3, int y3) {
      g.fillTriangle(SpriteFont.canvasWidth - y1, x1, SpriteFont.canvasWidth - y2, x2, SpriteFont.canvasWidth - y3, x3);
   }

   static final Image createRgbImage(int[] rgb, int width, int height, boolean processAlpha) {
      return Image.createRGBImage(rgb, width, height, processAlpha);
   }

   /**
    * Ends in drawRgbTransformed with rotate set and a zero transform, so only the quarter turn is
    * applied.
    */
   static final void drawRgb(Graphics g, int[] rgb, int offset, int scanLength, int x, int y, int width, int height, boolean processAlpha) {
      drawRgbFlipped(g, rgb, 0, scanLength, x, y, width, height, true, true, 0);
   }

   static final void drawRgbFlipped(Graphics g, int[] rgb, int offset, int scanLength, int x, int y, int width, int height, boolean processAlpha, boolean flag, int transform) {
      drawRgbTransformed(g, rgb, offset, scanLength, x, y, width, height, processAlpha, flag, transform, -1, true);
   }

   /**
    * Adjusts the transform and position for the rotated screen, transforms the pixels through
    * SpriteFont.transform when the transform is not zero, and hands the result to drawRgbClipped.
    */
   static final void drawRgbTransformed(Graphics g, int[] rgb, int offset, int scanLength, int x, int y, int width, int height, boolean processAlpha, boolean flag, int transform, int reserved, boolean rotate) {
      if (rotate) {
         // turn the image a quarter to fit the rotated screen
         int rotatedHeight = height;
         // Bit 4 of the transform swaps the axes. If it is already set, the turn clears it and
         // flips bits 2 and 1. Otherwise it is simply set. Either way, the buffer gains a quarter
         // turn.
         if ((transform & 4) != 0) {
            rotatedHeight = width;
            int cleared = transform & ~4;
            int flipped;
            if ((cleared & 2) != 0) {
               flipped = cleared & ~2;
            } else {
               flipped = cleared | 2;
            }

            if ((flipped & 1) != 0) {
               transform = flipped & ~1;
            } else {
               transform = flipped | 1;
            }
         } else {
            transform |= 4;
         }

         int oldX = x;
         // The device x is measured from the right edge, less the drawn height. For canvasWidth
         // 240, y 20 and height 30, x becomes 190, and the old x becomes y.
         x = SpriteFont.canvasWidth - y - rotatedHeight;
         y = oldX;
      }

      if (transform != 0) {
         int savedWidth = 0;
         // When the axes swap, width and height trade places before the pixels are transformed,
         // and scanLength follows the new width. Afterwards height is set to the old width.
         if ((transform & 4) != 0) {
            savedWidth = width;
            width = height;
            height = scanLength;
            scanLength = width;
         }

         rgb = SpriteFont.transform(rgb, width, height, transform);
         if ((transform & 4) != 0) {
            height = savedWidth;
         }
      }

      // backGraphics is clipped against the fixed screen size. Any other target is clipped against
      // the right and bottom edges of its current clip.
      if (g == backGraphics) {
         drawRgbClipped(g, screenHeight, screenWidth, rgb, scanLength, offset % scanLength, offset / scanLength, x, y, width, height, processAlpha);
         return;
      }
      drawRgbClipped(g, g.getClipX() + g.getClipWidth(), g.getClipY() + g.getClipHeight(), rgb, scanLength, offset % scanLength, offset / scanLength, x, y, width, height, processAlpha);
   }

   /**
    * Draws a buffer at an absolute position. When drawing to backGraphics, it first trims the
    * rectangle to 0..maxX and 0..maxY and moves the start offset to match.
    */
   private static void drawRgbClipped(Graphics g, int maxX, int maxY, int[] rgb, int scanLength, int offsetX, int offsetY, int x, int y, int width, int height, boolean processAlpha) {
      int translateX = g.getTranslateX();
      int translateY = g.getTranslateY();
      // The translation is removed so that drawX and drawY are absolute. It is put back at the
      // end, so the caller's translation is left as it was.
      g.translate(-translateX, -translateY);
      int drawX = x + translateX;
      int drawY = y + translateY;
      int offset = offsetX + offsetY * scanLength;
      if (g == backGraphics) {
         // A rectangle wholly outside the bounds returns before drawRGB is called.
         if (drawX >= maxX || drawX + width <= 0 || drawY >= maxY || drawY + height <= 0) {
            return;
         }

         // With drawX -5 and width 20, the offset skips 5 pixels, width becomes 15 and drawX
         // becomes 0. A negative drawY skips whole rows of scanLength.
         if (drawX <= 0) {
            offset -= drawX;
            width += drawX;
            drawX = 0;
         }

         if (drawX + width >= maxX) {
            width = maxX - drawX;
         }

         if (drawY + height >= maxY) {
            height = maxY - drawY;
         }

         if (drawY <= 0) {
            offset -= drawY * scanLength;
            height += drawY;
            drawY = 0;
         }
      }

      g.drawRGB(rgb, offset, scanLength, drawX, drawY, width, height, processAlpha);
      g.translate(translateX, translateY);
   }

   /**
    * Reads from the static graphics, which must not be null.
    */
   static final int getDisplayColor(int color) {
      return graphics.getDisplayColor(color);
   }

   public static final Image createImage(int width, int height) {
      return Image.createImage(width, height);
   }

   public static final Graphics getGraphics(Image image) {
      return image.getGraphics();
   }

   public static final void getRgb(Image image, int[] rgb, int offset, int scanLength, int x, int y, int width, int height) {
      image.getRGB(rgb, offset, scanLength, x, y, width, height);
   }

   /**
    * Little-endian: the bytes 0x34 and 0x12 give 0x1234.
    */
   static short readShort(byte[] data, int index) {
      return (short)(data[index++] & 255 | (data[index] & 255) << 8);
   }

   /**
    * Decodes one array from a stream. A header byte gives the element size in bits 4 and up, a
    * wide count flag in bit 3 and the kind in bits 0 to 2. Kinds 0 to 2 are byte, short and int
    * arrays. Higher kinds hold nested arrays, which are decoded by recursion.
    */
   private static Object readObject(InputStream in) {
      Object result = null;

      try {
         // header: element size in the high bits, wide count flag in bit 3, kind in the low bits
         int header = readUnsignedByte(in);
         // For example, header 0x1A gives element size 1, a 16-bit count and kind 2. That is an
         // int array filled from 16-bit values.
         int elementSize = header >> 4;
         int kind = header & 7;
         int count;
         if ((header & 8) != 0) {
            count = readUnsignedShort(in);
         } else {
            count = readUnsignedByte(in);
         }

         switch(kind) {
         case 0:
            byte[] bytes = new byte[count];

            for(int i = 0; i < count; ++i) {
               bytes[i] = (byte)readUnsignedByte(in);
            }

            result = bytes;
            break;
         case 1:
            short[] shorts = new short[count];
            // With element size 0, each value is one byte, sign-extended through the byte cast, so
            // 0xFF is read as -1.
            if (elementSize == 0) {
               for(int i = 0; i < count; ++i) {
                  shorts[i] = (byte)readUnsignedByte(in);
               }
            } else {
               for(int i = 0; i < count; ++i) {
                  shorts[i] = (short)readUnsignedShort(in);
               }
            }

            result = shorts;
            break;
         case 2:
            int[] ints = new int[count];
            if (elementSize == 0) {
               for(int i = 0; i < count; ++i) {
                  ints[i] = (byte)readUnsignedByte(in);
               }
            } else if (elementSize == 1) {
               for(int i = 0; i < count; ++i) {
                  ints[i] = (short)readUnsignedShort(in);
               }
            } else {
               for(int i = 0; i < count; ++i) {
                  ints[i] = readInt(in);
               }
            }

            result = ints;
            break;
         default:
            Object[] array;
            // kind & 3 picks the element type: 0 is byte, 1 is short, and 2 or 3 is int. Element
            // size 2 makes an array of one-dimensional arrays; any other size makes an array of
            // two-dimensional arrays.
            switch(kind & 3) {
            case 0:
               if (elementSize == 2) {
                  array = new byte[count][];
               } else {
                  array = new byte[count][][];
               }
               break;
            case 1:
               if (elementSize == 2) {
                  array = new short[count][];
               } else {
                  array = new short[count][][];
               }
               break;
            default:
               if (elementSize == 2) {
                  array = new int[count][];
               } else {
                  array = new int[count][][];
               }
            }

            for(int i = 0; i < count; ++i) {
               array[i] = readObject(in);
            }

            result = array;
         }
      } catch (Exception e) {
      }

      // Null when an exception is thrown before the result is assigned. A failure inside a nested
      // read leaves null in that slot.
      return result;
   }

   /**
    * Counts bytes consumed by the read helpers. readUnsignedByte adds only for bytes actually
    * read; readFully adds the full requested length.
    */
   private static int bytesRead;

   private static int readUnsignedByte(InputStream in) throws IOException {
      int value;
      // At end of stream, read returns -1, which is passed back uncounted. Callers mask it with &
      // 255 or cast it.
      if ((value = in.read()) >= 0) {
         ++bytesRead;
      }

      return value;
   }

   private static int readUnsignedShort(InputStream in) throws IOException {
      return readUnsignedByte(in) & 255 | (readUnsignedByte(in) & 255) << 8;
   }

   private static int readInt(InputStream in) throws IOException {
      return readUnsignedByte(in) & 255 | (readUnsignedByte(in) & 255) << 8 | (readUnsignedByte(in) & 255) << 16 | (readUnsignedByte(in) & 255) << 24;
   }

   /**
    * Fills buffer from position 0, so the offset argument is not used. It always returns length,
    * and any exception just ends the loop.
    */
   private static int readFully(InputStream in, byte[] buffer, int offset, int length) {
      int position = 0;
      int remaining = length;

      try {
         while(remaining > 0) {
            int read = in.read(buffer, position, remaining);
            remaining -= read;
            position += read;
         }
      } catch (Exception e) {
      }

      bytesRead += length;
      return length;
   }

   /**
    * Maps a caller's table id (0 to 31) to the slot number stored in the table data, or to -1 when
    * nothing is loaded.
    */
   private static int[] tableIndex;
   private static byte[][] tableBytes;
   private static int[][] tableOffsets;
   private static String[][] stringTables;
   private static String encoding;

   /**
    * Frees whatever this id held before, allocates the 32 slots on first use, and reads the table
    * from the bytes that loadResourceBytes returns for tableId. It then turns the table into
    * Strings before releaseResources is called.
    */
   private static void loadStrings(String name, int tableId) {
      releaseTable(tableId);
      if (tableIndex == null) {
         tableIndex = new int[32];

         for(int i = 0; i < 32; ++i) {
            tableIndex[i] = -1;
         }

         tableBytes = new byte[32][];
         tableOffsets = new int[32][];
         tableSizes = new int[32];
         stringTables = new String[32][];
      }

      selectResource(name);
      int table = readStringTable(new ByteArrayInputStream(loadResourceBytes(tableId)));
      // The slot comes from the data's first byte, not from tableId, so two ids can share a slot.
      tableIndex[tableId] = table;
      finishTable(tableIndex[tableId]);
      releaseResources();
   }

   /**
    * Reads a slot byte, an entry count, end offsets for each entry and then the packed text. It
    * returns the slot, or 0 if the slot byte cannot be read.
    */
   private static int readStringTable(InputStream in) {
      int table = 0;

      try {
         table = readUnsignedByte(in);
         tableSizes[table] = readInt(in);
         // The count is capped at 1024 because a string id keeps only 10 bits for the entry.
         if (tableSizes[table] > 1024) {
            tableSizes[table] = 1024;
         }

         // Slot 0 of the offsets stays 0, so entry i covers offsets[i] up to offsets[i + 1].
         tableOffsets[table] = new int[tableSizes[table] + 1];

         for(int i = 1; i < tableSizes[table] + 1; ++i) {
            tableOffsets[table][i] = readInt(in);
         }

         // With count 2 and end offsets 3 and 7, entry 0 is bytes 0 to 2, entry 1 is bytes 3 to 6,
         // and 7 bytes are read.
         tableBytes[table] = new byte[tableOffsets[table][tableSizes[table]]];
         readFully(in, tableBytes[table], 0, tableBytes[table].length);
      } catch (Exception e) {
      }

      return table;
   }

   // the id holds the table in the bits above 10 and the entry in the low 10 bits
   private static String getString2(int id) {
      // Id 2053 is 2 * 1024 + 5, which is table 2, entry 5.
      int table = id >> 10;
      int entry = id & 1023;
      if (stringTables != null && stringTables[table] != null) {
         return stringTables[table][entry];
      } else {
         try {
            int length;
            // An empty entry gives null rather than an empty String. A decoding failure also gives
            // null.
            if ((length = tableOffsets[table][entry + 1] - tableOffsets[table][entry]) == 0) {
               return null;
            } else {
               return new String(tableBytes[table], tableOffsets[table][entry], length, encoding);
            }
         } catch (Exception e) {
            return null;
         }
      }
   }

   /**
    * Decodes every entry once, keeps the Strings, then drops the raw bytes and offsets and asks
    * for garbage collection. A table with no entries is left as it is.
    */
   private static void finishTable(int table) {
      if (tableSizes[table] != 0) {
         String[] strings = new String[tableSizes[table]];

         for(int i = 0; i < tableSizes[table]; ++i) {
            // stringTables[table] is still null during this loop, so getString2 decodes from the
            // bytes. The array must be stored only after the loop.
            strings[i] = getString2(i + (table << 10));
         }

         stringTables[table] = strings;
         tableOffsets[table] = null;
         tableBytes[table] = null;
         System.gc();
      }
   }

   /**
    * Does nothing if no table was ever loaded or the id holds none. Otherwise it empties the slot
    * and marks the id as free.
    */
   private static void releaseTable(int tableId) {
      if (tableIndex != null) {
         int table;
         if ((table = tableIndex[tableId]) == -1) {
            return;
         }

         if (stringTables[table] != null) {
            for(int i = 0; i < tableSizes[table]; ++i) {
               stringTables[table][i] = null;
            }

            stringTables[table] = null;
         }

         tableOffsets[table] = null;
         tableBytes[table] = null;
         tableSizes[table] = 0;
         tableIndex[tableId] = -1;
      }

   }

   /**
    * Adds thousands separators to values of 1000 or more; smaller and negative values are returned
    * as they are. The separator is chosen by locale, which is fixed at 0 here, so the separator is
    * a comma.
    */
   static String formatNumber(int value, int mode) {
      String space = " ";
      int locale = 0;
      if (value < 1000) {
         return "" + value;
      }

      String separator = "";
      switch(locale) {
      case 0:
      case 7:
      case 8:
      case 9:
         separator = ",";
         break;
      case 1:
      case 3:
      case 5:
         separator = ".";
         break;
      case 2:
      case 4:
      case 6:
      case 10:
         if (value >= 10000) {
            separator = space;
         }
         break;
      case 11:
      case 14:
         if (value >= 10000) {
            separator = ".";
         }
         break;
      case 12:
      case 13:
         separator = space;
         break;
      default:
         return "" + value;
      }

      String text = "";
      // For 1234567: group 567 and rest 1234 give "567", then ",567", then "234,567". After that
      // group is 1 and rest is 0, which gives "1,234,567".
      int group = value % 1000 < 0 ? -(value % 1000) : value % 1000;
      int rest = value / 1000;

      while(group != 0 || rest != 0) {
         if (group < 10) {
            text = "00" + (group < 0 ? -group : group) + text;
         } else if (group < 100) {
            text = "0" + (group < 0 ? -group : group) + text;
         } else {
            text = "" + (group < 0 ? -group : group) + text;
         }

         group = rest % 1000;
         rest /= 1000;
         // A group that is not the last one gets leading zeros above, so 1000 becomes "1,000". The
         // top group is prefixed without padding and then set to 0, which ends the loop.
         if (rest != 0) {
            text = separator + text;
         } else if (group != 0) {
            text = group + separator + text;
            group = 0;
         }
      }

      return text;
   }

   /**
    * Ids of 32 or more are never loaded and return false rather than indexing past the array.
    */
   private static boolean isTableLoaded(int tableId) {
      if (tableIndex == null) {
         return false;
      } else if (tableId >= 32) {
         return false;
      } else {
         return tableIndex[tableId] >= 0;
      }
   }

   /**
    * Open only inside loadRecord or saveRecord, and closed and set to null before either returns.
    */
   private static RecordStore recordStore;

   private static void closeStore() {
      if (recordStore == null) {
         return;
      } else {
         try {
            recordStore.closeRecordStore();
         } catch (RecordStoreException e) {
         }

         recordStore = null;
      }
   }

   private static void openStore(String name) throws RecordStoreException {
      recordStore = RecordStore.openRecordStore(name, true);
   }

   /**
    * Opens or creates the named store and returns record 1. It gives null when the store is empty
    * or a store error occurs.
    */
   private static byte[] loadRecord(String name) {
      byte[] data = null;

      try {
         openStore(name);
         if (recordStore.getNumRecords() > 0) {
            data = recordStore.getRecord(1);
         }
      } catch (RecordStoreException e) {
         data = null;
      }

      closeStore();
      return data;
   }

   /**
    * Overwrites record 1 if the store has any record and adds the data otherwise. Store errors are
    * ignored, and the store is always closed.
    */
   private static void saveRecord(String name, byte[] data) {
      int length = data.length;

      try {
         openStore(name);
         if (recordStore.getNumRecords() > 0) {
            recordStore.setRecord(1, data, 0, length);
         } else {
            recordStore.addRecord(data, 0, length);
         }
      } catch (RecordStoreException e) {
      }

      closeStore();
   }

   /**
    * Keeps a 100x100 image of one colour for fillTiled. It is rebuilt only when the colour changes
    * or no image exists yet, so the first call with colour 0 still builds it.
    */
   public static void setTint(int color) {
      if (color != tintKey || tintImage == null) {
         tintKey = color;
         // If SpriteFont.pixelBuffer is used, it must hold at least 10000 ints.
         if ((tintBuffer = SpriteFont.pixelBuffer) == null) {
            tintBuffer = new int[10000];
         }

         // fill a 100x100 tile with the colour
         int i = 10000;
         while(i > 0) {
            --i;
            tintBuffer[i] = color;
         }

         tintImage = createRgbImage(tintBuffer, 100, 100, true);
      }
   }

   /**
    * Fills a logical rectangle by cutting it to the current clip and tiling tintImage across it.
    * setTint must have been called first. The clip is set to the cut area and restored afterwards.
    */
   public static void fillTiled(Graphics g, int x, int y, int width, int height) {
      // x runs along the device's y axis on the rotated screen
      int clipY = g.getClipY();
      int left = clipLeft(g);
      int clipHeight = g.getClipHeight();
      int clipWidth = g.getClipWidth();
      int startX = x > clipY ? x : clipY;
      int startY = y > left ? y : left;
      // The cut span is the nearer far edge minus the start. If either span is zero or less,
      // nothing is drawn and the clip is left untouched.
      int spanX = (x + width < clipY + clipHeight ? x + width : clipY + clipHeight) - startX;
      int spanY = (y + height < left + clipWidth ? y + height : left + clipWidth) - startY;
      if (spanX > 0 && spanY > 0) {
         setClipRegion(g, startX, startY, spanX, spanY);
         // The tiles are placed in device coordinates: the logical y span is measured back from
         // canvasWidth, and the logical x becomes device y.
         int tileStartX = SpriteFont.canvasWidth - startY - spanY;
         int tileStartY = startX;
         int tileEndX = spanY + tileStartX;
         int tileEndY = spanX + tileStartY;

         // Tiles step by 100, the tile size. Anchor 20 is TOP | LEFT, and the clip trims the last
         // tile, so a 250-pixel span draws three tiles.
         for(int tileX = tileStartX; tileX < tileEndX; tileX += 100) {
            for(int tileY = tileStartY; tileY < tileEndY; tileY += 100) {
               drawImageMirrored(g, tintImage, tileX, tileY, 20, false);
            }
         }

         setClipRegion(g, clipY, left, clipHeight, clipWidth);
      }
   }

   /**
    * Splits the ARGB value, so 0x80FF0000 gives alpha 128 and colour 0xFF0000. It passes the four
    * edges, corner to corner, to drawArcMirrored. The top edge starts at x + 1.
    */
   static void drawFrame(Graphics g, int x, int y, int width, int height, int argb) {
      int alpha = argb >>> 24;
      int color = argb & 16777215;
      drawArcMirrored(g, x + 1, y, x + width, y, color, alpha, alpha);
      drawArcMirrored(g, x, y, x, y + height, color, alpha, alpha);
      drawArcMirrored(g, x + width, y + height, x + width, y, color, alpha, alpha);
      drawArcMirrored(g, x + width + 1, y + height, x, y + height, color, alpha, alpha);
   }

   /**
    * Adds src pixels onto dst channel by channel, capping each channel at its maximum, and stamps
    * the given alpha on each result. dst is written in order from index 0, while src is read from
    * rows srcStride apart, moving columnStep per pixel.
    */
   private static final void blendAdd(int[] src, int srcRow, int srcOffset, int srcStride, int[] dst, int rowStart, int rowStep, int rowEnd, int columns, int columnStep, int alpha) {
      int dstIndex = 0;
      int alphaBits = (alpha & 255) << 24;

      // Rows stop only on exact equality, so rowStep must reach rowEnd exactly.
      for(int row = rowStart; row != rowEnd; row += rowStep) {
         int srcIndex = srcRow + srcOffset;

         // Runs columns + 1 times per row, so columns is the last column index, not a count.
         for(int column = columns; column >= 0; --column) {
            int srcPixel = src[srcIndex];
            int dstPixel = dst[dstIndex];
            // The channels are added while still in place and capped against their mask. Red 0xC0
            // plus 0x60 gives 0x120, which is capped to 0xFF.
            int red = (srcPixel & 16711680) + (dstPixel & 16711680);
            if (red > 16711680) {
               red = 16711680;
            }

            int green = (srcPixel & 65280) + (dstPixel & 65280);
            if (green > 65280) {
               green = 65280;
            }

            int blue = (srcPixel & 255) + (dstPixel & 255);
            if (blue > 255) {
               blue = 255;
            }

            dst[dstIndex] = alphaBits | red | green | blue;
            srcIndex += columnStep;
            ++dstIndex;
         }

         srcRow += srcStride;
      }

   }

   /**
    * Adds src * dst / 64 to each dst channel, capped at 255, with the same traversal and alpha
    * stamping as blendAdd.
    */
   private static final void blendMultiply(int[] src, int srcRow, int srcOffset, int srcStride, int[] dst, int rowStart, int rowStep, int rowEnd, int columns, int columnStep, int alpha) {
      int dstIndex = 0;
      int alphaBits = (alpha & 255) << 24;

      for(int row = rowStart; row != rowEnd; row += rowStep) {
         int srcIndex = srcRow + srcOffset;

         for(int column = columns; column >= 0; --column) {
            int srcPixel = src[srcIndex];
            int dstPixel = dst[dstIndex];
            int srcRed = srcPixel >> 16 & 255;
            int srcGreen = srcPixel >> 8 & 255;
            int srcBlue = srcPixel & 255;
            int dstRed = dstPixel >> 16 & 255;
            int dstGreen = dstPixel >> 8 & 255;
            int dstBlue = dstPixel & 255;
            int red;
            // With src 64 and dst 100, the result is 100 + 100 = 200. With src 0, dst is left
            // unchanged. With src 128 and dst 100, the result is 300, which is capped to 255.
            if ((red = (srcRed * dstRed >> 6) + dstRed) > 255) {
               red = 255;
            }

            int green;
            if ((green = (srcGreen * dstGreen >> 6) + dstGreen) > 255) {
               green = 255;
            }

            int blue;
            if ((blue = (srcBlue * dstBlue >> 6) + dstBlue) > 255) {
               blue = 255;
            }

            dst[dstIndex] = alphaBits | red << 16 | green << 8 | blue;
            srcIndex += columnStep;
            ++dstIndex;
         }

         srcRow += srcStride;
      }

   }
}

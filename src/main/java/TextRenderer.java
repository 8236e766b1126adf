/*
 * Renders text with bitmap fonts and holds a table of strings read from a resource. Up to five
 * fonts are kept in parallel static arrays indexed by slot. loadFont fills the first free slot and
 * builds 256-entry width and frame-index lookups by character code; setFont picks the current
 * slot, and every measure and draw method reads it. drawText splits a string at '~' or '^', aligns
 * each line within the stored clip rectangle and hands the visible runs to drawChars through the
 * shared letters buffer. wrapText prepares strings for drawText by turning chosen spaces into '^'.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

public final class TextRenderer {

   private static String[] labels = new String[0];
   /**
    * Index of the current slot; stays 0 until setFont matches a name, so slot 0 is used by
    * default.
    */
   private static int font = 0;
   private static final int MAX_FONTS = 5;
   private static String[] fontNames = new String[MAX_FONTS];
   private static ImageSet[] fontData = new ImageSet[MAX_FONTS];
   private static char[][] fontChars = new char[MAX_FONTS][];
   private static byte[][] charWidths = new byte[MAX_FONTS][];
   private static short[][] charIndices = new short[MAX_FONTS][];
   private static int[] charSpacing = new int[MAX_FONTS];
   private static int[] lineSpacing = new int[MAX_FONTS];
   private static int[] fontColor = new int[MAX_FONTS];
   /**
    * False until setClip first runs; drawText then falls back to the whole screen.
    */
   private static boolean ready = false;
   private static int clipLeft, clipTop, clipRight, clipBottom;
   private static int textLength;
   private static char[] letters;
   private static int lineHeight;

   public static final String getString (int index) {
      return labels[index];
   }

   public static final void loadStrings (String file) throws Exception {
      DataInputStream in = Util.openResource(file);
      // The count is read as a signed 16-bit value, followed by that many readUTF strings in
      // order.
      int i = in.readShort();
      labels = new String[i];
      i = labels.length;
      int c = 0;
      while (--i >= 0) {
         labels[c++] = in.readUTF();
      }
      in.close();
   }

   public static final void loadFont (String filename) throws Exception {
      int i = -1;
      // When no slot is free, i stays -1 and the array writes below throw.
      for (int j = 0; j < MAX_FONTS; ++j) {
         if (TextRenderer.fontNames[j] == null) {
            i = j;
            break;
         }
      }
      DataInputStream in = Util.openResource(filename + ".fnt");
      // Expected order: glyph count, character spacing byte, line spacing byte, the characters,
      // then the image set.
      TextRenderer.fontChars[i] = new char[in.readShort()];
      TextRenderer.charSpacing[i] = in.readByte();
      TextRenderer.lineSpacing[i] = in.readByte();
      for (int j = 0; j < TextRenderer.fontChars[i].length; ++j)
         TextRenderer.fontChars[i][j] = in.readChar();

      TextRenderer.fontData[i] = new ImageSet(in);
      in.close();
      // Both lookups are indexed by character code, so a font holds only codes below 256; codes
      // absent from the font keep width 0 and index -1.
      TextRenderer.charWidths[i] = new byte[256];
      TextRenderer.charIndices[i] = new short[256];
      for (int j = 0; j < 256; ++j)
         TextRenderer.charIndices[i][j] = -1;

      int j = TextRenderer.fontChars[i].length;
      while (--j >= 0) {
         // Frame j of the image set is the glyph for fontChars[j].
         TextRenderer.charWidths[i][TextRenderer.fontChars[i][j]] = (byte) TextRenderer.fontData[i].getFrameWidth(j);
         TextRenderer.charIndices[i][TextRenderer.fontChars[i][j]] = (short) j;
      }
      // Negative color: no background fill behind glyphs
      TextRenderer.fontColor[i] = -1;
      // The name is stored last, so a load that throws part-way leaves the slot free and
      // unselectable.
      TextRenderer.fontNames[i] = filename;
   }

   /**
    * An unknown name leaves the current font unchanged; with duplicate names, the lowest slot
    * wins.
    */
   public static final void setFont (String filename) {
      for (int i = 0; i < MAX_FONTS; ++i) {
         if (TextRenderer.fontNames[i] != null && TextRenderer.fontNames[i].equals(filename)) {
            TextRenderer.font = i;
            break;
         }
      }
   }

   public static final void setClip (int left, int top, int width, int height) {
      TextRenderer.clipLeft = left;
      TextRenderer.clipTop = top;
      // Right and bottom are stored as exclusive edges.
      TextRenderer.clipRight = left + width;
      TextRenderer.clipBottom = top + height;
      TextRenderer.ready = true;
   }

   public static final void resetClip () {
      setClip(0, 0, GameView.width, GameView.height);
   }

   // '~' and '^' act as line breaks
   public static final void drawText (Graphics g, int x, int y, int align, String str) {
      if(str == null || str.length() == 0)
         return;
      if (TextRenderer.fontNames[TextRenderer.font] == null)
         return;
      if (!TextRenderer.ready)
         resetClip();
      TextRenderer.letters = str.toCharArray();
      TextRenderer.textLength = TextRenderer.letters.length;
      TextRenderer.lineHeight = getLineHeight();
      int topY = y;
      int lineSpacing = TextRenderer.lineSpacing[TextRenderer.font];
      // Counts separators plus one for the final character, so "AB~CD" has 2 lines; with line
      // height 10 and spacing 2, VCENTER moves topY up 12 and BOTTOM moves it up 24.
      if ((align & Graphics.VCENTER) == Graphics.VCENTER || (align & Graphics.BOTTOM) == Graphics.BOTTOM) {
         int max = 0;
         for (int i = 0; i < TextRenderer.textLength; ++i) {
            if (TextRenderer.letters[i] == '~' || TextRenderer.letters[i] == '^') {
               ++max;
            } else if (i == TextRenderer.textLength - 1) {
               ++max;
            }
         }
         if ((align & Graphics.VCENTER) == Graphics.VCENTER) {
            topY -= max * (TextRenderer.lineHeight + lineSpacing) / 2;
         } else {
            topY -= max * (TextRenderer.lineHeight + lineSpacing);
         }
      }
      if (TextRenderer.fontColor[TextRenderer.font] >= 0)
         g.setColor(TextRenderer.fontColor[TextRenderer.font]);
      g.setClip(TextRenderer.clipLeft, TextRenderer.clipTop, TextRenderer.clipRight - TextRenderer.clipLeft, TextRenderer.clipBottom - TextRenderer.clipTop);
      int pos = 0;
      boolean end = false;
      // Line widths are summed only when the alignment needs them.
      boolean checkWidth = (align & Graphics.HCENTER) == Graphics.HCENTER || (align & Graphics.RIGHT) == Graphics.RIGHT;
      int spacing = TextRenderer.charSpacing[TextRenderer.font];
      // Stops once a line would start below the clip, leaving later lines undrawn.
      while (topY <= TextRenderer.clipBottom) {
         int lineLen = 0;
         int lineWidth = 0;
         char c;
         // Scans from pos to the next separator or to the last character; the separator itself is
         // not counted in lineLen.
         do {
            c = TextRenderer.letters[pos + lineLen];
            if (pos + lineLen == TextRenderer.textLength - 1)
               end = true;
            if (c != '~' && c != '^') {
               if (checkWidth)
                  lineWidth += TextRenderer.charWidths[TextRenderer.font][c] + spacing;
               ++lineLen;
            } else
               break;
         } while (!end);
         // Lines wholly above clipTop and empty lines between adjacent separators draw nothing but
         // still advance topY.
         if (lineLen > 0 && topY + TextRenderer.lineHeight >= TextRenderer.clipTop) {
            int left = x;
            // Removes the spacing added after the last glyph; "AB" with widths 5 and 6 and spacing
            // 1 measures 12, so HCENTER at x=50 starts at 44.
            lineWidth -= spacing;
            if ((align & Graphics.HCENTER) == Graphics.HCENTER) {
               left -= lineWidth / 2;
            } else if ((align & Graphics.RIGHT) == Graphics.RIGHT) {
               left -= lineWidth;
            }
            drawChars(g, left, topY, pos, lineLen);
         }
         // Steps past the separator that ended the line.
         pos += lineLen + 1;
         topY += TextRenderer.lineHeight + lineSpacing;
         if (end) break;
      }
      g.setClip(0, 0, GameView.width, GameView.height);
   }

   private static final void drawChars (Graphics g, int x, int y, int pos, int len) {
      ImageSet fd = TextRenderer.fontData[TextRenderer.font];
      int spacing = TextRenderer.charSpacing[TextRenderer.font];
      int fontFill = TextRenderer.fontColor[TextRenderer.font];
      int lineHeight = getLineHeight();
      for (int i = pos; i < pos + len; ++i) {
         char c = TextRenderer.letters[i];
         int charWidth = TextRenderer.charWidths[TextRenderer.font][c];
         // Glyphs left of clipLeft still advance x but are not drawn; the first glyph crossing
         // clipRight ends the run.
         if (x >= TextRenderer.clipLeft) {
            if (x + charWidth > TextRenderer.clipRight)
               break;
            int id = TextRenderer.charIndices[TextRenderer.font][c];
            // Characters missing from the font have index -1 and width 0, so they draw nothing and
            // advance only by the spacing.
            if (id >= 0) {
               // The fill uses whatever color is current on g.
               if (fontFill >= 0) {
                  g.fillRect(x, y, charWidth, lineHeight);
               }
               fd.drawFrame(g, id, x, y, 0, 0);
            }
         }
         x += charWidth + spacing;
      }
   }

   /**
    * Measures the whole string as one line, without treating separators as breaks; an empty string
    * returns minus the spacing.
    */
   public static final int getTextWidth (String str) {
      int width = 0;
      for (int i = str.length(); --i >= 0;)
         width += getCharWidth(str.charAt(i)) + TextRenderer.charSpacing[TextRenderer.font];

      return width - TextRenderer.charSpacing[TextRenderer.font];
   }

   /**
    * Uses the same line count as drawText; an empty string gives 0.
    */
   public static final int getTextHeight (String str) {
      int lines = 0;
      int length = str.length();
      for (int i = 0; i < length; ++i) {
         char c;
         if ((c = str.charAt(i)) == '~' || c == '^') {
            ++lines;
         } else if (i == length - 1) {
            ++lines;
         }
      }
      return lines * (getLineHeight() + TextRenderer.lineSpacing[TextRenderer.font]);
   }

   public static final int getCharWidth (char c) {
      return TextRenderer.charWidths[TextRenderer.font][c];
   }

   public static final int getLineHeight () {
      // The first glyph's frame height serves as the line height for every glyph.
      return TextRenderer.fontData[TextRenderer.font].getFrameHeight(0);
   }

   /**
    * Example with maxWidth 20 and 5 px per character including spacing: in "ab cd", 'd' brings the
    * width to 25, so the space at index 2 becomes '^' and scanning restarts at 'c'.
    */
   public static final String wrapText (String str, int maxWidth) {
      char[] txt = str.toCharArray();
      int lastSpace = -1;
      int lineWidth = 0;
      int spacing = TextRenderer.charSpacing[TextRenderer.font];
      for (int i = 0; i < txt.length; ++i) {
         char c;
         if ((c = txt[i]) == '~' || c == '^') {
            lastSpace = -1;
            lineWidth = 0;
         } else if (c == ' ') {
            lastSpace = i;
         }
         // The running width includes the current character, spaces as well; a line with no space
         // since its start is never broken, however wide it gets.
         if ((lineWidth += TextRenderer.charWidths[TextRenderer.font][c] + spacing) > maxWidth && lastSpace != -1) {
            txt[lastSpace] = '^';
            // Scanning resumes just after the new break, because the loop increments i.
            i = lastSpace;
            lastSpace = -1;
            lineWidth = 0;
         }
      }
      return new String(txt);
   }

}

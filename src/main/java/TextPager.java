/*
 * Lays out and draws a scrollable, optionally selectable list of text entries inside a box. setup
 * measures each entry through setLine, which, when wrapping, inserts hyphen breaks and splits the
 * text into rows recorded as start, length and width arrays; it then narrows the box to the
 * content and fixes how many rows fit. Navigation methods move selectedLine, the top entry
 * lineIndex and rowOffset, consulting skipLines to pass over disabled entries. paint and
 * computeBounds read that same state, and every font switch writes the static Draw and GameMain
 * settings shared with other drawing code. startMarquee and updateScroll slide an overlong
 * selected row sideways.
 */
import javax.microedition.lcdui.Graphics;

public final class TextPager {
   public Font font;
   public Font selectedFont;
   public Font disabledFont;
   public Font shadowFont;
   public boolean selectable = false;
   public boolean wordWrap = true;
   public byte alignment;
   public boolean highlighting = false;
   /**
    * Drawn between the two copies of a marquee row; separatorWidth and marqueeGap position it and
    * the repeated copy, and both start at 0.
    */
   public static final char[] separator;
   public static int separatorWidth;
   public static int marqueeGap;
   public boolean marquee = false;
   /**
    * Pixels the selected row is shifted left while the marquee runs; marqueeRest carries the
    * leftover of elapsed time times 20, kept below 1000.
    */
   public int marqueeOffset;
   public int marqueeRest;
   public int scrollLimit;
   /**
    * Filled by computeBounds as x, y, width and height of the selected entry's visible rows.
    */
   public int[] bounds;
   public int x;
   public int y;
   public int width;
   public int height;
   public int spacing;
   /**
    * selectedLine indexes the chosen entry, lineIndex the entry drawn at the top and rowOffset the
    * first of its rows drawn there, though scrollUp, scrollDown and pageDown treat rowOffset as an
    * offset across all rows.
    */
   public int selectedLine;
   public int rowOffset;
   public int lineIndex;
   /**
    * Total wrapped rows over all entries, kept current by setLine.
    */
   public int lineCount;
   public int visibleLines;
   /**
    * One array per input entry; for each entry lineStarts, lineLengths and lineWidths hold one
    * element per wrapped row, and a row's width is its measured width minus 1.
    */
   public char[][] lines;
   public boolean[] skipLines;
   public int[][] lineStarts;
   public int[][] lineLengths;
   public int[][] lineWidths;
   public TextPager title;

   static {
      separator = new char[]{'-'};
      separatorWidth = 0;
      marqueeGap = 0;
   }

   /**
    * Missing selected or disabled font resources fall back to the normal font; lineSpacing is the
    * pixel gap between rows.
    */
   public TextPager(Resource fontRes, Resource selectedFontRes, Resource disabledFontRes, Resource shadowFontRes, char[][] text, int x, int y, int width, int height, boolean fixedWidth, byte alignment, int lineSpacing, boolean wordWrap) {
      this.bounds = new int[4];
      this.spacing = 1;
      if(selectedFontRes == null) {
         selectedFontRes = fontRes;
      }

      if(disabledFontRes == null) {
         disabledFontRes = fontRes;
      }

      this.spacing = lineSpacing;
      this.setup(fontRes, selectedFontRes, disabledFontRes, shadowFontRes, text, x, y, width, height, fixedWidth, alignment, wordWrap);
   }

   /**
    * Resets selection and scrolling and reallocates every row array, so lineCount rebuilt from 0
    * by setLine matches the new text. Wrapping uses the width passed here; the box is narrowed
    * only afterwards.
    */
   public final void setup(Resource fontRes, Resource selectedFontRes, Resource disabledFontRes, Resource shadowFontRes, char[][] text, int x, int y, int width, int height, boolean fixedWidth, byte alignment, boolean wordWrap) {
      this.marquee = false;
      this.selectedLine = 0;
      this.lineIndex = this.selectedLine;
      this.rowOffset = 0;
      this.lineCount = 0;
      if(fontRes != null) {
         this.font = (Font)fontRes.data;
      }

      if(selectedFontRes != null) {
         this.selectedFont = (Font)selectedFontRes.data;
      }

      if(disabledFontRes != null) {
         this.disabledFont = (Font)disabledFontRes.data;
      }

      if(shadowFontRes != null) {
         this.shadowFont = (Font)shadowFontRes.data;
      }

      this.wordWrap = wordWrap;
      this.alignment = alignment;
      this.x = x;
      this.y = y;
      this.height = height;
      this.width = width;
      this.lines = new char[text.length][];
      this.lineStarts = new int[text.length][];
      this.lineLengths = new int[text.length][];
      this.lineWidths = new int[text.length][];
      this.skipLines = new boolean[text.length];
      int widest = 0;

      for(int index = 0; index < text.length; ++index) {
         int lineWidth = this.setLine(text[index], index);
         if(!fixedWidth && lineWidth > widest) {
            widest = lineWidth;
         }
      }

      // A box without fixedWidth narrows to the widest row when wrapping, or when unwrapped text
      // is narrower than it; unwrapped text wider than the box keeps the given width.
      if(!fixedWidth && (wordWrap || widest < this.width)) {
         this.width = widest;
      }

      // Example: 3 rows, font height 10, spacing 2 gives 3*10 + 2*2 = 34, clamped to the requested
      // height and then snapped below to whole rows.
      this.height = this.lineCount * this.font.height + (this.lineCount - 1) * this.spacing;
      if(this.height > height) {
         this.height = height;
      }

      this.visibleLines = linesPerPage(this.font, this.height, this.spacing);
      this.height = totalHeight(this.font, this.visibleLines, this.spacing);
   }

   /**
    * Can also replace one entry later: previousRows is that entry's old row count, so lineCount
    * changes only by the difference. Returns the entry's widest row.
    */
   public final int setLine(char[] text, int index) {
      this.useNormalColor();
      int previousRows = this.lineStarts[index] == null?0:this.lineStarts[index].length;
      int widest = 0;
      if(!this.wordWrap) {
         this.lines[index] = text;
         this.lineStarts[index] = new int[1];
         this.lineLengths[index] = new int[1];
         this.lineWidths[index] = new int[1];
         this.lineStarts[index][0] = 0;
         this.lineLengths[index][0] = this.lines[index].length;
         // An unwrapped entry is a single row covering the whole array.
         this.lineWidths[index][0] = this.font.stringWidth(this.lines[index], this.lineStarts[index][0], this.lineLengths[index][0]) - 1;
         widest = this.lineWidths[index][0];
      } else {
         // countLines repeats the same findBreak sequence as the loop below, so the row arrays are
         // sized to exactly the breaks found.
         this.lines[index] = this.insertHyphens(text, this.width, this.font);
         int rows = countLines(this.font, this.lines[index], this.width);
         this.lineStarts[index] = new int[rows];
         this.lineLengths[index] = new int[rows];
         this.lineWidths[index] = new int[rows];
         int pos = 0;

         for(int row = 0; row < rows; ++row) {
            this.lineStarts[index][row] = pos;
            // findBreak returns -1 for the final row, which then runs to the end of the text.
            pos = findBreak(this.font, this.lines[index], pos, this.width);
            this.lineLengths[index][row] = (pos >= 0?pos:this.lines[index].length) - this.lineStarts[index][row];

            // Trim trailing whitespace and control characters
            int length;
            for(length = this.lineLengths[index][row]; length > 0 && this.lines[index][this.lineStarts[index][row] + length - 1] <= 32; --length) {
               ;
            }

            this.lineLengths[index][row] = length;
            this.lineWidths[index][row] = this.font.stringWidth(this.lines[index], this.lineStarts[index][row], this.lineLengths[index][row]) - 1;
            if(this.lineWidths[index][row] > widest) {
               widest = this.lineWidths[index][row];
            }
         }
      }

      this.lineCount += this.lineStarts[index].length - previousRows;
      return widest;
   }

   /**
    * Keeps the caller's array itself, so later changes to it take effect. Moves the selection
    * forward to the first enabled entry, wrapping from the end to 0, so the loop ends only if some
    * entry is enabled. The top entry is then pulled back so that, counting entries rather than
    * rows, the page does not run past the last entry.
    */
   public final void setDisabled(boolean[] skipLines) {
      this.skipLines = skipLines;

      while(this.skipLines[this.selectedLine]) {
         ++this.selectedLine;
         if(this.selectedLine == this.lines.length) {
            this.selectedLine = 0;
         }
      }

      this.lineIndex = this.selectedLine;
      if(this.lineIndex + this.visibleLines > this.lines.length) {
         this.lineIndex = Math.max(0, this.lines.length - this.visibleLines);
      }

   }

   /**
    * scrollUp and scrollDown move rowOffset by one within 0 to lineCount - visibleLines and report
    * whether that limit is reached.
    */
   public final boolean scrollUp() {
      if(this.rowOffset > 0) {
         --this.rowOffset;
      }

      return this.rowOffset == 0;
   }

   public final boolean scrollDown() {
      if(this.rowOffset < this.lineCount - this.visibleLines) {
         ++this.rowOffset;
      }

      return this.rowOffset == this.lineCount - this.visibleLines;
   }

   /**
    * Returns canAdvance from before the move, then jumps a page, clamped. Example: lineCount 10,
    * visibleLines 4, rowOffset 5 gives 9, clamped to 6.
    */
   public final boolean pageDown() {
      boolean advanced = this.canAdvance();
      this.rowOffset += this.visibleLines;
      if(this.rowOffset > this.lineCount - this.visibleLines) {
         this.rowOffset = this.lineCount - this.visibleLines;
      }

      return advanced;
   }

   /**
    * Steps up one row only while the selected entry is on top with its first row scrolled off;
    * returns whether that held before the step.
    */
   public final boolean stepBack() {
      boolean hadOffset = this.hasOffset();
      if(hadOffset && this.rowOffset > 0) {
         --this.rowOffset;
      }

      return hadOffset;
   }

   /**
    * When the selected entry continues below the page, moves the view down one row: to the next
    * row of the top entry, or to row 0 of the next entry once the top entry's last row is at the
    * top.
    */
   public final boolean stepForward() {
      boolean advanced;
      if(advanced = this.canAdvance()) {
         if(this.rowOffset < this.lineStarts[this.lineIndex].length - 1) {
            ++this.rowOffset;
         } else {
            ++this.lineIndex;
            this.rowOffset = 0;
         }
      }

      return advanced;
   }

   /**
    * Selects the next enabled entry, wrapping to the top only when selectable, and returns whether
    * another enabled entry exists below.
    */
   public final boolean wrapForward() {
      do {
         int shown;
         if(this.hasNextLine()) {
            this.selectedLine += 1;
            // shown counts rows on the page above the new selection; the view scrolls a row at a
            // time until that is below visibleLines, so the selection's first row shows. Example:
            // visibleLines 3, top entry 0 with 2 rows at offset 0, entry 1 with 2 rows; selecting
            // entry 2 gives shown 4, and two steps leave entry 1 on top with shown 2.
            shown = this.lineStarts[this.lineIndex].length - this.rowOffset;

            for(int index = this.lineIndex + 1; index < this.selectedLine; ++index) {
               shown += this.lineStarts[index].length;
            }

            for(; shown >= this.visibleLines; --shown) {
               if(this.rowOffset < this.lineStarts[this.lineIndex].length - 1) {
                  ++this.rowOffset;
               } else {
                  ++this.lineIndex;
                  this.rowOffset = 0;
               }
            }
         } else {
            if(!this.selectable) {
               // continue jumps straight to the loop test, leaving the selection unchanged.
               continue;
            }

            this.lineIndex = 0;
            this.selectedLine = 0;
            this.rowOffset = 0;
         }
      } while(this.skipLines[this.selectedLine]);

      return this.hasNextLine();
   }

   /**
    * Selects the previous enabled entry, or with selectable wraps to the last entry; returns
    * whether an enabled entry still exists above.
    */
   public final boolean wrapBackward() {
      int wrapped;
      do {
         wrapped = 0;
         if(this.hasPrevLine()) {
            --this.selectedLine;
            this.rowOffset = 0;
            // Scrolls up only as far as needed to put the new selection at the top, from its first
            // row.
            if(this.lineIndex > this.selectedLine) {
               this.lineIndex = this.selectedLine;
            }
         } else if(this.selectable) {
            this.selectedLine = this.lines.length - 1;
            wrapped = 1;
         }

         if(wrapped != 0) {
            this.lineIndex = this.selectedLine;
            this.rowOffset = 0;
            // After wrapping, the view is set so the page ends on the final entry's last row.
            // Example: visibleLines 4, last entry 2 rows, the one before 3 rows: rest becomes 2,
            // then -1, so the top is the earlier entry from row 1, showing 2 + 2 rows.
            if(this.visibleLines > this.lineStarts[this.selectedLine].length) {
               int remaining = this.visibleLines;

               // Step back through earlier lines until the page is filled
               int rest;
               while((rest = remaining - this.lineStarts[this.lineIndex].length) > 0) {
                  --this.lineIndex;
                  remaining = rest;
               }

               if(rest < 0) {
                  this.rowOffset = -rest;
               }
            }
         }
      } while(this.skipLines[this.selectedLine]);

      return this.hasPrevLine();
   }

   /**
    * True only when the selected entry is on top and its first row is scrolled off.
    */
   public final boolean hasOffset() {
      if(this.lineIndex == this.selectedLine && this.rowOffset > 0) {
         return true;
      } else {
         return false;
      }
   }

   /**
    * Decides whether rows of the selected entry lie below the page. With the selection on top,
    * that holds while rowOffset is below its row count minus visibleLines; otherwise shown counts
    * rows above it on the page and it must have more rows than the space left. Example:
    * visibleLines 5, shown 3, a 3-row selection gives 3 > 2, true.
    */
   public final boolean canAdvance() {
      boolean result;
      if(this.lineIndex == this.selectedLine) {
         result = this.rowOffset < this.lineStarts[this.selectedLine].length - this.visibleLines;
      } else {
         int shown = 0;
         shown += this.lineStarts[this.lineIndex].length - this.rowOffset;

         for(int index = this.lineIndex + 1; index < this.selectedLine; ++index) {
            shown += this.lineStarts[index].length;
         }

         result = this.lineStarts[this.selectedLine].length > this.visibleLines - shown;
      }

      return result;
   }

   /**
    * hasPrevLine and hasNextLine scan only entries strictly before or after the selection, so the
    * selection itself never counts.
    */
   public final boolean hasPrevLine() {
      boolean found = false;

      for(int index = this.selectedLine; index > 0 && !found; found = !this.skipLines[index]) {
         --index;
      }

      return found;
   }

   public final boolean hasNextLine() {
      boolean found = false;

      int index;
      for(index = this.selectedLine; index < this.lines.length - 1 && !found; found = !this.skipLines[index]) {
         ++index;
      }

      return found;
   }

   /**
    * The box's top sits below the rows shown above the selection, its height covers only the
    * selection's rows that fit on the page, and its width is the widest of all its rows, capped at
    * the box width.
    */
   public final void computeBounds() {
      int linesAbove = 0;
      if(this.lineIndex != this.selectedLine) {
         linesAbove += this.lineStarts[this.lineIndex].length - this.rowOffset;

         for(int index = this.lineIndex + 1; index < this.selectedLine; ++index) {
            linesAbove += this.lineStarts[index].length;
         }
      }

      int rows = this.lineStarts[this.selectedLine].length;
      if(linesAbove + rows > this.visibleLines) {
         rows = this.visibleLines - linesAbove;
      }

      int widest = 0;

      for(int row = this.lineWidths[this.selectedLine].length - 1; row >= 0; --row) {
         if(this.lineWidths[this.selectedLine][row] > widest) {
            widest = this.lineWidths[this.selectedLine][row];
         }
      }

      int x = this.x;
      // Alignment 1 right-aligns, 2 centres only when narrower than the box, any other value stays
      // left; subtraction binds tighter than >>, so half the difference is added.
      switch(this.alignment) {
      case 0:
         x += 0;
         break;
      case 1:
         x += this.width - widest;
         break;
      case 2:
         if(widest < this.width) {
            x += this.width - widest >> 1;
         }
      }

      this.bounds[0] = x;
      this.bounds[1] = this.y + (this.font.height + this.spacing) * linesAbove;
      this.bounds[2] = widest < this.width?widest:this.width;
      this.bounds[3] = this.font.height * rows + this.spacing * (rows - 1);
   }

   /**
    * Differs from useNormalColor only in turning outline drawing on whenever a shadow font exists.
    */
   public final void selectHighlightFont() {
      Draw.font = this.font;
      Draw.shadowFont = this.shadowFont;
      Draw.shadowEnabled = this.shadowFont != null;
      GameMain.outlineText = Draw.shadowEnabled;
      Draw.scale = 1;
      Draw.style = 0;
   }

   /**
    * Each font method sets the shared Draw state to one of this pager's fonts, with shadow on
    * whenever shadowFont is set, scale 1 and style 0, until another call changes it.
    */
   public final void useNormalColor() {
      GameMain.outlineText = false;
      Draw.font = this.font;
      Draw.shadowFont = this.shadowFont;
      Draw.shadowEnabled = this.shadowFont != null;
      Draw.scale = 1;
      Draw.style = 0;
   }

   public final void useSelectedColor() {
      GameMain.outlineText = false;
      Draw.font = this.selectedFont;
      Draw.shadowFont = this.shadowFont;
      Draw.shadowEnabled = this.shadowFont != null;
      Draw.scale = 1;
      Draw.style = 0;
   }

   public final void useDisabledColor() {
      GameMain.outlineText = false;
      Draw.font = this.disabledFont;
      Draw.shadowFont = this.shadowFont;
      Draw.shadowEnabled = this.shadowFont != null;
      Draw.scale = 1;
      Draw.style = 0;
   }

   /**
    * Draws from the top entry's rowOffset row onward, at most visibleLines rows, choosing each
    * entry's font by precedence: disabled, then highlighting, then selected, then normal.
    */
   public final void paint() {
      Graphics graphics = Draw.graphics();
      this.useNormalColor();
      int y = this.y;
      int drawn = 0;
      int line = this.lineIndex;

      while(drawn < this.visibleLines && line < this.lines.length) {
         boolean current = line == this.selectedLine;
         int row = line != this.lineIndex?0:this.rowOffset;
         if(this.skipLines[line]) {
            this.useDisabledColor();
         } else if(this.highlighting) {
            this.selectHighlightFont();
         } else if(current) {
            this.useSelectedColor();
         } else {
            this.useNormalColor();
         }

         while(drawn < this.visibleLines && row < this.lineStarts[line].length) {
            int start = this.lineStarts[line][row];
            int length = this.lineLengths[line][row];
            int width = this.lineWidths[line][row];
            int textWidth = width;
            int x = this.x;
            switch(this.alignment) {
            case 0:
               x += 0;
               break;
            case 1:
               x += this.width - width;
               break;
            case 2:
               if(width < this.width) {
                  x += this.width - width >> 1;
               }
            }

            // Clips each row to the box width plus a 1-pixel margin, restoring a full-canvas clip
            // afterwards, so shifted marquee text outside the box is hidden.
            graphics.setClip(x - 1, y - 1, this.width + 2, this.font.height + 2);
            if(this.marquee && current) {
               x -= this.marqueeOffset;
            }

            GameMain.drawText(this.lines[line], start, length, x, y);
            // Draw a second copy after a separator so the scrolling text wraps around
            if(this.marquee && current && x + textWidth + 3 < this.x + width) {
               GameMain.drawText(separator, 0, separator.length, x + textWidth + separatorWidth, y);
               x += textWidth + marqueeGap;
               GameMain.drawText(this.lines[line], start, length, x, y);
            }

            graphics.setClip(0, 0, GameCanvas.width, GameCanvas.height);
            ++drawn;
            ++row;
            y += this.font.height + this.spacing;
         }

         ++line;
      }

   }

   /**
    * Rows that fit in height, counting a spacing gap between rows but not after the last, and at
    * least 1. Example: height 50, spacing 2, font height 10 gives 52 / 12 = 4, and totalHeight
    * then gives 4*10 + 3*2 = 46.
    */
   public static final int linesPerPage(Font font, int height, int spacing) {
      int lines;
      if((lines = (height + spacing) / (font.height + spacing)) < 1) {
         lines = 1;
      }

      return lines;
   }

   public static final int totalHeight(Font font, int lines, int spacing) {
      return (lines - 1) * spacing + lines * font.height;
   }

   /**
    * One row plus one per break, walking from each break to the next.
    */
   private static int countLines(Font font, char[] text, int maxWidth) {
      int start = 0;
      int next = findBreak(font, text, start, maxWidth);

      int count;
      for(count = 1; next >= 0; next = findBreak(font, text, next, maxWidth)) {
         ++count;
      }

      return count;
   }

   // Returns the start of the next wrapped row, or -1 when the text ends
   private static int findBreak(Font font, char[] text, int pos, int maxWidth) {
      // Adds character widths from pos; a space, hyphen or char 173 records the position after it
      // as a break. A newline forces a break, and overflowing past a recorded break rewinds to it;
      // a row's first segment is never split, even if wider than maxWidth. Leading spaces of the
      // next row are skipped. Example: maxWidth 30, every char 6 wide, "ab cd ef" overflows at the
      // second space and returns 3.
      int width = 0;
      int breakPos = -1;

      while(true) {
         int lastBreak = breakPos;

         while(true) {
            if(pos < text.length) {
               char ch;
               if((ch = text[pos]) == 10) {
                  ++pos;
               } else {
                  int newWidth;
                  if((newWidth = width + font.charWidth(ch)) <= maxWidth || lastBreak < 0) {
                     width = newWidth;
                     ++pos;
                     if(ch != 32 && ch != 45) {
                        if(ch == 173) {
                           breakPos = pos;
                           break;
                        }

                        continue;
                     }

                     breakPos = pos;
                     break;
                  }

                  pos = lastBreak;
               }
            }

            for(; pos < text.length; ++pos) {
               if(text[pos] != 32) {
                  return pos;
               }
            }

            return -1;
         }
      }
   }

   /**
    * Where a run without space, hyphen, char 173 or newline would grow past maxWidth and the next
    * character is not a space, newline or char 173, inserts '-' and a space so findBreak can break
    * there. Returns the given array itself when nothing is inserted.
    */
   private final char[] insertHyphens(char[] text, int maxWidth, Font font) {
      int width = 0;
      int pos = 0;

      while(pos < text.length) {
         char ch;
         if((ch = text[pos]) != 10 && ch != 32 && ch != 45 && ch != 173) {
            int newWidth;
            if((newWidth = width + font.charWidth(ch)) > maxWidth && pos + 1 < text.length && text[pos + 1] != 32 && text[pos + 1] != 10 && text[pos + 1] != 173) {
               // The insertion point starts one character back; each of the three characters from
               // there lying outside both listed ranges moves it to three before that character,
               // and the last such one wins.
               --pos;
               int start = pos;

               // Move the hyphen position back depending on the characters around the overflow
               for(int index = pos; index < start + 3; ++index) {
                  if((text[index] < 'e' || text[index] > '\u0084') && (text[index] < '\u008d' || text[index] > '\u00ac')) {
                     pos = index - 3;
                  }
               }

               // After insertion pos sits on the '-', so the next pass lands on the inserted
               // space, which restarts the width count at 0.
               text = insertAt(text, new char[]{'-', ' '}, pos);
            }

            width = newWidth;
         } else {
            width = 0;
         }

         ++pos;
      }

      return text;
   }

   /**
    * Copies source with insert placed just before source[at]; a null source gives null.
    */
   private static char[] insertAt(char[] source, char[] insert, int at) {
      if(source == null) {
         return null;
      } else {
         char[] result = new char[source.length + insert.length];
         int dst = 0;

         for(int src = 0; dst < result.length; ++src) {
            if(dst == at) {
               for(int index = 0; index < insert.length; ++index) {
                  result[at + index] = insert[index];
                  ++dst;
               }
            }

            result[dst] = source[src];
            ++dst;
         }

         return result;
      }
   }

   /**
    * Turns the marquee on only when the selected entry's first row is wider than the box, and
    * wraps the offset after that full width has scrolled by.
    */
   public final void startMarquee() {
      int width = this.lineWidths[this.selectedLine][0];
      this.marquee = width > this.width;
      this.marqueeOffset = 0;
      this.scrollLimit = width;
   }

   /**
    * Adds 20 * Timer.delta thousandths of a pixel per call, carrying the remainder. Example: delta
    * 35 twice gives 700 then 1400, moving 0 then 1 pixel with 400 kept. Reaching scrollLimit
    * restarts the offset at -marqueeGap.
    */
   public final void updateScroll() {
      if(this.marquee) {
         this.marqueeRest += 20 * Timer.delta;
         this.marqueeOffset += this.marqueeRest / 1000;
         this.marqueeRest %= 1000;
         if(this.marqueeOffset >= this.scrollLimit) {
            this.marqueeOffset = -marqueeGap;
         }
      }

   }
}

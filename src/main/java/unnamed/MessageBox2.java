/*
 * A dialog box that shows text one character per draw call, with colour markup, an optional
 * speaker name or portrait, and an option list to choose from. Most of its state is static, so
 * every instance shares the text, the page position and the dialog state. state works as a
 * machine: 1 shows text, 2 shows options, 3 shows text and then options, and 4 ends the dialog on
 * the next drawState, which reports returnState and selectedIndex to MessageBox.onDialogEnd and
 * sets closing. update handles keys for the current state and drawState draws it. setBounds must
 * come before loadText, because loadText works out the characters per line from the width.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class MessageBox2 extends BaseWidget {
   public static Menu nameTagFrame;
   public static Portrait portrait;
   public static final byte charSpacing = (byte)(Game.charWidth + 1);
   public static final byte lineSpacing = (byte)(Game.fontHeight + 2);
   private short x;
   private short y;
   private short width;
   private short height;
   private static byte maxLines;
   private static byte visibleLines;
   private static byte firstLine;
   private static byte[] lineFilled;
   private static char[] text = new char[0];
   private static String speaker;
   private static byte charsPerLine = 8;
   private static byte lineCount;
   private byte padding = 8;
   public static byte pauseTimer;
   /**
    * Palette picked by the digit after a backslash in the text; index 0 is also the default text
    * colour.
    */
   public static final int[] colors = new int[]{16776396, 16776960, 65535, 65280, 16711935, 12632256, 65535, 16777215, 0};
   /**
    * Palette index for each displayed character, or -1 before the first colour marker.
    */
   private byte[] colorIndex;
   public static byte returnState;
   /**
    * Dialog state shared by all instances: 1 text, 2 options, 3 text then options, 4 closing
    * requested.
    */
   public static byte state;
   public static boolean finished;
   public static boolean active;
   public static byte speakerIndex;
   public static boolean speakerEnabled = true;
   public boolean textDone;
   public static boolean selectPending;
   public static byte selectDelay;
   public static byte selectKey;
   public static boolean closing;
   private static Vector options;
   private static Menu optionFrame;
   private short menuX, menuY;
   public short menuWidth, itemHeight;
   private static byte selectedIndex;

   public void setBounds(int x, int y, int width, int height, int lines) {
      this.x = (short)x;
      this.y = (short)y;
      this.width = (short)width;
      this.height = (short)height;
      maxLines = (byte)lines;
   }

   public void loadText(String data) {
      closing = false;
      active = true;
      this.textDone = false;
      // Characters per line are the inner width over the advance; e.g. width 200, padding
      // 8, charSpacing 13 gives (200-16)/13 = 14.
      charsPerLine = (byte)((this.width - this.padding * 2) / charSpacing);
      // The name is split off at the first full-width colon, or at an ASCII colon when the text
      // has none.
      int colonIndex = data.indexOf('：'); // full-width colon
      if (colonIndex == -1) {
         colonIndex = data.indexOf(':');
      }

      if (colonIndex != -1) {
         speaker = data.substring(0, colonIndex);
         data = data.substring(colonIndex + 1, data.length()).trim();
         // Known speaker names set speakerIndex, which selects a portrait in drawFrame.
         // speakerIndex keeps its earlier value when no name matches, so the name tag is hidden
         // whenever it is nonzero.
         if (speakerEnabled) {
            if (!speaker.equals("夜云飞") && !speaker.equals("天尊")) {
               if (speaker.equals("凌若雨") || speaker.equals("冰女")) {
                  speakerIndex = 2;
               }

               if (speaker.equals("凌若雪") || speaker.equals("玄女")) {
                  speakerIndex = 3;
               }

               if (speaker.equals("魔尊")) {
                  speakerIndex = 4;
               }
            } else {
               speakerIndex = 1;
            }

            if (speakerIndex != 0) {
               speaker = null;
            }
         }
      } else {
         speaker = null;
      }

      StringBuffer text = new StringBuffer(data);
      int length = text.length();
      int[] codes = new int[length + 1];

      // a backslash followed by a digit sets the colour of the text after it
      for(int i = length - 1; i >= 0; --i) {
         codes[i] = -1;
         if (text.charAt(i) == '\\') {
            text.deleteCharAt(i);
            codes[i] = -2;
            if (i + 1 < length) {
               codes[i + 1] = -2;
               // codes has one spare entry for a marker two places from the end, whose colour no
               // character reads; the digit becomes an index into colors, valid for 0..8.
               codes[i + 2] = text.charAt(i) - '0';
               text.deleteCharAt(i);
            }
         }
      }

      // Dropping the -2 entries leaves one code per remaining character; in the example that is
      // [-1,-1,3,-1].
      Vector vector = new Vector();

      for(int i = 0; i < length; ++i) {
         if (codes[i] != -2) {
            vector.addElement(new Integer(codes[i]));
         }
      }

      this.colorIndex = new byte[vector.size()];
      byte color = -1;

      // Each colour carries forward until the next marker, so the example becomes [-1,-1,3,3].
      for(int i = 0; i < this.colorIndex.length; ++i) {
         this.colorIndex[i] = ((Integer)vector.elementAt(i)).byteValue();
         if (this.colorIndex[i] != -1) {
            color = this.colorIndex[i];
         } else {
            this.colorIndex[i] = color;
         }
      }

      this.text = text.toString().toCharArray();
      // Lines are rounded up, e.g. 30 characters at 14 per line gives 3 lines; a zero
      // charsPerLine, as left by reset(), throws here.
      lineCount = (byte)(this.text.length / charsPerLine);
      if (this.text.length % charsPerLine != 0) {
         ++lineCount;
      }

      visibleLines = 1;
      firstLine = 0;
      // lineFilled counts how many characters of each line are revealed so far.
      lineFilled = new byte[lineCount];
   }

   public MessageBox2(int width, int height) {
      super(width, height);
   }

   public void ensureFrame() {
      if (nameTagFrame == null) {
         nameTagFrame = new Menu();
         nameTagFrame.load("/ui/dhmzk.ini");
      }

   }

   /**
    * Draws the visible lines and reveals one more character per call on the last visible line.
    */
   public void drawText(Graphics g) {
      g.setClip(0, 0, Game.screenWidth, Game.screenHeight);
      // Only lines from firstLine up to firstLine+visibleLines are drawn, with rows counted from
      // the top of the box.
      int lastLine = Math.min(firstLine + visibleLines, lineCount);
      if (firstLine < lastLine && this.text != null) {
         int color = colors[0];
         int row = 0;

         for(int line = firstLine; line < lastLine; ++line) {
            // Each line shows as many characters as lineFilled says, and the colour carries across
            // lines.
            for(int column = 0; column < lineFilled[line]; ++column) {
               if (line * charsPerLine + column < this.colorIndex.length && this.colorIndex[line * charsPerLine + column] != -1) {
                  color = colors[this.colorIndex[line * charsPerLine + column]];
               }

               g.setColor(color);
               g.drawString("" + this.text[line * charsPerLine + column], this.x + this.padding + column * charSpacing, this.y + this.padding + row * lineSpacing, 20);
               // Drawing the final character ends the text and returns before the counter below
               // grows, so a short last line stops at its real length.
               if (line * charsPerLine + column >= this.text.length - 1) {
                  this.textDone = true;
                  return;
               }
            }

            ++row;
         }

         // Each call reveals one more character on the last visible line, which produces the
         // typewriter effect.
         ++lineFilled[lastLine - 1];
         // A full line opens the next one until maxLines lines are on screen.
         if (lineFilled[lastLine - 1] >= charsPerLine) {
            lineFilled[lastLine - 1] = charsPerLine;
            visibleLines = (byte)Math.min(visibleLines + 1, maxLines);
         }

      } else {
         this.textDone = true;
      }
   }

   /**
    * Arms a key press that update sends through Game.keyPressed after delay updates, once the text
    * in state 3 is done and drawState has set finished.
    */
   public static void scheduleKey(int key, int delay) {
      selectPending = true;
      selectKey = (byte)key;
      selectDelay = (byte)delay;
   }

   public void update() {
      // During a pause or while closing, key flags are cleared, so presses made then are
      // discarded.
      if (pauseTimer <= 0 && !closing) {
         switch(state) {
         case 1:
            this.handleInput();
            break;
         case 2:
            handleSelectInput();
            break;
         case 3:
            if (!this.textDone) {
               this.handleInput();
            } else if (finished) {
               // selectDelay counts down once per update, and the queued key fires when it reaches
               // zero.
               if (selectPending) {
                  if (selectDelay-- <= 0) {
                     Game.getInstance().keyPressed(KeyState.keyCodes[selectKey]);
                     handleSelectInput();
                     selectPending = false;
                  }
               } else {
                  handleSelectInput();
               }
            }
         }

      } else {
         // pauseTimer counts down once per update.
         --pauseTimer;
         KeyState.keyFlags = 0;
      }
   }

   private void handleInput() {
      // Any of these key masks advances the text; the mask checked further below closes the box in
      // any state.
      if (KeyState.isPressed(131136) || KeyState.isPressed(16896) || KeyState.isPressed(8200) || KeyState.isPressed(32800) || KeyState.isPressed(65664)) {
         // When the text is complete, state 3 pauses for 8 updates before the options take input,
         // and the other states end the dialog.
         if (this.textDone) {
            if (state == 3) {
               pauseTimer = 8;
            } else {
               returnState = state;
               state = 4;
            }
         } else {
            try {
               int lastLine = firstLine + visibleLines - 1;
               if (lastLine >= 0 && lastLine < lineCount) {
                  // With the box full, the next press moves to the next block of maxLines lines;
                  // otherwise the press fills every visible line at once.
                  if (visibleLines == maxLines && lineFilled[lastLine] >= charsPerLine) {
                     if (firstLine + maxLines < lineCount) {
                        firstLine += maxLines;
                        visibleLines = 1;
                     }
                  } else if (visibleLines != maxLines) {
                     visibleLines = maxLines;

                     int end = Math.min(firstLine + visibleLines, lineCount);
                     for(int line = firstLine; line < end; ++line) {
                        lineFilled[line] = charsPerLine;
                     }
                  }
               }
            } catch (Exception e) {
               Game.log(e.toString());
            }

         }
      } else if (KeyState.isPressed(524288)) {
         returnState = state;
         state = 4;
      }
   }

   /**
    * Two masks move the highlight down and up, wrapping at either end, and a third ends the dialog
    * with the highlighted index.
    */
   public static void handleSelectInput() {
      if (KeyState.isPressed(16896)) {
         ++selectedIndex;
         if (selectedIndex >= options.size()) {
            selectedIndex = 0;
         }
      } else if (KeyState.isPressed(8200)) {
         --selectedIndex;
         if (selectedIndex < 0) {
            selectedIndex = (byte)(options.size() - 1);
         }
      } else if (KeyState.isPressed(131136)) {
         returnState = state;
         state = 4;
      }

   }

   /**
    * Clears the shared dialog state. A null text makes drawText report the text as done, and state
    * 0 draws nothing.
    */
   public static void reset() {
      text = null;
      options.removeAllElements();
      active = false;
      charsPerLine = 0;
      speaker = null;
      lineCount = 0;
      lineFilled = new byte[0];
      visibleLines = 0;
      firstLine = 0;
      finished = false;
      state = 0;
      speakerIndex = 0;
   }

   public void tick() {
      switch(state) {
      case 0:
      default:
      }
   }

   /**
    * Only sets the inherited redraw flag; nothing is drawn here.
    */
   public void markDirty(Graphics g) {
      this.redrawFlag = 1;
   }

   public void drawState(Graphics g) {
      if (!closing) {
         switch(state) {
         case 1:
            try {
               this.drawFrame(g);
            } catch (Exception e) {
               Game.log("dug:" + e.toString());
            }
            break;
         case 2:
            drawOptions(g);
            break;
         case 3:
            this.drawFrame(g);
            // The first draw after the text completes starts an 8-update pause and sets finished,
            // which lets update in state 3 pass keys to the option list.
            if (this.textDone) {
               if (!finished) {
                  pauseTimer = 8;
                  finished = true;
               }
               drawOptions(g);
            }
         }

         // Checked after the switch, so state 4 set by update is handled on the next drawState.
         // closing then stops all further update and draw work until setOptions or loadText clears
         // it.
         if (state == 4) {
            selectPending = false;
            closing = true;
            MessageBox.onDialogEnd(this.owner, returnState, selectedIndex, null);
            this.textDone = false;
         }

      }
   }

   private void drawOptions(Graphics g) {
      int count = options.size();
      if (optionFrame != null) {
         optionFrame.draw(this.menuX, this.menuY, this.menuWidth, count * this.itemHeight + 8, 2100);
      }

      for(int i = 0; i < count; ++i) {
         String option = (String)options.elementAt(i);
         // The highlighted option gets a filled bar and its own text colour; the others are drawn
         // twice, one pixel down and right, to give a shadow.
         int color = 15856051;
         if (i == selectedIndex) {
            int barWidth = this.menuWidth - 8;
            Shapes.fillFramedRect(this.menuX + 4, this.menuY + 4 + this.itemHeight * i, barWidth, Game.fontHeight + 2, new int[]{5191464}, 10703421, 2100);
            color = 4194304;
         } else {
            Draw.drawString(option, this.menuX + this.menuWidth / 2 + 1, this.menuY + i * this.itemHeight + 5, 17, 0, 2100);
         }

         Draw.drawString(option, this.menuX + this.menuWidth / 2, this.menuY + i * this.itemHeight + 4, 17, color, 2100);
      }

   }

   private void drawFrame(Graphics g) {
      short left = this.x;
      short top = this.y;
      // speakerIndex 1 to 4 draws that speaker's image at the box's top edge: index 1 against the
      // right screen edge, the others against the left.
      switch(speakerIndex) {
      case 1:
         Draw.drawImage(106, Game.screenWidth, top, 40, 0, 2100);
         break;
      case 2:
         Draw.drawImage(107, 0, top, 36, 0, 2100);
         break;
      case 3:
         Draw.drawImage(108, 0, top, 36, 0, 2100);
         break;
      case 4:
         Draw.drawImage(109, 0, top, 36, 0, 2100);
      }

      Draw.fillRect((byte)1, left, top, this.width, this.height, true, 20, 6107451, 2100);
      // The side edges are tiled in 8-pixel segments, with the last one cut to what remains. For
      // example, height 70 gives (70-54)/8+1 = 3 segments.
      int segments = (this.height - 54) / 8 + 1;
      int remaining = this.height;

      int pos;
      for(pos = 0; pos < segments; ++pos) {
         Draw.drawImageRegionLayer(141, left, top + 26 + pos * 8, 4, 27, 5, remaining > 8 ? 8 : remaining, 20, 0, 2100);
         Draw.drawImageRegionLayer(141, left + this.width, top + 26 + pos * 8, 4, 27, 5, remaining > 8 ? 8 : remaining, 24, 2, 2100);
         remaining -= 8;
      }

      // The top and bottom edges are tiled in 34-pixel pieces over width-13 pixels. For example,
      // width 200 gives (200-26)/34+1 = 6 pieces.
      segments = (this.width - 26) / 34 + 1;
      remaining = this.width - 13;

      for(pos = 0; pos < segments; ++pos) {
         Draw.drawImageRegionLayer(141, left + 7 + pos * 34, top - 1, 13, 0, remaining > 34 ? 34 : remaining, 6, 20, 0, 2100);
         Draw.drawImageRegionLayer(141, left + 7 + pos * 34, top + this.height + 1, 13, 56, remaining > 34 ? 34 : remaining, 6, 36, 2, 2100);
         remaining -= 34;
      }

      // The four corner pieces are drawn after the edges, so they cover the edge ends.
      Draw.drawImageRegionLayer(141, left - 4, top - 1, 0, 0, 13, 27, 20, 0, 2100);
      Draw.drawImageRegionLayer(141, left + this.width + 4, top - 1, 0, 0, 13, 27, 24, 2, 2100);
      Draw.drawImageRegionLayer(141, left - 4, top + 1 + this.height - 27, 0, 35, 13, 27, 20, 0, 2100);
      Draw.drawImageRegionLayer(141, left + this.width + 4, top + 1 + this.height - 27, 0, 35, 13, 27, 24, 2, 2100);
      this.drawText(g);
      // The portrait is drawn after the text, so it sits on top of the box's bottom-right corner.
      if (portrait != null) {
         portrait.update();
         portrait.draw(this.x + this.width - 10, this.y + this.height - 8, 2100, null);
      }

      if (speaker != null) {
         pos = this.y - lineSpacing;
         short pad = 4;
         // The name tag sits above the box, or below it when the box starts in the upper half of
         // the screen.
         if (this.y < Game.screenHeight / 2) {
            pos = this.y + this.height - pad;
         }

         nameTagFrame.draw(this.x + 8, pos, Game.font.stringWidth(speaker) + pad * 4 + 4, pad * 2 + lineSpacing, 2100);
         Draw.drawString(speaker, this.x + pad * 2 + 10, pos + pad, 20, colors[0], 2100);
      }

   }

   public void setMenuPosition(int x, int y) {
      this.menuX = (short)x;
      this.menuY = (short)y;
   }

   public void setMenuSize(int w, int h) {
      this.menuWidth = (short)w;
      this.itemHeight = (short)h;
   }

   public static void initOptions() {
      if (optionFrame == null) {
         optionFrame = new Menu();
         optionFrame.load("/ui/k3.ini");
      }

      Draw.loadImage(189);
   }

   /**
    * Fills the shared option list and resets the highlight to the first item. A null array is only
    * logged, which leaves the previous options in place.
    */
   public void setOptions(String[] items) {
      closing = false;
      active = true;
      selectedIndex = 0;
      if (items == null) {
         Game.log("addSelect wrong :null");
      } else {
         if (options != null) {
            options.removeAllElements();
         } else {
            options = new Vector();
         }

         int count = items.length;

         for(int i = 0; i < count; ++i) {
            options.addElement(items[i]);
         }

      }
   }

   static {
      // Created up front so that reset and the option handlers never see a null list.
      options = new Vector();
   }
}

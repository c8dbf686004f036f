/**
 * Draws and steps the game's message boxes as one shared instance: typed dialogue pages with
 * speaker labels, centred notices, a two-line prompt, timed toasts and question dialogues with
 * selectable answers. open and the show methods load text, most through setText, which resets the
 * paging counters. Each frame, render or renderLines reveals one more character through
 * advanceTyping and redraws the page. On key release, update or act finish the page, turn it or
 * close the box. Inline '#'-digit and '$' tags change the text colour and are counted so that page
 * breaks fall after a fixed number of visible characters; open state is shared through GameScreen
 * flags.
 */
public final class Battle {
   private static Battle instance = null;
   /**
    * Set by open and cleared by act when an answer is confirmed; marks a question dialogue as in
    * progress.
    */
   public static boolean active = false;
   private char[] text;
   private char[] subText;
   private char[] toastText;
   public static javax.microedition.lcdui.Image image;
   public int textColor;
   private int style;
   private String[] options;
   /**
    * Selects the layout in render: -8 to -4 pick special layouts, and in the label code negative
    * values index heroNames while positive ones index commonStrings.
    */
   public byte kind;
   /**
    * Set to 1 when drawing reaches a '$' that is the text's last character; update then calls
    * nextPage, which closes the message as well as turning the page.
    */
   private byte pageEnd;
   /**
    * 1-based index into options of the highlighted answer, since options[0] is the question text.
    */
   public byte selected = 1;
   private String label;
   /**
    * Colour the current page starts in; -1 means unset, so the next draw takes the caller's
    * default colour.
    */
   private int lineColor = -1;
   public static byte marker;
   /**
    * Colour from the last '#' tag still in effect, or -1 after '$'; a page turn copies it into
    * lineColor so a tag spanning a page break keeps its colour.
    */
   private int tagColor = -1;
   private int toastColor;
   /**
    * Set to 1 when typing passes a '#'; on pages after the first it is cleared on the next step,
    * resetting pendingPad if charIndex then equals pageChars + pendingPad + pageOffset.
    */
   private byte colorTag;
   private int skipColor;
   private int pageIndex;
   /**
    * Visible characters per page: two rows of cols characters.
    */
   private int pageChars;
   private byte bottomY;
   private int cols;
   private byte rowHeight;
   /**
    * Characters revealed so far, tags included; it equals text.length once typing is complete.
    */
   private int charIndex;
   private int baseY;
   /**
    * 0 while characters are being revealed, 1 while the page is complete and waiting for a key.
    */
   private int typeState;
   /**
    * Cycles 0 to 10 while waiting; the page arrow shows when it is above 5, so the arrow blinks.
    */
   private int typeTimer;
   /**
    * Tag characters met on the current page, 2 per '#' tag and 1 per '$'; they take no cell, so
    * they lengthen the page in characters.
    */
   private int pendingPad;
   /**
    * Sum of tag characters on all earlier pages, added to pageChars * pageIndex to find where the
    * current page starts in text.
    */
   private int pageOffset;
   private byte lineChars;
   private byte lineCount;
   private boolean wrapped;

   private Battle() {
   }

   /**
    * Fills a rectangle and draws a panel border over it in the same colour; used for notice,
    * prompt, toast and answer boxes.
    */
   private static void fillBox(javax.microedition.lcdui.Graphics g, int x, int y, int width, int height) {
      g.setColor(5588521);
      g.fillRect(x, y, width, height);
      Constants.getInstance().drawPanel(g, 0, 5588521, x, y, width, height);
   }

   /**
    * Reveals one character per call while typeState is 0 and switches to waiting when the page or
    * the text ends; in state 1 it only steps the blink timer. update and act repeat the same step
    * in a loop to finish a page at once.
    */
   private void advanceTyping() {
      switch(this.typeState) {
      case 0:
         if (this.charIndex < this.text.length) {
            if (this.text[this.charIndex] == '#') {
               this.pendingPad += 2;
               this.colorTag = 1;
            } else if (this.text[this.charIndex] == '$') {
               ++this.pendingPad;
            }

            // On later pages, a '#' at pageChars * pageIndex or a '$' at (pageChars + 2) *
            // pageIndex resets the tag count just taken, and such a '$' that is also the last
            // character turns the page at once.
            if (this.pageIndex > 0) {
               if (this.charIndex == this.pageChars * this.pageIndex && this.text[this.charIndex] == '#') {
                  this.pendingPad = 0;
               }

               if (this.charIndex == (this.pageChars + 2) * this.pageIndex && this.text[this.charIndex] == '$') {
                  this.pendingPad = 0;
               }

               if (this.charIndex == (this.pageChars + 2) * this.pageIndex && this.text[this.charIndex] == '$' && this.charIndex == this.text.length - 1) {
                  this.nextPage();
               }
            }
         }

         ++this.charIndex;
         switch(this.colorTag) {
         case 1:
            if (this.pageIndex > 0) {
               if (this.pageChars + this.pendingPad + this.pageOffset == this.charIndex) {
                  this.pendingPad = 0;
               }

               this.colorTag = 0;
            }
            break;
         }

         // The page is full when charIndex is a multiple of pageChars + pendingPad + pageOffset.
         // Example: cols 17 gives pageChars 34; with one '#2' tag on the first page pendingPad is
         // 2, so typing pauses at charIndex 36, having filled 34 cells.
         if (this.charIndex % (this.pageChars + this.pendingPad + this.pageOffset) != 0 && this.charIndex != this.text.length) {
            break;
         }

         this.typeState = 1;
         break;
      case 1:
         // Falls through to default; the timer wraps from 11 to 0, giving an 11-frame blink cycle.
         this.typeTimer = ++this.typeTimer > 10 ? 0 : this.typeTimer;
      default:
         break;
      }

   }

   /**
    * Clears the open-message and bubble flags and the portrait image, resets both colours and
    * moves BattleScene to phase 2 in hudMode 2. It then advances the page, folding this page's tag
    * count into pageOffset.
    */
   private void nextPage() {
      GameScreen.getInstance().messageOpen = false;
      GameScreen.getInstance().showBubble = false;
      image = null;
      this.lineColor = -1;
      this.tagColor = -1;
      if (GameScreen.getInstance().hudMode == 2) {
         BattleScene.phase = 2;
      }

      ++this.pageIndex;
      this.typeState = 0;
      this.pageOffset += this.pendingPad;
      this.pendingPad = 0;
      this.pageEnd = 0;
   }

   /**
    * Draws a dialogue page: backdrop, a label tab chosen by style and hudMode, then the revealed
    * characters of the current page in rows of cols, and a blinking arrow once the page waits.
    * defaultColor is used until a tag changes it.
    */
   private void drawFrame(javax.microedition.lcdui.Graphics g, int defaultColor) {
      drawBackdrop(g, this.bottomY);
      switch(GameScreen.getInstance().hudMode) {
      case 0:
         switch(this.style) {
         case 0:
            // Negative kinds index heroNames by magnitude minus one, so -1 gives entry 0 and -3
            // gives entry 2; positive kinds index commonStrings from 1, so kind 0 has no label.
            if (this.kind < 0) {
               this.label = Assets.heroNames[-(this.kind + 1)];
            } else {
               this.label = ScriptRunner.commonStrings[this.kind - 1];
            }

            // The tab is the label width plus 8 pixels; the label is anchored BOTTOM | LEFT (36)
            // on the box's top edge at 320 - bottomY.
            GameScreen.fillTintedRect(g, 657670, 210, 2, 320 - this.bottomY - Fonts.fontHeight - 2, this.label.length() * Fonts.charWidth + 8, Fonts.fontHeight + 2);
            if (this.kind < 0) {
               g.setColor(16777215);
               g.drawString(this.label, 6, 320 - this.bottomY, 36);
            } else {
               g.setColor(16777215);
               g.drawString(this.label, 6, 320 - this.bottomY, 36);
            }
            break;
         case 1:
            // Style 1 has no label; the page is drawn in textColor.
            this.lineColor = this.textColor;
            break;
         case 2:
            this.label = "任务提示";
            GameScreen.fillTintedRect(g, 657670, 210, 2, 320 - this.bottomY - Fonts.fontHeight - 2, this.label.length() * Fonts.charWidth + 8, Fonts.fontHeight + 2);
            g.setColor(this.textColor);
            g.drawString(this.label, 6, 320 - this.bottomY, 36);
            break;
         case 3:
            this.label = "系统提示";
            GameScreen.fillTintedRect(g, 657670, 210, 2, 320 - this.bottomY - Fonts.fontHeight - 2, this.label.length() * Fonts.charWidth + 8, Fonts.fontHeight + 2);
            g.setColor(65280);
            g.drawString(this.label, 6, 320 - this.bottomY, 36);
         }
         break;
      default:
         if (this.kind < 0) {
            this.label = Assets.heroNames[-(this.kind + 1)];
         } else {
            this.label = ScriptRunner.commonStrings[this.kind - 1];
         }

         Constants menu = Constants.getInstance();
         BattleScene.getInstance();
         // Outside hudMode 0 the label sits in a panel ending at y 250, above the battle screen
         // drawn by drawBackdrop.
         menu.drawPanel(g, 0, 5588521, 0, 250 - Fonts.fontHeight - 5, this.label.length() * Fonts.charWidth + 15, Fonts.fontHeight + 5);
         if (this.kind < 0) {
            g.setColor(16777215);
            String labelText = this.label;
            BattleScene.getInstance();
            g.drawString(labelText, 6, 248, 36);
         } else {
            g.setColor(16777215);
            String labelText = this.label;
            BattleScene.getInstance();
            g.drawString(labelText, 6, 248, 36);
         }
      }

      if (this.lineColor < 0) {
         this.skipColor = defaultColor;
         this.lineColor = defaultColor;
      }

      g.setColor(this.lineColor);
      // The page's first character is pageChars * pageIndex + pageOffset. drawn counts the cells
      // used so far, so a tag, consumed together with the character after it, never takes a cell.
      int pageStart = this.pageChars * this.pageIndex;
      int first = pageStart + this.pageOffset;
      int drawn = first - 1;

      for(int pos = first; pos < this.charIndex; ++pos) {
         // "#n" switches the text colour to colour n
         if (this.text[pos] == '#') {
            // The character after '#' must be a decimal digit, or parseInt throws; digits outside
            // 1 to 7 keep the previous colour.
            switch(Integer.parseInt(String.valueOf(this.text[pos + 1]))) {
            case 1:
               this.skipColor = 16777215;
               break;
            case 2:
               this.skipColor = 16711680;
               break;
            case 3:
               this.skipColor = '＀';
               break;
            case 4:
               this.skipColor = 255;
               break;
            case 5:
               this.skipColor = 16776960;
               break;
            case 6:
               this.skipColor = 16711935;
               break;
            case 7:
               this.skipColor = 65535;
            }

            this.tagColor = this.skipColor;
            g.setColor(this.tagColor);
            // Skips the '#' and the digit so this iteration draws the character after the tag.
            pos += 2;
         } else if (this.text[pos] == '$') {
            // "$" restores the default colour
            g.setColor(defaultColor);
            // A '$' inside the text is skipped. A '$' as the last character pulls charIndex back
            // one and sets pageEnd, so the next key press goes to nextPage.
            if (pos != this.text.length - 1) {
               ++pos;
            } else {
               this.charIndex = this.text.length - 1;
               this.typeState = 1;
               this.pageEnd = 1;
            }
            this.tagColor = -1;
         }

         ++drawn;
         if (this.text[pos] != '$') {
            // The cell number drawn - first gives column and row. Example: with cols 17, cell 20
            // is column 3, row 1, at x 15 + 3 * charWidth and one rowHeight below the first row;
            // anchor 20 is TOP | LEFT.
            g.drawChar(this.text[pos], 15 + (drawn - first) % this.cols * Fonts.charWidth, 320 - this.baseY - Fonts.halfFontHeight + (drawn - first) / this.cols * this.rowHeight, 20);
         }
      }

      // The arrow shows only while waiting, during the upper half of the typeTimer cycle.
      if (this.typeState == 1 && this.typeTimer > 5) {
         g.setColor(16777215);
         g.fillTriangle(225, 320 - this.bottomY / 2, 220, 320 - this.bottomY / 2 - 3, 230, 320 - this.bottomY / 2 - 3);
      }

   }

   /**
    * Outside hudMode 0 the battle screen is redrawn as backdrop; in hudMode 0 a tinted strip
    * height pixels tall is laid over the bottom of the 320-pixel screen.
    */
   private static void drawBackdrop(javax.microedition.lcdui.Graphics g, int height) {
      if (GameScreen.getInstance().hudMode != 0) {
         BattleScene.getInstance();
         BattleScene.drawScreen(g);
      } else {
         GameScreen.fillTintedRect(g, 657670, 210, 2, 320 - height, 236, height - 2);
      }

   }

   /**
    * Tiles 4-pixel border images along the label tab and the message box and puts corner pieces at
    * the ends; nothing is drawn until a label is set and the border images are loaded. Tile counts
    * divide each edge length by 4, so a 48-pixel label gives 12 tiles.
    */
   private void drawDecor(javax.microedition.lcdui.Graphics g, int height) {
      if (this.label != null && Constants.borderImages != null) {
         int step = 0;

         for(int count = this.label.length() * Fonts.charWidth / 4; step < count; ++step) {
            g.drawImage(Constants.borderImages[1], (step << 2) + 6, 320 - height - Fonts.fontHeight - 4, 0);
         }

         step = 0;

         for(int count = (height + Fonts.fontHeight - 10) / 4; step < count; ++step) {
            g.drawImage(Constants.borderImages[3], 2, 320 - height - Fonts.fontHeight + (step << 2), 0);
         }

         step = 0;

         // 57 tiles of 4 pixels cover x 2 to 230 along the bottom edge.
         for(int count = 57; step < count; ++step) {
            g.drawImage(Constants.borderImages[1], (step << 2) + 2, 313, 0);
         }

         step = 0;

         for(int count = (height - 10) / 4; step < count; ++step) {
            Hud.drawImageTransformed(g, Constants.borderImages[3], 2, 234, (step << 2) + (320 - height), 0);
         }

         step = 0;

         for(int count = (240 - this.label.length() * Fonts.charWidth) / 4; step < count; ++step) {
            g.drawImage(Constants.borderImages[1], this.label.length() * Fonts.charWidth + 8 + (step << 2), 320 - height, 0);
         }

         step = 0;

         for(int count = Fonts.fontHeight / 4; step < count; ++step) {
            Hud.drawImageTransformed(g, Constants.borderImages[3], 2, this.label.length() * Fonts.charWidth + 8, (step << 2) + (322 - Fonts.fontHeight - height), 0);
         }

         Hud.drawImageTransformed(g, Constants.borderImages[0], 0, 0, 320 - height - Fonts.fontHeight - 6, 0);
         Hud.drawImageTransformed(g, Constants.borderImages[0], 2, 0, 320 - Constants.borderImages[0].getHeight() - 1, 0);
         Hud.drawImageTransformed(g, Constants.borderImages[0], 1, 240 - Constants.borderImages[0].getWidth(), 320 - height - 2, 0);
         Hud.drawImageTransformed(g, Constants.borderImages[0], 3, 240 - Constants.borderImages[0].getWidth(), 320 - Constants.borderImages[0].getHeight() - 1, 0);
         Hud.drawImageTransformed(g, Constants.borderImages[0], 1, this.label.length() * Fonts.charWidth + 4, 320 - height - Fonts.fontHeight - 6, 0);
         Hud.drawImageTransformed(g, Constants.borderImages[2], 0, this.label.length() * Fonts.charWidth + 8, 320 - height - 1, 0);
      }

   }

   /**
    * Loads new text and resets paging, typing and colour state; it must run before a message is
    * drawn so the page arithmetic starts from zero.
    */
   private void setText(char[] chars) {
      this.text = chars;
      this.pageIndex = 0;
      this.charIndex = 0;
      this.typeState = 0;
      this.pendingPad = 0;
      this.pageOffset = 0;
      this.typeTimer = 0;
      this.lineColor = -1;
      // cols = 210 / charWidth; charWidth 12 gives 17 columns and 34 characters per two-row page.
      this.cols = 210 / Fonts.charWidth;
      this.pageChars = this.cols * 2;
   }

   /**
    * Created lazily on first call; every caller shares this one instance and its paging state.
    */
   public static Battle getInstance() {
      if (instance == null) {
         instance = new Battle();
      }

      return instance;
   }

   /**
    * Starts a question dialogue: options[0] is the text and options[1..] the answers; type 2 shows
    * it as a red "提示" prompt via style 4, any other type under the speaker's name via style 0.
    */
   public final void open(byte type, byte kind, String[] options) {
      active = true;
      this.options = options;
      this.kind = kind;
      char[] chars;
      if (type != 2) {
         this.style = 0;
         chars = this.options[0].toCharArray();
         this.textColor = 14408659;
      } else {
         this.style = 4;
         chars = this.options[0].toCharArray();
         this.textColor = 16711680;
      }

      this.setText(chars);
   }

   /**
    * Distance from the screen bottom at y 320 up to the first text row.
    */
   public final void setBaseY(int baseY) {
      this.baseY = baseY;
   }

   /**
    * Opens a message of the given type, setting style and colour, and marks GameScreen's message
    * as open. Type -6 also decides whether the single-line notice must wrap.
    */
   public final void showLine(int type, char[] chars) {
      this.kind = (byte)type;
      switch(type) {
      case -6:
         this.textColor = 14408659;
         this.style = 1;
         this.lineChars = (byte)(240 / Fonts.charWidth);
         int length = chars.length;
         if (length > this.lineChars) {
            this.wrapped = true;
            // Rows rounded up: with lineChars 20, 45 characters give 3 rows and 40 give 2.
            this.lineCount = (byte)(length % this.lineChars == 0 ? length / this.lineChars : length / this.lineChars + 1);
         } else {
            this.wrapped = false;
         }
         break;
      case -5:
         this.textColor = 16711680;
         this.style = 2;
         break;
      case -4:
         this.style = 3;
         this.textColor = 14408659;
         break;
      case -7:
         this.textColor = 14408659;
         this.style = 1;
         break;
      default:
         this.style = 0;
      }

      this.setText(chars);
      GameScreen.getInstance().messageOpen = true;
   }

   /**
    * Per-frame draw of the current message. bottomY and rowHeight are reset on each call, and
    * advanceTyping runs first so one more character appears. Notice kinds -8 to -6 show the whole
    * text at once, centred with anchor 17 (TOP | HCENTER).
    */
   public final void render(javax.microedition.lcdui.Graphics g) {
      this.bottomY = 60;
      this.rowHeight = 25;
      this.advanceTyping();
      switch(this.kind) {
      case -8:
         fillBox(g, 0, 135, 240, 50);
         g.setColor(this.textColor);
         g.drawChars(this.text, 0, this.text.length, 120, 148 - Fonts.halfFontHeight, 17);
         g.drawChars(this.subText, 0, this.subText.length, 120, 172 - Fonts.halfFontHeight, 17);
         break;
      case -7:
         fillBox(g, 30, 145, 180, 30);
         g.setColor(this.textColor);
         g.drawChars(this.text, 0, this.text.length, 120, 160 - Fonts.halfFontHeight, 17);
         break;
      case -6:
         if (!this.wrapped) {
            fillBox(g, 0, 145, 240, 30);
            g.setColor(this.textColor);
            g.drawChars(this.text, 0, this.text.length, 120, 160 - Fonts.halfFontHeight + 1, 17);
            return;
         }

         // The wrapped box is lineCount * 30 pixels tall, centred on y 160.
         fillBox(g, 0, 160 - this.lineCount * 15, 240, this.lineCount * 30);
         g.setColor(this.textColor);
         int column = 0;
         int row = 0;

         for(int pos = 0; pos < this.text.length; ++pos) {
            g.drawChar(this.text[pos], 5 + Fonts.charWidth * column, 160 - this.lineCount * 11 + Fonts.fontHeight * row, 0);
            ++column;
            // A row breaks after lineChars - 1 characters.
            if (column > this.lineChars - 2) {
               ++row;
               column = 0;
            }
         }
         break;
      case -5:
      case -4:
         this.drawFrame(g, this.textColor);
         this.drawDecor(g, this.bottomY);
         break;
      default:
         // The portrait image, if set, sits at the right edge just above the message box; nextPage
         // clears it.
         if (image != null) {
            Hud.drawImageTransformed(g, image, 0, 240 - image.getWidth(), 320 - image.getHeight() - this.bottomY, 0);
         }

         this.drawFrame(g, 15198950);
         if (GameScreen.getInstance().hudMode == 0) {
            this.drawDecor(g, this.bottomY);
         }
      }

   }

   /**
    * Per-frame draw for question dialogues started by open. Like drawFrame, it types and draws the
    * current page under a name label, or under the prompt label for style 4. Once the whole text
    * is visible it adds the answer boxes and a cursor at selected.
    */
   public final void renderLines(javax.microedition.lcdui.Graphics g, int defaultColor) {
      this.bottomY = 60;
      this.rowHeight = 25;
      this.advanceTyping();
      drawBackdrop(g, this.bottomY);
      // Styles other than 0 and 4 leave the previous label in place.
      switch(this.style) {
      case 0:
         if (this.kind < 0) {
            this.label = Assets.heroNames[-(this.kind + 1)];
         } else {
            this.label = ScriptRunner.commonStrings[this.kind - 1];
         }
         break;
      case 4:
         this.label = "提示";
         break;
      default:
         break;
      }

      if (this.label != null) {
         GameScreen.fillTintedRect(g, 657670, 210, 2, 320 - this.bottomY - Fonts.fontHeight, this.label.length() * Fonts.charWidth + 6, Fonts.fontHeight);
         if (this.kind < 0) {
            if (this.style == 4) {
               g.setColor(16711680);
            } else {
               g.setColor(16777215);
            }

            g.drawString(this.label, 6, 320 - this.bottomY, 36);
         } else {
            g.setColor(16777215);
            g.drawString(this.label, 6, 320 - this.bottomY, 36);
         }
      }

      this.drawDecor(g, this.bottomY);
      if (this.lineColor < 0) {
         this.skipColor = defaultColor;
         this.lineColor = defaultColor;
      }

      g.setColor(this.lineColor);
      int pageStart = this.pageChars * this.pageIndex;
      int first = pageStart + this.pageOffset;
      int drawn = first - 1;

      for(int pos = first; pos < this.charIndex; ++pos) {
         // "#n" switches the text colour to colour n
         if (this.text[pos] == '#') {
            switch(Integer.parseInt(String.valueOf(this.text[pos + 1]))) {
            case 1:
               this.skipColor = 16777215;
               break;
            case 2:
               this.skipColor = 16711680;
               break;
            case 3:
               this.skipColor = '＀';
               break;
            case 4:
               this.skipColor = 255;
               break;
            case 5:
               this.skipColor = 16776960;
               break;
            case 6:
               this.skipColor = 16711935;
               break;
            case 7:
               this.skipColor = 65535;
            }

            this.tagColor = this.skipColor;
            g.setColor(this.tagColor);
            pos += 2;
         } else if (this.text[pos] == '$') {
            // "$" restores the default colour
            g.setColor(defaultColor);
            if (pos != this.text.length - 1) {
               ++pos;
            } else {
               this.charIndex = this.text.length - 1;
               this.typeState = 1;
               this.pageEnd = 1;
            }
            this.tagColor = -1;
         }

         ++drawn;
         if (this.text[pos] != '$') {
            g.drawChar(this.text[pos], 15 + (drawn - first) % this.cols * Fonts.charWidth, 320 - this.baseY - Fonts.halfFontHeight + (drawn - first) / this.cols * this.rowHeight, 20);
         }
      }

      // Unlike drawFrame, the arrow is hidden once the whole text is out, because the answers then
      // take input.
      if (this.typeState == 1 && this.typeTimer > 5 && this.charIndex != this.text.length) {
         g.setColor(16777215);
         g.fillTriangle(225, 320 - this.bottomY / 2, 220, 320 - this.bottomY / 2 - 3, 230, 320 - this.bottomY / 2 - 3);
      }

      // the whole text is shown: draw the answer options with the blinking cursor
      if (this.charIndex == this.text.length) {
         for(int option = 1; option < this.options.length; ++option) {
            fillBox(g, 185, (option - 1) * this.rowHeight + 210, 50, this.rowHeight);
            // frameTimer advances once per answer per frame and wraps after 30, so the cursor
            // takes the first colour for values 0 to 15 and the second for 16 to 30.
            SplashScreen.getInstance().frameTimer = ++SplashScreen.getInstance().frameTimer > 30 ? 0 : SplashScreen.getInstance().frameTimer;
            if ((SplashScreen.getInstance().frameTimer >> 4) % 4 == 0) {
               g.setColor(16776960);
            } else {
               g.setColor(16711680);
            }

            // The cursor points right at the box in row selected - 1; it is redrawn at the same
            // place for each answer.
            g.fillTriangle(175, (this.selected - 1) * this.rowHeight + 215, 175, (this.selected - 1) * this.rowHeight + 225, 185, (this.selected - 1) * this.rowHeight + 220);
            g.setColor(16777215);
            // Answers are centred at x 210 and bottom-anchored (anchor 33) in 50-pixel boxes, one
            // rowHeight apart from y 210.
            g.drawString(this.options[option], 210, Fonts.fontHeight + 212 + (option - 1) * this.rowHeight, 33);
         }

      }
   }

   /**
    * The toast lasts duration frames; drawToast counts toastTimer down and clears toastVisible at
    * zero.
    */
   public final void showToast(char[] chars, int duration) {
      this.toastColor = 16777215;
      this.toastText = chars;
      GameScreen.getInstance().toastTimer = duration;
      GameScreen.getInstance().toastVisible = true;
   }

   /**
    * Sets up the two-line prompt (kind -8) drawn by render; unlike setText it leaves pendingPad,
    * pageOffset and lineColor as they were.
    */
   public final void showPrompt(char[] line, char[] subLine) {
      this.kind = -8;
      this.pageIndex = 0;
      this.charIndex = 0;
      this.typeState = 0;
      this.typeTimer = 0;
      this.text = line;
      this.subText = subLine;
      this.textColor = 16777215;
      this.cols = 210 / Fonts.charWidth;
      this.pageChars = this.cols * 2;
      GameScreen.getInstance().messageOpen = true;
   }

   /**
    * Key handling for messages opened by showLine or showPrompt, acting on release of key 144.
    * While typing it reveals the rest of the page at once; while waiting it turns to the next page
    * or, at the end of the text, closes the message.
    */
   public final void update() {
      if (GameLoop.releaseKey(144)) {
         switch(this.kind) {
         // Notices of kind -6 count as complete at once, so the key goes straight to the waiting
         // branch and closes them.
         case -6:
            this.typeState = 1;
            this.charIndex = this.text.length;
            break;
         default:
            break;
         }

         switch(this.typeState) {
         case 0:
            // Repeats the advanceTyping step at most 1000 times, stopping at the first page break
            // or at the text end.
            for(int step = 0; step < 1000; ++step) {
               if (this.charIndex < this.text.length) {
                  if (this.text[this.charIndex] == '#') {
                     this.pendingPad += 2;
                     this.colorTag = 1;
                  } else if (this.text[this.charIndex] == '$') {
                     ++this.pendingPad;
                  }

                  if (this.pageIndex > 0) {
                     if (this.charIndex == this.pageChars * this.pageIndex && this.text[this.charIndex] == '#') {
                        this.pendingPad = 0;
                     }

                     if (this.charIndex == (this.pageChars + 2) * this.pageIndex && this.text[this.charIndex] == '$') {
                        this.pendingPad = 0;
                     }

                     if (this.charIndex == (this.pageChars + 2) * this.pageIndex && this.text[this.charIndex] == '$' && this.charIndex == this.text.length - 1) {
                        this.nextPage();
                     }
                  }
               }

               ++this.charIndex;
               switch(this.colorTag) {
               case 1:
                  if (this.pageIndex > 0) {
                     if (this.pageChars + this.pendingPad + this.pageOffset == this.charIndex) {
                        this.pendingPad = 0;
                     }

                     this.colorTag = 0;
                  }
                  break;
               default:
                  break;
               }

               if (this.charIndex % (this.pageChars + this.pendingPad + this.pageOffset) == 0 || this.charIndex == this.text.length) {
                  this.typeState = 1;
                  break;
               }
            }
            break;
         case 1:
            if (this.pageEnd == 0) {
               // At the text end the message closes but pageIndex is not reset, so setText must
               // run before the next message is shown.
               if (this.charIndex == this.text.length) {
                  GameScreen.getInstance().messageOpen = false;
                  GameScreen.getInstance().showBubble = false;
                  image = null;
                  this.lineColor = -1;
                  this.tagColor = -1;
                  if (GameScreen.getInstance().hudMode == 2) {
                     BattleScene.phase = 2;
                  }

                  this.typeState = 0;
                  break;
               }

               ++this.pageIndex;
               this.typeState = 0;
               this.pageEnd = 0;
               this.pageOffset += this.pendingPad;
               this.pendingPad = 0;
               // A colour tag still open at the page break becomes the new page's starting colour.
               if (this.tagColor > 0) {
                  this.lineColor = this.tagColor;
               } else {
                  this.lineColor = -1;
               }

               this.typeState = 0;
               break;
            }

            // pageEnd is 1 only after a trailing '$' was drawn; nextPage then closes the message
            // as well as advancing the page.
            this.nextPage();
            break;
         default:
            break;
         }
      }

   }

   /**
    * Draws the toast near the top of the screen and counts GameScreen's toastTimer down by one per
    * call, hiding the toast at zero; it must be called once per frame for the duration to be
    * measured in frames.
    */
   public final void drawToast(javax.microedition.lcdui.Graphics g) {
      fillBox(g, 60, 10, 120, 30);
      g.setColor(this.toastColor);
      g.drawChars(this.toastText, 0, this.toastText.length, 120, 25 - Fonts.halfFontHeight, 17);
      GameScreen.getInstance().toastTimer--;
      if (GameScreen.getInstance().toastTimer <= 0) {
         GameScreen.getInstance().toastTimer = 0;
         GameScreen.getInstance().toastVisible = false;
      }

   }

   /**
    * Key handling for question dialogues. Once the whole text shows, keys 4 and 8 move the
    * selection and key 16 hands it to ScriptRunner and ends the dialogue. Before that, key 144
    * finishes or turns pages as in update but never closes the box.
    */
   public final void act() {
      if (this.charIndex == this.text.length) {
         if (GameLoop.releaseKey(4)) {
            int lastOption = this.options.length - 1;
            --this.selected;
            // Selection wraps over answers 1 to options.length - 1: with three answers, moving up
            // from 1 gives 3 and moving down from 3 gives 1.
            this.selected = this.selected < 1 ? (byte)lastOption : this.selected;
         } else if (GameLoop.releaseKey(8)) {
            byte firstOption = 1;
            ++this.selected;
            this.selected = this.selected <= this.options.length - 1 ? this.selected : firstOption;
         } else if (GameLoop.releaseKey(16)) {
            ScriptRunner.getInstance().seekByType(this.selected);
            active = false;
         }
      } else if (GameLoop.releaseKey(144)) {
         switch(this.typeState) {
         case 0:
            for(int step = 0; step < 1000; ++step) {
               // The tag check stops one character before the end, but charIndex still rises to
               // text.length, where the loop exits.
               if (this.charIndex < this.text.length - 1) {
                  if (this.text[this.charIndex] == '#') {
                     this.pendingPad += 2;
                     this.colorTag = 1;
                  } else if (this.text[this.charIndex] == '$') {
                     ++this.pendingPad;
                  }

                  if (this.pageIndex > 0) {
                     if (this.charIndex == this.pageChars * this.pageIndex && this.text[this.charIndex] == '#') {
                        this.pendingPad = 0;
                     }

                     if (this.charIndex == (this.pageChars + 2) * this.pageIndex && this.text[this.charIndex] == '$') {
                        this.pendingPad = 0;
                     }

                     if (this.charIndex == (this.pageChars + 2) * this.pageIndex && this.text[this.charIndex] == '$' && this.charIndex == this.text.length - 1) {
                        this.nextPage();
                     }
                  }
               }

               ++this.charIndex;
               switch(this.colorTag) {
               case 1:
                  if (this.pageIndex > 0) {
                     if (this.pageChars + this.pendingPad + this.pageOffset == this.charIndex) {
                        this.pendingPad = 0;
                     }

                     this.colorTag = 0;
                  }
                  break;
               default:
                  break;
               }

               if (this.charIndex % (this.pageChars + this.pendingPad + this.pageOffset) == 0 || this.charIndex == this.text.length) {
                  this.typeState = 1;
                  break;
               }
            }
            break;
         case 1:
            if (this.pageEnd == 0) {
               // At the text end only the colours reset; the box stays open for the answers.
               if (this.charIndex == this.text.length) {
                  this.lineColor = -1;
                  this.tagColor = -1;
                  break;
               }

               ++this.pageIndex;
               this.typeState = 0;
               this.pageOffset += this.pendingPad;
               this.pendingPad = 0;
               if (this.tagColor > 0) {
                  this.lineColor = this.tagColor;
               } else {
                  this.lineColor = -1;
               }
               break;
            }

            // After a trailing '$' the page turns without closing the box, unlike in update.
            this.lineColor = -1;
            ++this.pageIndex;
            this.typeState = 0;
            this.pageEnd = 0;
            this.pageOffset += this.pendingPad;
            this.pendingPad = 0;
            break;
         default:
            break;
         }
      }

   }
}

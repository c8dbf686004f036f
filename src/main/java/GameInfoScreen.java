/*
 * Runs the title menu as a singleton Screen. enter loads images and save records and picks a
 * starting icon; update reads released keys each frame and moves between numbered states; render
 * draws the intro backdrop, the selected icon between two blinking cursors, and a panel for the
 * current state. In state 0 the icons form a carousel, and confirming one either starts a new game
 * or passes that icon's option id to setState, so optionIds serves as both the icon list and the
 * state each icon opens. States 3 and 5 share one scrolling text view: setState fills lines,
 * lineTotal, visibleLines and rowSpacing, scrollList moves scrollOffset, and drawLines and
 * drawScrollBar read those fields back. leave drops the images, so enter has to run again before
 * the next render.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameInfoScreen implements Screen {
   /**
    * Current menu state from 0 to 8, which update and render both branch on. Change it through
    * setState, which also resets the blink for state 0 and builds the text for states 3 and 5.
    */
   public byte state;
   /**
    * Index into both iconImages and optionIds for the carousel; update wraps it at both ends.
    */
   private byte selected;
   /**
    * Save slot 0 to 2 in state 1; it wraps at both ends and is reset to 0 after a slot loads.
    */
   private byte subSelected;
   private Image[] iconImages;
   private Image imageBackground;
   private Image imageCursor;
   /**
    * Not assigned in this class. Its length sets the number of icons, and each entry is both the
    * icon file suffix and the state that icon opens, with 0 meaning a new game.
    */
   public byte[] optionIds;
   private static GameInfoScreen instance;
   /**
    * Cut into fixed-width rows by wrapText for state 3, with helpLines added after it.
    */
   private String storyText = "衡山派掌门海无涯与铁掌帮掌门裘千仞因一次比武结怨，十余年后，裘千仞为了报当日之仇，亲手杀了海无涯。自此两派恩怨不断，连绵百年，死伤无数。百年后，衡山派掌门沈峻为了结束这场无休止的斗争，与铁掌帮当任掌门司徒空协商结盟一事。当衡山掌门沈峻带着爱徒林聪下山结盟之时，江湖恩怨能否就此了结？结盟之事又能否顺利？我们的主人公又会遭遇怎么样的曲折经历？";
   private String[] helpLines = new String[]{"操作说明", "方向键上(2):向上", "方向键左(4):向左", "方向键右(6):向右", "方向键下(8):向下", "中心键(5):", "确定、对话、开锁", "9键:御剑飞行", "左软键:菜单", "右软键:增值服务", "0键:查看任务"};
   /**
    * Copied line for line, without wrapping, for state 5.
    */
   private String[] infoLines = new String[]{"<游戏名称>", "剑问天下", "-潇湘雪月", "版本：1.00", "<游戏开发商>", "星河互动娱乐", "(示例)工作室", "<客服电话>", "000-00000000-000", "<客服邮箱>", "support@studio.example"};
   /**
    * Start index of the next chunk during wrapText; both text paths reset it to 0.
    */
   private int charPos = 0;
   private int glyphWidth;
   private int rowSpacing;
   /**
    * Number of rows in lines; scrolling down stops once scrollOffset + visibleLines reaches it.
    */
   public int lineTotal;
   private String[] lines;
   private int charsPerLine;
   /**
    * Rows shown at once, never more than the number of rows built.
    */
   public int visibleLines;
   public int scrollOffset;
   /**
    * Holds +1 or -1 in state 0 and 0 in any other state. The cursors add it with opposite signs,
    * so both move one pixel inward or outward together.
    */
   private int blinkPhase = 1;

   private GameInfoScreen() {
   }

   /**
    * Draws a five-pixel-wide track from y to y + height, with arrow caps above and below, then a
    * thumb for position out of total. Nothing is drawn when total is below 1 or position is
    * negative, so a list that fits on screen (lineTotal - visibleLines of 0) shows no bar.
    */
   public static void drawScrollBar(Graphics g, int x, int y, int height, int total, int position, int mode) {
      if(total >= 1 && position >= 0) {
         g.setColor(10983517);
         g.drawLine(x, y, x, y + height);
         g.drawLine(x + 3, y, x + 3, y + height);
         g.setColor(3480625);
         g.drawLine(x + 1, y, x + 1, y + height);
         g.setColor(5782838);
         g.drawLine(x + 2, y, x + 2, y + height);
         g.setColor(10062419);
         g.drawLine(x + 4, y, x + 4, y + height);
         Hud.drawImageRegion(g, Constants.getInstance().arrowImage, 32, 0, 16, 16, 0, x - 6, y - 15);
         Hud.drawImageRegion(g, Constants.getInstance().arrowImage, 32, 0, 16, 16, 2, x - 6, y + height);
         int offset;
         switch(mode) {
         case 0:
            if(total > position + 1) {
               // Mode 0 scales in fixed point. With height 140, total 4 and position 1,
               // (140<<15)*1/4>>15 gives 35, and because total is under 5 an extra 5 pixels per
               // position is added, so the thumb sits at y + 41.
               offset = (height << 15) * position / total >> 15;
               int extra;
               if(total < 5 && offset != 0) {
                  extra = position * 5;
               } else {
                  extra = 0;
               }

               Hud.drawImageTransformed(g, Constants.getInstance().arrowMoveImage, 0, x - 2, y + 1 + offset + extra, 0);
            } else {
               // At the last position the thumb is pinned 4 pixels above the bottom of the track.
               Hud.drawImageTransformed(g, Constants.getInstance().arrowMoveImage, 0, x - 2, y + height - 4, 0);
            }
            break;
         case 1:
            // Mode 1, the one render uses, is plain linear: height 152, total 10 and position 3
            // give 152*3/10 = 45.
            offset = height * position / total;
            Hud.drawImageTransformed(g, Constants.getInstance().arrowMoveImage, 0, x - 2, y + offset, 0);
         }

      }
   }

   /**
    * Lazy singleton; the private constructor ensures every caller gets this one instance and its
    * shared state.
    */
   public static GameInfoScreen getInstance() {
      if(instance == null) {
         instance = new GameInfoScreen();
      }

      return instance;
   }

   /**
    * States with no case here only store the new value.
    */
   public final void setState(int newState) {
      this.state = (byte)newState;
      switch(newState) {
      case 0:
         this.blinkPhase = 1;
         return;
      case 1:
      case 2:
      case 4:
      case 6:
      case 7:
      case 8:
      default:
         return;
      case 3:
         // The story wraps into a 150 by 160 box, and the help lines are added after it.
         this.wrapText(this.storyText, 150, 160, true);
         return;
      case 5:
         String[] source = this.infoLines;
         this.charPos = 0;
         this.scrollOffset = 0;
         // rowSpacing holds Fonts.fontHeight, the row spacing drawLines uses.
         this.rowSpacing = Fonts.fontHeight;
         this.glyphWidth = Fonts.charWidth;
         this.visibleLines = 160 / this.rowSpacing;
         this.lineTotal = source.length;
         // As in wrapText, the view is no taller than the lines; a font under 14 pixels fits more.
         if(this.lineTotal <= this.visibleLines) {
            this.visibleLines = this.lineTotal;
         }
         // infoLines are copied into lines so drawLines and scrollList can treat them exactly like
         // wrapped text.
         this.lines = new String[this.lineTotal];

         for(int i = 0; i < this.lineTotal; ++i) {
            this.lines[i] = source[i];
         }

      }
   }

   /**
    * The intro backdrop and any running game effect are drawn beneath the menu in every state.
    */
   @Override
   public final void render(Graphics g) {
      SplashScreen.getInstance().drawIntro(g);
      if(GameScreen.getInstance().effectAnimation != null) {
         GameScreen.getInstance().drawEffect(g);
      }

      if(this.state == 0) {
         // frameTimer is advanced only by update's state 0 and wraps after 31, so the phase flips
         // at 0, 5, 10 … 30.
         if(SplashScreen.getInstance().frameTimer % 5 == 0) {
            this.blinkPhase = -this.blinkPhase;
         }
      } else {
         this.blinkPhase = 0;
      }

      // The background is drawn twice, once ending and once starting at x 120, with transforms 0
      // and 1. Both sit 5 pixels above the 320-pixel bottom edge and frame the icon anchored at
      // 120, 309.
      Hud.drawImageTransformed(g, this.imageBackground, 0, 120 - this.imageBackground.getWidth(), 320 - this.imageBackground.getHeight() - 5, 0);
      Hud.drawImageTransformed(g, this.imageBackground, 1, 120, 320 - this.imageBackground.getHeight() - 5, 20);
      Hud.drawImageTransformed(g, this.iconImages[this.selected], 0, 120, 309, 33);
      Hud.drawImageTransformed(g, this.imageCursor, 0, this.imageBackground.getWidth() + 120 + 5 - this.blinkPhase, 290, 0);
      Image cursor = this.imageCursor;
      // The left cursor sits 5 pixels outside the left background image, which matches the 5-pixel
      // gap the right cursor keeps from the right one.
      int leftX = 120 - this.imageBackground.getWidth() - this.imageCursor.getWidth() - 5;
      Hud.drawImageTransformed(g, cursor, 1, leftX + this.blinkPhase, 290, 0);
      switch(this.state) {
      case 1:
         Constants.getInstance().drawFooter(g, 0);
         Constants.getInstance().drawSaveSlots(g, this.subSelected);
         break;
      case 2:
      case 6:
      case 8:
      default:
         break;
      case 3:
         Constants.getInstance().drawFooter(g, 1);
         this.drawLines(g, 16252850, 116, Fonts.fontHeight + 78, 33);
         // The bar's total is the number of hidden rows, so the thumb reaches the bottom when
         // scrollOffset equals lineTotal - visibleLines, the largest value scrollList allows.
         drawScrollBar(g, 200, 80, 152, this.lineTotal - this.visibleLines, this.scrollOffset, 1);
         break;
      case 4:
         Constants.getInstance().drawFooter(g, 1);
         Constants.getInstance().drawVolume(g);
         break;
      case 5:
         Constants.getInstance().drawFooter(g, 1);
         this.drawLines(g, 16252850, 120, Fonts.fontHeight + 78, 33);
         drawScrollBar(g, 200, 85, 140, this.lineTotal - this.visibleLines, this.scrollOffset, 1);
         break;
      case 7:
         Hud.fillRect(g, 0, 0, 0, 240, 320);
         // Exit prompt, drawn over a black full-screen fill.
         Hud.drawText(g, "是否退出游戏", 120, 160, 33, 16777215);
         Hud.drawConfirmButtons(g, 6, 6);
      }

   }

   /**
    * Draws rows scrollOffset through scrollOffset + visibleLines - 1, each rowSpacing below the
    * previous one, starting at y. It depends on setState or wrapText having filled lines and on
    * scrollList keeping the window inside lineTotal.
    */
   public final void drawLines(Graphics g, int color, int x, int y, int anchor) {
      g.setColor(color);

      for(int line = this.scrollOffset; line < this.visibleLines + this.scrollOffset; ++line) {
         g.drawString(this.lines[line], x, (line - this.scrollOffset) * this.rowSpacing + y, anchor);
      }

   }

   /**
    * Cuts text into chunks of width / glyphWidth characters with no word breaking, so every
    * character is treated as glyphWidth wide. For example, 190 characters at 150 / 12 = 12 per row
    * give 15 full rows plus one row of 10, 16 in all.
    */
   public final void wrapText(String text, int width, int height, boolean withHelp) {
      this.charPos = 0;
      this.scrollOffset = 0;
      this.rowSpacing = Fonts.fontHeight;
      this.glyphWidth = Fonts.charWidth;
      this.visibleLines = height / this.rowSpacing;
      this.charsPerLine = width / this.glyphWidth;
      int length = text.length();
      int lineCount;
      // Ceiling division, so a partial last chunk still counts as a row.
      if(length % this.charsPerLine == 0) {
         lineCount = length / this.charsPerLine;
      } else {
         lineCount = length / this.charsPerLine + 1;
      }

      if(withHelp) {
         this.lines = new String[this.helpLines.length + lineCount];
      } else {
         this.lines = new String[lineCount];
      }

      if(lineCount <= this.visibleLines) {
         this.visibleLines = lineCount;
      }

      // Every row except the last takes exactly charsPerLine characters; the last takes what
      // remains, from 1 up to charsPerLine.
      for(int i = 0; i < lineCount - 1; ++i) {
         this.lines[i] = text.substring(this.charPos, this.charPos + this.charsPerLine);
         this.charPos += this.charsPerLine;
      }

      this.lines[lineCount - 1] = text.substring(this.charPos, text.length());
      // The help lines follow the text unchanged and count toward lineTotal, so they scroll with
      // it.
      if(withHelp) {
         for(int i = lineCount; i < this.lines.length; ++i) {
            this.lines[i] = this.helpLines[i - lineCount];
         }

         this.lineTotal = this.lines.length;
      } else {
         this.lineTotal = lineCount;
      }
   }

   /**
    * Checks released keys once per frame for the current state; each branch returns as soon as it
    * acts, so at most one action happens per frame.
    */
   @Override
   public final void update() {
      switch(this.state) {
      case 0:
         // Advances the frameTimer, wrapping from 31 back to 0, which drives the cursor blink in
         // render.
         SplashScreen.getInstance().frameTimer = ++SplashScreen.getInstance().frameTimer > 31?0:SplashScreen.getInstance().frameTimer;
         byte index;
         // Keys 2 and 1 step the carousel back and forward, wrapping between the first and last
         // icon.
         if(GameLoop.releaseKey(2)) {
            index = this.selected;
            --index;
            this.selected = (byte)(index < 0?this.iconImages.length - 1:index);
         } else if(GameLoop.releaseKey(1)) {
            index = this.selected;
            ++index;
            this.selected = (byte)(index <= this.iconImages.length - 1?index:0);
         } else if(GameLoop.releaseKey(16) || GameLoop.releaseKey(128)) {
            // Option id 0 starts a new game: progress is reset, assets are cleared and GameScreen
            // is queued. Any other id becomes the next state.
            if(this.optionIds[this.selected] == 0) {
               GameProgress.getInstance().initialize();
               Assets.getInstance().clear();
               GameScreen.getInstance().setEffect((byte)-1);
               GameLoop.getInstance().setPendingScreen(GameScreen.getInstance());
               return;
            }

            this.setState(this.optionIds[this.selected]);
            return;
         }
         break;
      case 1:
         // In states 1, 3, 4 and 5, key 768 returns to the carousel.
         if(GameLoop.releaseKey(768)) {
            this.setState(0);
         } else if(GameLoop.releaseKey(8)) {
            index = this.subSelected;
            --index;
            this.subSelected = (byte)(index < 0?2:index);
         } else if(GameLoop.releaseKey(4)) {
            index = this.subSelected;
            ++index;
            this.subSelected = (byte)(index <= 2?index:0);
         } else if((GameLoop.releaseKey(16) || GameLoop.releaseKey(128)) && Assets.timeRecords[this.subSelected][1] != 0) {
            String levelName = "";
            switch(this.subSelected) {
            case 0:
               levelName = "xiaoyao_l1";
               break;
            case 1:
               levelName = "xiaoyao_l2";
               break;
            case 2:
               levelName = "xiaoyao_l3";
            }

            Assets.getInstance().load(levelName);
            // Reset so the slot menu opens on slot 0 the next time.
            this.subSelected = 0;
            GameLoop.getInstance().setPendingScreen(GameScreen.getInstance());
            GameScreen.getInstance().setState(0);
            GameScreen.getInstance().setEffect((byte)-1);
            return;
         }
         break;
      case 2:
         // States 2 and 8 last a single frame: each runs its purchase command if one is set, then
         // returns to state 0 either way.
         if(PurchaseMenu.extraCodeB != null && !PurchaseMenu.extraCodeB.equals("")) {
            GameLoop.getInstance().runCommand(PurchaseMenu.extraCodeB);
            this.setState(0);
            return;
         }

         this.setState(0);
         return;
      case 6:
         this.setState(0);
         return;
      default:
         break;
      // The back check comes first, but scrollList still runs in the same frame.
      case 3:
      case 5:
         if(GameLoop.releaseKey(768)) {
            this.setState(0);
         }

         this.scrollList();
         return;
      case 4:
         if(GameLoop.releaseKey(768)) {
            this.setState(0);
         }

         // The volume panel reads its own keys each frame until back is pressed.
         Constants.getInstance().adjustVolume();
         return;
      case 7:
         // Key 128 stops the music and the game loop; key 768 cancels back to the carousel.
         if(GameLoop.releaseKey(128)) {
            Music.stopPlayer();
            GameLoop.getInstance().stop();
            return;
         }

         if(GameLoop.releaseKey(768)) {
            this.setState(0);
            return;
         }
         break;
      case 8:
         if(PurchaseMenu.extraCodeA != null && !PurchaseMenu.extraCodeA.equals("")) {
            GameLoop.getInstance().runCommand(PurchaseMenu.extraCodeA);
            this.setState(0);
            return;
         }

         this.setState(0);
      }

   }

   /**
    * Each image group loads only if it is still null, so repeated calls cause no extra loading.
    */
   public final void loadImages() {
      if(Constants.borderImages == null) {
         Constants.borderImages = new Image[4];

         for(int i = 0; i < 4; ++i) {
            Constants.borderImages[i] = RandomUtil.loadImage("/u/dk" + i);
         }
      }

      if(SplashScreen.getInstance().textImage == null) {
         SplashScreen.getInstance().textImage = RandomUtil.loadImage("/u/backImage");
      }

      if(this.iconImages == null) {
         this.iconImages = new Image[this.optionIds.length];

         for(int i = 0; i < this.iconImages.length; ++i) {
            // File names use the option id rather than the array index, and slot i is stored to
            // match optionIds[i].
            this.iconImages[i] = RandomUtil.loadImage("/u/mes" + this.optionIds[i]);
         }

      }
   }

   /**
    * Releases the images this screen uses. borderImages is left loaded because loadImages never
    * loads it a second time.
    */
   @Override
   public final void leave() {
      SplashScreen.getInstance().textImage = null;
      this.iconImages = null;
      this.imageCursor = null;
      this.imageBackground = null;
   }

   @Override
   public final void enter() {
      if(this.iconImages == null) {
         this.loadImages();
      }

      // Reloaded on every enter, because leave sets both to null.
      this.imageBackground = RandomUtil.loadImage("/u/meh");
      this.imageCursor = RandomUtil.loadImage("/u/mear");
      Assets.getInstance().load("xiaoyao_llv");
      // If any of the three save slots has a record, the carousel starts on the second icon
      // instead of the first.
      if(Assets.timeRecords[0][1] != 0 || Assets.timeRecords[1][1] != 0 || Assets.timeRecords[2][1] != 0) {
         this.selected = 1;
      } else {
         this.selected = 0;
      }

      // Called after selected is chosen, so the blink restarts with the carousel.
      this.setState(0);
      Assets.getInstance().loadSettings();
   }

   /**
    * Moves at most one row per frame. Key 4 scrolls down while hidden rows remain below, and key 8
    * is checked only when 4 was not released, scrolling up no further than row 0.
    */
   public final void scrollList() {
      if(GameLoop.releaseKey(4)) {
         if(this.visibleLines + this.scrollOffset < this.lineTotal) {
            ++this.scrollOffset;
         }

      } else {
         if(GameLoop.releaseKey(8) && this.scrollOffset != 0) {
            --this.scrollOffset;
         }

      }
   }
}

/*
 * Runs the main game screen as a state machine keyed by a byte. update advances one step of
 * loading, world, menu, battle, shop, purchase or scripted logic. render draws the matching scene,
 * then stacks overlays in a fixed order: blackout, the skippable scrolling text, the pop-up
 * effect, tint transitions and messages. The static camera (camX, camY) is set by clampCamera or
 * the shake code and is read by collectVisible, drawWorld and the tile map. Loading takes one step
 * per update call over eleven calls before switching to state 6. Particle effects chosen by
 * setEffect are drawn from short rows by drawEffect.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * enter resets to loading state 0, and update and render both dispatch on state. The constructor
 * is private, so getInstance hands out the one shared instance.
 */
public final class GameScreen implements Screen {

   private static GameScreen instance;
   /**
    * Current mode as update and render read it: 0 loading, 1 world, 2 Constants menu, 3 battle
    * scene, 5 shop, 6 scripted world, 7 purchase menu, 9 reward sequence. Only setState changes
    * it.
    */
   private byte state = 0;
   public boolean toastVisible = false;
   /**
    * Flags read by render, each adding a layer or gate; for example, skipping starts the scrolling
    * text pass and popupPending plays BattleScene's effect sprite once.
    */
   public boolean showDialog, blackout, showOverlay, paused, transitioning, skipping, scrolling, showPortrait, messageOpen = false, showBubble = false, popupPending;
   /**
    * shakeActive jitters the camera in update; shaking also makes the shake count down
    * ScriptRunner register 3 and end itself.
    */
   public static boolean shaking, shakeActive;
   private boolean hasEffect = false;
   /**
    * Drawn full screen when showPortrait is set and above the skip text; the skip pass sets it to
    * null when it finishes.
    */
   public Image portrait;
   public Sprite effectAnimation;
   /**
    * Text for both the dialog box and the skip pass; both draw it through Hud.drawScrollText.
    */
   public char[] dialogChars;
   public String scrollText;
   private Assets assets = Assets.getInstance();
   /**
    * textY and scrollStartX place the marquee. transitionSpeed is the per-frame alpha step for
    * wipe type 2 but the fixed alpha for type 1, and transitionAlpha accumulates the wipe.
    */
   public int toastTimer = 0, transitionSpeed, textY, transitionColor, scrollStartX, transitionAlpha = 0;
   /**
    * Shared camera top-left in map pixels, for a view always 240 by 320; shakeBase holds the
    * resting position a shake returns to.
    */
   public static int camX, camY, shakeBaseX, shakeBaseY;
   public static byte transitionType;
   /**
    * scrollX is the marquee offset, lowered by 2 per frame; wipeStep counts frames spent at full
    * opacity in wipe type 2.
    */
   public short scrollX, wipeStep;
   /**
    * One sprite per particle row for effects 3 to 5, indexed in step with particles.
    */
   private Sprite[] sprites;
   /**
    * Loading-screen tips; setState(0) and setState(3) each pick one at random into tipIndex.
    */
   public char[][] tipLines = {"关闭音乐可以使游戏更加流畅".toCharArray(), "战斗中也可购买药品（不消耗回合）".toCharArray(), "空翼术避开地图中的敌人".toCharArray(), "多倍经验可加快升级速度".toCharArray(), "装备能极大的提升人物战斗力".toCharArray()};
   public byte tipIndex;
   public boolean autoAttack = false;
   public byte hudMode, visibleCount;
   /**
    * Added to holdTimer on each updateAutoAttack call, with four times as much extra while key 16
    * is down.
    */
   private byte speedStep = 1;
   /**
    * Indices into Assets sprites of the actors drawn this frame, sorted by y; sized once in load
    * step 4 to the actor count.
    */
   public byte[] visibleIdx;
   /**
    * particleGravity is the slant factor for effect 0 and is reused as scratch inner-circle size
    * by effect 1.
    */
   private byte loadStep, particleGravity, effectType;
   /**
    * subState sequences state 9: 0 plays the effect sprite, 1 hands out rewards.
    */
   private short lastTick = 0, holdTimer = 0, subState;
   /**
    * skipTimer drops by one each frame while skipping and sets the text's y offset; the pass ends
    * once it falls below skipLimit.
    */
   public short skipLimit, skipTimer;
   /**
    * Per-particle rows; column 0 is a life or active counter where 0 means respawn on the next
    * drawEffect call, and the other columns depend on effectType.
    */
   private short[][] particles;
   /**
    * One screen-wide ARGB row, so fillTintedRect assumes a width of at most 240.
    */
   private static int[] lineBuffer = new int[240];
   public static String flightSkillHint = "\u70b9\u51fb\u53f3\u8f6f\u952e\u9009\u62e9\u201c\u7a7a\u7ffc\u672f\u201d\uff0c\u8d2d\u4e70\u540e\u63099\u952e(\u6570\u5b579)\u4f7f\u7528\uff0c\u98de\u8d8a\u969c\u788d\u5e76\u52a0\u901f\u884c\u8d70\uff0c\u98de\u884c\u8fc7\u7a0b\u4e2d\u4e0d\u9047\u654c\u5e76\u4e14\u6309\u786e\u5b9a\u952e\uff085\u952e\uff09\u53ef\u7a7a\u4e2d\u6740\u654c\u83b7\u53d6\u91d1\u94b1\u6216\u7ecf\u9a8c\u3002";
   public String prologueText = "     \u8861\u5c71\u6d3e\u4e0e\u94c1\u638c\u5e2e\u4e3a\u6c5f\u6e56\u4e24\u5927\u95e8\u6d3e\uff0c\u94c1\u638c\u5e2e\u638c\u95e8\u88d8\u5343\u4ede\u4e0e\u8861\u5c71\u638c\u95e8\u6d77\u65e0\u6daf\u5728\u4e00\u6b21\u6bd4\u6b66\u4e2d\u7ed3\u4e0b\u6028\u6068\uff0c\u88d8\u5343\u4ede\u4ece\u800c\u95ed\u5173\u4fee\u70bc\u5341\u4f59\u5e74\uff0c\u5982\u4eca\u7ec8\u4e8e\u6b66\u529f\u5927\u6210\uff01\u4e3a\u4e86\u62a5\u5f53\u65e5\u88ab\u8fb1\u4e4b\u4ec7\uff0c\u89e3\u51b3\u8fd9\u573a\u591a\u5e74\u6069\u6028\uff0c\u53cc\u65b9\u9080\u8bf7\u6c5f\u6e56\u5404\u95e8\u5404\u6d3e\u6bc5\u7136\u524d\u5f80\u89c1\u8bc1\uff0c\u4e8c\u4eba\u5728\u6b64\u4e00\u6218\u5b9a\u80dc\u8d1f\uff01\u4ece\u800c\u4e86\u7ed3\u53cc\u65b9\u4ea7\u751f\u7684\u6069\u6028\u3002";
   public String endingText = "     \u94c1\u638c\u5e2e\u5e2e\u4e3b\u88d8\u5343\u4ede\u7ec8\u56e0\u4ee5\u5f80\u6069\u6028\uff0c\u4eb2\u624b\u6740\u4e86\u8861\u5c71\u638c\u95e8\u6d77\u65e0\u6daf\uff0c\u5e76\u5728\u6c5f\u6e56\u4e0a\u540d\u58f0\u5927\u566a\u3002\u51e0\u5341\u5e74\u540e\uff0c\u88d8\u5343\u4ede\u4ea6\u6b7b\u53bb\uff0c\u5e2e\u5185\u56e0\u4e89\u6743\u593a\u5229\u4e0d\u65ad\uff0c\u94c1\u638c\u5e2e\u58f0\u5a01\u5de8\u53d8\u3002\u8861\u5c71\u6d3e\u5219\u5728\u540e\u4eba\u7684\u5e26\u9886\u4e0b\u53d1\u5c55\u58ee\u5927\uff0c\u4e3a\u62a5\u638c\u95e8\u4e4b\u4ec7\u7ecf\u5e38\u4e0e\u94c1\u638c\u5e2e\u4ea7\u751f\u51b2\u7a81\uff0c\u6b7b\u4f24\u65e0\u6570\u3002\u81f4\u4f7f\u94c1\u638c\u5e2e\u53ca\u8861\u5c71\u6d3e\u6069\u6028\u8fde\u7ef5\u767e\u5e74\uff0c\u7d2f\u4e16\u6740\u4f10\u4e0d\u65ad\u3002";
   public String epilogueText = "     \u6797\u806a\u653e\u4e0b\u4e86\u5251\uff0c\u867d\u7136\u5fc3\u4e2d\u767e\u611f\u4ea4\u96c6\u4f46\u4e5f\u65e0\u53ef\u5948\u4f55\uff0c\u8fd8\u662f\u653e\u8d70\u4e86\u96ea\u7476\u3002\u5434\u6d77\u5cf0\u6700\u7ec8\u8fd8\u662f\u6b7b\u5728\u4e86\u6797\u806a\u7684\u5251\u4e0b\uff0c\u6b64\u6b21\u4e8b\u4ef6\u540e\u6797\u806a\u4e0e\u6c88\u6708\u56de\u5230\u4e86\u8861\u5c71\u6d3e\u91cd\u632f\u65d7\u9f13\uff0c\u96ea\u7476\u4ece\u6b64\u9690\u9000\u6c5f\u6e56\uff0c\u518d\u4e5f\u6ca1\u6709\u51fa\u73b0\u8fc7......";

   private GameScreen() {
   }

   // keeps the target inside the scroll margins, then clamps the camera to the map bounds
   public static void clampCamera(int targetX, int targetY) {
      // Worked case: with camX 0 and targetX 200, 200 − 0 > 160, so camX becomes 200 + 80 − 240 =
      // 40, leaving the target 160 from the left edge, 80 from the right. A target 80 to 160 from
      // camX leaves the camera still.
      if (targetX - camX < 80) {
         camX = targetX - 80;
      } else if (targetX - camX > 160) {
         camX = targetX + 80 - 240;
      }

      // Vertically the target is kept between 80 from the top and 240 from the top, i.e. 80 above
      // the bottom of the 320-high view; targetY 300 with camY 0 gives camY 300 + 80 − 320 = 60.
      if (targetY - camY < 80) {
         camY = targetY - 80;
      } else if (targetY - camY > 240) {
         camY = targetY + 80 - 320;
      }

      // Bounds clamp after the margin step: a map narrower than 240 pins camX to 0, and a 480-wide
      // map caps it at 240, so targetX 450 gives 290 from the margin rule, then 240.
      camX = camX < 0 ? 0 : camX;
      camX = camX > TileMap.getInstance().mapPixelWidth - 240 ? TileMap.getInstance().mapPixelWidth - 240 > 0 ? TileMap.getInstance().mapPixelWidth - 240 : 0 : camX;
      camY = camY < 0 ? 0 : camY;
      camY = camY > TileMap.getInstance().mapPixelHeight - 320 ? TileMap.getInstance().mapPixelHeight - 320 > 0 ? TileMap.getInstance().mapPixelHeight - 320 : 0 : camY;
   }

   /**
    * Blends a solid color over a rectangle by drawing a constant ARGB row with processAlpha true.
    * alpha runs from 0, invisible, to 255, opaque, and color must fit in 24 bits so the OR leaves
    * the alpha byte intact. The clip confines drawing to the rectangle and is then reset to the
    * full 240×320 screen, replacing any clip the caller had set.
    */
   public static void fillTintedRect(Graphics g, int color, int alpha, int x, int y, int w, int h) {
      g.setClip(x, y, w, h);

      // The whole row is refilled on each call because successive calls may pass different colors
      // or alpha.
      for (int i = 0; i < lineBuffer.length; ++i) {
         lineBuffer[i] = alpha << 24 | color;
      }

      // scan length 0 repeats the same ARGB row over the whole area
      g.drawRGB(lineBuffer, 0, 0, x, y, w, h, true);
      g.setClip(0, 0, 240, 320);
   }

   /**
    * Draws the map view and actors for the current camera. collectVisible picks and orders the
    * actors, the map is scrolled to camX, camY before drawing, and each visible actor's act runs
    * just before its draw. Actors therefore act only while on screen and only in states whose
    * render draws the world.
    */
   private void drawWorld(Graphics g) {
      this.collectVisible();
      TileMap.getInstance().scrollTo(camX, camY);
      // Black background first, so any area the map does not cover stays black.
      Hud.fillRect(g, 0, 0, 0, 240, 320);
      TileMap.getInstance().drawMap(g, 0, 0);

      // visibleIdx is sorted by y, so actors lower on screen overdraw higher ones.
      for (int i = 0; i < this.visibleCount; ++i) {
         this.assets.sprites[this.visibleIdx[i]].act();
         this.assets.sprites[this.visibleIdx[i]].draw(g);
      }

      // In state 1 only, two Constants sprites are drawn at the bottom corners and advanced one
      // frame per render.
      if (this.state == 1) {
         Constants.getInstance().noteSprite.setLocation(22, 320);
         Constants.getInstance().noteSprite.drawIfVisible(g);
         Constants.getInstance().noteSprite.nextFrame();
      }

      if (this.state == 1) {
         Constants.getInstance().menuSprite.setLocation(225, 318);
         Constants.getInstance().menuSprite.drawIfVisible(g);
         Constants.getInstance().menuSprite.nextFrame();
      }

   }

   /**
    * Draws every ScriptRunner sprite and steps its animation; render calls this only while a
    * cutscene is active.
    */
   private static void drawEffects(Graphics g) {
      for (int i = 0; i < ScriptRunner.getInstance().sprites.length; ++i) {
         ScriptRunner.getInstance().sprites[i].drawIfVisible(g);
         ScriptRunner.getInstance().sprites[i].nextFrame();
      }

   }

   /**
    * Fills visibleIdx with the indices of actors whose bounding box is fully inside the camera
    * view. Paused actors are skipped unless collectedWhenPaused. visibleIdx must already be
    * allocated to the actor count (load step 4). Byte indices limit this to 127 actors.
    */
   private void collectVisible() {
      this.visibleCount = 0;

      for (byte i = 0; i < this.visibleIdx.length; ++i) {
         Sprite sp = Assets.getInstance().sprites[i];
         boolean onScreen = !sp.paused || sp.collectedWhenPaused;
         // Four overlap tests against the 240×320 view, each adding a box edge to the sprite
         // position; a sprite is kept as soon as any part of its box reaches into the view.
         onScreen = onScreen && sp.boxRight + sp.x > camX;
         onScreen = onScreen && sp.boxLeft + sp.x < camX + 240;
         onScreen = onScreen && sp.boxTop + sp.y < camY + 320;
         onScreen = onScreen && sp.boxBottom + sp.y > camY;
         if (onScreen) {
            this.visibleIdx[this.visibleCount] = i;
            ++this.visibleCount;
         }
      }

      // sort by y so sprites lower on screen are drawn later
      for (byte i = 0; i < this.visibleCount - 1; ++i) {
         int minIdx = i;

         for (byte j = (byte)(i + 1); j < this.visibleCount; ++j) {
            if (this.assets.sprites[this.visibleIdx[j]].y < this.assets.sprites[this.visibleIdx[minIdx]].y) {
               minIdx = j;
            }
         }

         if (minIdx != i) {
            byte tmp = this.visibleIdx[i];
            this.visibleIdx[i] = this.visibleIdx[minIdx];
            this.visibleIdx[minIdx] = tmp;
         }
      }

   }

   /**
    * Lazily creates the single shared instance on first use.
    */
   public static GameScreen getInstance() {
      if (instance == null) {
         instance = new GameScreen();
      }

      return instance;
   }

   /**
    * Runs the entry work for the new state before storing it, so the next update or render already
    * sees it. Only states 0, 1, 2, 3 and 6 have entry work; any other value is just stored.
    */
   public final void setState(int newState) {
      switch (newState) {
         case 0:
            // Restarts loading at step 0; update then advances one step per call.
            this.loadStep = 0;
            this.tipIndex = (byte) RandomUtil.randomRange(0, this.tipLines.length - 1);
            break;
         case 1:
            // getInstance returns this same object, so this clears this screen's bubble flag.
            getInstance().showBubble = false;
            break;
         case 2:
            Constants.getInstance().open();
            break;
         case 3:
            this.tipIndex = (byte) RandomUtil.randomRange(0, this.tipLines.length - 1);
            break;
         case 6:
            // Sheets are loaded the first time state 6 is entered without them, and clearing
            // keyMask drops keys held over from the previous mode.
            if (TileMap.getInstance().sheetA == null) {
               TileMap.getInstance().loadSheets();
            }

            GameLoop.keyMask = 0;
      }

      this.state = (byte)newState;
   }

   @Override
   public final void render(Graphics g) {
      // Scene part chosen by state; states without a case here draw only the overlays below.
      switch (this.state) {
         case 0:
            Hud.clearScreen(g, 0, 0, 240, 320, 0);
            Hud.drawText(g, "剑问天下-潇湘雪月", 120, 5, 17, 16439945);
            g.setColor(16777215);
            // Wraps the tip to as many characters as fit in 230 pixels. With a 12-pixel char width
            // that is 19 per row, so character 20 lands at x = 12·1 + 5 = 17 on the second row, y
            // = 2·fontHeight + 10.
            byte maxPerRow = (byte)(230 / Fonts.charWidth);

            for (int t = 0; t < this.tipLines[this.tipIndex].length; ++t) {
               g.drawChar(this.tipLines[this.tipIndex][t], Fonts.charWidth * (t % maxPerRow) + 5, Fonts.fontHeight + 10 + Fonts.fontHeight * (t / maxPerRow), 20);
            }

            // loadStep runs from 0 to 10, so the label reads 0% to 100% in steps of 10.
            Hud.drawText(g, "加载中 " + this.loadStep * 10 + "%", 120, 270, 33, 16777215);
            BattleScene.getInstance().drawProgress(g, this.loadStep);
            break;
         case 1:
         case 6:
            Hud.clearScreen(g, 0, 0, 240, 320, 0);
            // hudMode 0 draws the tile world; any other value hands the whole scene to
            // BattleScene.
            if (this.hudMode == 0) {
               this.drawWorld(g);
            } else {
               BattleScene.getInstance().render(g);
            }

            // Extras drawn over the scene in this order: GameProgress transition, flight image,
            // face bubble, toast, portrait, effect, marquee, dialog, confirm box, cutscene sprites
            // and battle fade.
            if (GameProgress.actionPending) {
               GameProgress.getInstance().drawTransition(g);
            }

            if (GameProgress.flying) {
               Assets.flyImage.nextFrame();
               Assets.flyImage.draw(g);
            }

            if (this.showBubble && Battle.getInstance().kind > -4) {
               Assets.faceImage.nextFrame();
               Assets.faceImage.draw(g);
            }

            if (this.toastVisible) {
               Battle.getInstance().drawToast(g);
            }

            // A portrait first blacks out the screen and is drawn at x 120 with a y argument of
            // half its height plus 160.
            if (this.showPortrait) {
               g.setColor(0);
               g.fillRect(0, 0, 240, 320);
               Hud.drawImageTransformed(g, this.portrait, 0, 120, this.portrait.getHeight() / 2 + 160, 33);
            }

            if (this.hasEffect) {
               this.drawEffect(g);
            }

            // Worked case: a 10-character text with a 12-pixel char width and scrollStartX 240
            // restarts once 240 + scrollX < −120. That first holds at scrollX −362, after 181
            // frames.
            if (this.scrolling) {
               byte charW = Fonts.charWidth;
               // restart the marquee once the text has fully left the screen
               if (this.scrollStartX + this.scrollX < -charW * this.scrollText.length()) {
                  this.scrollX = 0;
               } else {
                  this.scrollX -= 2;
               }

               Hud.drawText(g, this.scrollText, this.scrollStartX + this.scrollX, this.textY, 0, 16711680);
            }

            // The footer is drawn first so the dialog text sits on top of it.
            if (this.showDialog) {
               Constants.getInstance().drawFooter(g, 1);
               Hud.drawScrollText(g, 35, 60, this.dialogChars, 0, 20, 170, 16777215, 0);
            }

            if (this.showOverlay) {
               Constants.getInstance().drawConfirm(g);
            }

            if (ScriptRunner.cutsceneActive) {
               drawEffects(g);
            }

            if (BattleScene.fadeActive) {
               BattleScene.getInstance().drawFade(g);
            }
            break;
         case 2:
            // Once the menu has asked to quit, nothing is drawn for this state.
            if (!Constants.getInstance().quitRequested) {
               this.drawWorld(g);
               Constants.getInstance().render(g);
            }
            break;
         case 3:
            // BattleScene draws the whole screen in state 3.
            BattleScene.getInstance().render(g);
            break;
         case 5:
            this.drawWorld(g);
            Constants.getInstance().drawShop(g);
            break;
         case 7:
            this.drawWorld(g);
            PurchaseMenu.getInstance().render(g);
            break;
         case 9:
            Hud.clearScreen(g, 0, 0, 240, 320, 0);
            this.drawWorld(g);
            Assets.flyImage.nextFrame();
            Assets.flyImage.draw(g);
            // The flight image is drawn over the world every frame in state 9. subState 0 waits
            // for BattleScene's effect sprite to reach its last frame, then subState 1 takes over.
            switch (this.subState) {
               case 0:
                  if (BattleScene.getInstance().effectSprite != null) {
                     BattleScene.getInstance().effectSprite.drawIfVisible(g);
                     BattleScene.getInstance().effectSprite.nextFrame();
                     if (BattleScene.getInstance().effectSprite.isLastFrame()) {
                        BattleScene.getInstance().effectSprite.setActive(false);
                        this.subState = 1;
                     }
                  }
                  break;
               case 1:
                  // While no message is open, rewards are requested until entryIndex reaches
                  // actionCount. The sequence then resets subState and keys and returns to world
                  // state 1. An open message is advanced by Battle's update instead.
                  if (!this.messageOpen) {
                     if (BattleScene.getInstance().entryIndex < BattleScene.getInstance().actionCount) {
                        BattleScene.getInstance().showReward();
                     } else {
                        this.subState = 0;
                        GameLoop.keyMask = 0;
                        this.messageOpen = false;
                        this.setState(1);
                     }
                  } else {
                     Battle.getInstance().update();
                  }
            }
      }

      // Overlays follow in a fixed order, each drawn over the scene and the ones before it:
      // blackout, skip text, pop-up effect, transition tint, message box, then battle lines.
      if (this.blackout) {
         g.setColor(0);
         g.fillRect(0, 0, 240, 320);
      }

      // The skip pass draws on black and moves dialogChars up by lowering skipTimer each frame.
      // Once skipTimer drops below skipLimit, the pass undoes itself: effect cleared, portrait
      // reference dropped, music stopped, and the script advanced so it resumes.
      if (this.skipping) {
         g.setColor(0);
         g.fillRect(0, 0, 240, 320);
         if (this.skipTimer < this.skipLimit) {
            this.setEffect((byte)-1);
            this.skipping = false;
            this.skipTimer = 0;
            this.skipLimit = 0;
            this.portrait = null;
            Music.requestStop();
            ScriptRunner.getInstance().advance();
         } else {
            if (this.portrait != null) {
               Hud.drawImageTransformed(g, this.portrait, 0, 120, 160, 33);
            }

            g.setColor(16777215);
            // Anchor 24 is RIGHT with TOP, so the label sits in the bottom-right corner just above
            // the screen edge.
            g.drawString("跳过", 240, 320 - Fonts.fontHeight - 2, 24);
            --this.skipTimer;
            // With a portrait, the text scrolls in the band from y 170 to 288 below it, starting
            // at x 20 with width 210. Without one, it uses 20 to 298, x 35 and width 170. The
            // full-screen clip is restored afterwards.
            if (this.portrait != null) {
               g.setClip(0, 170, 240, 118);
               Hud.drawScrollText(g, 20, this.skipTimer + 278, this.dialogChars, 0, 20, 210, 16777215, 0);
            } else {
               g.setClip(0, 20, 240, 278);
               Hud.drawScrollText(g, 35, this.skipTimer + 278, this.dialogChars, 0, 20, 170, 16777215, 0);
            }

            g.setClip(0, 0, 240, 320);
         }
      }

      // Plays BattleScene's effect sprite over everything once, then deactivates it and clears the
      // flag.
      if (this.popupPending && BattleScene.getInstance().effectSprite != null) {
         BattleScene.getInstance().effectSprite.drawIfVisible(g);
         BattleScene.getInstance().effectSprite.nextFrame();
         if (BattleScene.getInstance().effectSprite.isLastFrame()) {
            BattleScene.getInstance().effectSprite.setActive(false);
            this.popupPending = false;
         }
      }

      if (this.transitioning) {
         // Type 1 is a steady tint using transitionSpeed as its alpha. Type 2 ramps alpha by
         // transitionSpeed and caps it at 255, then holds full for five frames before resetting
         // and advancing the script. For example, speed 51 reaches 255 in 5 frames and wipeStep
         // counts 1 to 5 on frames 6 to 10. transitionType returns to 0, which draws nothing while
         // transitioning stays set.
         switch (transitionType) {
            case 1:
               fillTintedRect(g, this.transitionColor, this.transitionSpeed, 0, 0, 240, 320);
               break;
            case 2:
               this.transitionAlpha += this.transitionSpeed;
               if (this.transitionAlpha > 255) {
                  this.transitionAlpha = 255;
                  ++this.wipeStep;
                  if (this.wipeStep % 5 == 0) {
                     this.transitionAlpha = 0;
                     ScriptRunner.getInstance().advance();
                     transitionType = 0;
                     this.wipeStep = 0;
                  }
               }

               fillTintedRect(g, this.transitionColor, Math.abs(this.transitionAlpha), 0, 0, 240, 320);
         }
      }

      // Message box and battle text lines come last so they stay on top of every other layer.
      if (this.messageOpen) {
         Battle.getInstance().render(g);
      }

      if (Battle.active) {
         Battle.getInstance().renderLines(g, Battle.getInstance().textColor);
      }

   }

   @Override
   public final void update() {
      // One tick of logic for the current state, then the camera shake, which runs in every state.
      switch (this.state) {
         case 0:
            // loading is spread over several frames, one step per call
            switch (this.loadStep) {
               // Step 0 calls setNoSleep(true), which step 10 undoes, stops music, unloads the
               // previous wave and creates ScriptRunner; bare getInstance calls only make sure a
               // singleton exists.
               case 0:
                  GameLoop.getInstance().setNoSleep(true);
                  Music.requestStop();
                  Assets.getInstance();
                  Assets.getInstance().unloadWave();
                  GameLoop.keyMask = 0;
                  ScriptRunner.getInstance();
                  break;
               case 1:
                  GameLoop.getInstance().resetTimer();
                  break;
               case 2:
                  Assets.getInstance().loadWave(Assets.getInstance().stage);
                  break;
               case 3:
                  Assets.getInstance().selectStage(Assets.getInstance().stage);
                  break;
               // Step 4 sizes visibleIdx to the new actor list; collectVisible in step 7 and every
               // later drawWorld index through it.
               case 4:
                  Assets.getInstance();
                  Assets.loadActors(Assets.getInstance().stage);
                  this.visibleIdx = new byte[this.assets.sprites.length];
                  break;
               case 5:
                  // Step 5 places the active party member at the stage start and clamps the camera
                  // there, before step 7 redraws the map at camX, camY. Facing is set here only
                  // when not flying; when flying, the flight image is given the start direction in
                  // step 10.
                  GameProgress.members[GameProgress.activeMember].setLocation(this.assets.startX, this.assets.startY);
                  if (!GameProgress.flying) {
                     GameProgress.members[GameProgress.activeMember].setDirection(this.assets.startDirection);
                  }

                  clampCamera(this.assets.startX, this.assets.startY);
                  this.assets.setLevel(this.assets.stage);
                  break;
               case 6:
                  ScriptRunner.getInstance().seekReset();
                  break;
               case 7:
                  TileMap map = TileMap.getInstance();
                  // The buffer is cleared to black before redrawing, so no tiles from the previous
                  // stage remain.
                  Hud.fillRect(map.buffer, 0, 0, 0, map.bufferWidth, map.bufferHeight);
                  TileMap.getInstance().redrawAt(camX, camY);
                  this.collectVisible();
                  break;
               case 8:
                  GameProgress.members[0].paused = false;
                  break;
               case 9:
                  // Step 9 drops the battle backdrop and resets the loop timer a second time,
                  // after the heavier steps.
                  BattleScene.battleBackdrop = null;
                  GameLoop.getInstance().resetTimer();
                  break;
               // Final step: shows the stage toast, switches to state 6 and runs the script once
               // on this same call. loadStep is reset and the method returns early, so the
               // increment below is skipped and the shake code does not run this call.
               case 10:
                  GameLoop.getInstance().setNoSleep(false);
                  Battle.getInstance().showToast((ScriptRunner.extraStrings[Assets.level] + "").toCharArray(), 40);
                  this.setState(6);
                  ScriptRunner.getInstance().runFrame();
                  if (GameProgress.flying) {
                     GameProgress.getInstance();
                     GameProgress.takeOff();
                     Assets.flyImage.setDirection(this.assets.startDirection);
                  }

                  this.loadStep = 0;
                  return;
            }

            // Steps 0 to 9 end here, so loading takes eleven update calls in all.
            ++this.loadStep;
            break;
         case 1:
            // World tick: every actor updates, visible or not, then party movement, then the
            // camera follows the active member.
            for (int i = 0; i < this.assets.sprites.length; ++i) {
               this.assets.sprites[i].update();
            }

            GameProgress.getInstance().updateWorld();
            clampCamera(GameProgress.members[GameProgress.activeMember].x, GameProgress.members[GameProgress.activeMember].y);
            break;
         case 2:
            Constants.getInstance().update();
            break;
         case 3:
            BattleScene.getInstance().update();
            break;
         case 5:
            Constants.getInstance().updateShop();
            break;
         // Scripted world: the script runs each tick, and an open message is advanced as well.
         case 6:
            ScriptRunner.getInstance().runFrame();
            if (this.messageOpen) {
               Battle.getInstance().update();
            }
            break;
         case 7:
            PurchaseMenu.getInstance().handleInput();
      }

      // Shake: the camera jitters by up to one pixel each way around shakeBase and is clamped to
      // the map; the upper clamp applies only when the map is at least as large as the view. With
      // shaking set, register 3 is decremented each frame, and at 0 or below the camera snaps back
      // to shakeBase and the script advances.
      if (shakeActive) {
         camX = shakeBaseX + RandomUtil.randomRange(-1, 1);
         camY = shakeBaseY + RandomUtil.randomRange(-1, 1);
         camX = camX < 0 ? 0 : (camX > TileMap.getInstance().mapPixelWidth - 240 && TileMap.getInstance().mapPixelWidth - 240 >= 0 ? TileMap.getInstance().mapPixelWidth - 240 : camX);
         camY = camY < 0 ? 0 : (camY > TileMap.getInstance().mapPixelHeight - 320 && TileMap.getInstance().mapPixelHeight - 320 >= 0 ? TileMap.getInstance().mapPixelHeight - 320 : camY);
         if (shaking) {
            // register 3 counts the remaining shake frames
            if (ScriptRunner.getInstance().registers[3] <= 0) {
               shakeActive = false;
               shaking = false;
               camX = shakeBaseX;
               camY = shakeBaseY;
               ScriptRunner.getInstance().advance();
            } else {
               --ScriptRunner.getInstance().registers[3];
            }
         }
      }

   }

   /**
    * Resets BattleScene's runState and cycle so the battle starts from its beginning, then enters
    * state 3, which also picks a new tip.
    */
   public final void startRoamingBattle() {
      BattleScene.getInstance().runState = 0;
      BattleScene.getInstance().cycle = 0;
      this.setState(3);
   }

   /**
    * No cleanup on leaving; fields keep their values until enter resets the load.
    */
   @Override
   public final void leave() {
   }

   /**
    * Draws one frame of the active effect and moves its particles in place, so motion speed
    * follows the render rate. A row whose column 0 is 0 is respawned instead of drawn on that
    * call.
    */
   public final void drawEffect(Graphics g) {
      switch (this.effectType) {
         case 0:
            g.setColor(16777215);

            for (byte i = 0; i < this.particles.length; ++i) {
               if (this.particles[i][0] == 0) {
                  // Effect 0 rows hold life, x, y and length. A spawn picks r from 0 to 560 along
                  // the top and right edges: y = max(0, r − 240) and x = r − y, so r 100 starts at
                  // (100, 0) and r 400 at (240, 160).
                  this.particles[i][0] = (short)RandomUtil.randomRange(13, 17);
                  this.particles[i][1] = (short)RandomUtil.randomRange(0, 560);
                  this.particles[i][2] = (short)(this.particles[i][1] - 240);
                  this.particles[i][2] = this.particles[i][2] < 0 ? 0 : this.particles[i][2];
                  this.particles[i][1] = (short)(this.particles[i][1] - this.particles[i][2]);
                  this.particles[i][3] = (short)RandomUtil.randomRange(4, 20);
               } else if (this.particles[i][2] <= 320 && this.particles[i][1] >= 0) {
                  // The last four frames of life draw a splash ellipse in place that grows as life
                  // drops: length 16 gives widths 2, 4, 8 and 16 and heights 1, 2, 4 and 8.
                  if (this.particles[i][0] < 5) {
                     g.drawArc(this.particles[i][1] - (this.particles[i][3] >> this.particles[i][0]), this.particles[i][2] - (this.particles[i][3] >> this.particles[i][0] >> 1), this.particles[i][3] >> this.particles[i][0] << 1, this.particles[i][3] >> this.particles[i][0], 0, 360);
                  } else {
                     // Earlier frames draw a slanted streak and move it left by length·gravity/8
                     // and down by 2·length; length 16 with gravity 6 moves 12 left and 32 down.
                     g.drawLine(this.particles[i][1], this.particles[i][2], this.particles[i][1] + (this.particles[i][3] * this.particleGravity >> 4), this.particles[i][2] - this.particles[i][3]);
                     this.particles[i][1] = (short)(this.particles[i][1] - (this.particles[i][3] * this.particleGravity >> 3));
                     this.particles[i][2] = (short)(this.particles[i][2] + (this.particles[i][3] << 1));
                  }

                  --this.particles[i][0];
               } else {
                  this.particles[i][0] = 0;
               }
            }
            break;
         case 1:
            for (byte i = 0; i < this.particles.length; ++i) {
               // Effect 1 rows hold an active marker of 45, which is never counted down, plus
               // size, x, y and a jitter counter. Each frame y falls by a random 2 to 5. The
               // counter starts at size, which is above 2, so x jitters by up to twice the size on
               // the first frame and every fourth frame after.
               if (this.particles[i][0] == 0) {
                  this.particles[i][0] = 45;
                  this.particles[i][1] = (short)RandomUtil.randomRange(4, 8);
                  this.particles[i][2] = (short)RandomUtil.randomRange(-30, 270);
                  this.particles[i][3] = (short)RandomUtil.randomRange(-100, 180);
                  this.particles[i][4] = this.particles[i][1];
               } else {
                  this.particles[i][3] = (short)(this.particles[i][3] + RandomUtil.randomRange(2, 5));
                  if (this.particles[i][4] > 2) {
                     this.particles[i][2] = (short)(this.particles[i][2] + RandomUtil.randomRange(-this.particles[i][1] << 1, this.particles[i][1] << 1));
                     this.particles[i][4] = 0;
                  } else {
                     ++this.particles[i][4];
                  }

                  // Two filled circles make an outlined drop: a colored outer one of size pixels
                  // and a white inner one of size − 2 − size/8, e.g. 8 gives 5.
                  g.setColor(5592575);
                  g.fillArc(this.particles[i][2] - (this.particles[i][1] >> 2), this.particles[i][3], this.particles[i][1], this.particles[i][1], 0, 360);
                  g.setColor(16777215);
                  this.particleGravity = (byte)(this.particles[i][1] - 2 - (this.particles[i][1] >> 3));
                  g.fillArc(this.particles[i][2] - (this.particleGravity >> 2), this.particles[i][3], this.particleGravity, this.particleGravity, 0, 360);
                  if (this.particles[i][3] > 320) {
                     this.particles[i][0] = 0;
                  }
               }
            }
            break;
         case 2:
            for (int i = 0; i < this.particles.length; ++i) {
               // Effect 2 rows hold life (300 to 500 frames), size, x, y and a jitter counter. A
               // spawn splits r from 0 to 560 into a top-edge or right-edge start, as effect 0
               // does.
               if (this.particles[i][0] == 0) {
                  this.particles[i][0] = (short)RandomUtil.randomRange(300, 500);
                  this.particles[i][1] = (short)RandomUtil.randomRange(1, 5);
                  this.particles[i][2] = (short)RandomUtil.randomRange(0, 560);
                  this.particles[i][3] = this.particles[i][2] < 240 ? 0 : (short)(this.particles[i][2] - 240);
                  this.particles[i][2] = this.particles[i][2] > 240 ? 240 : this.particles[i][2];
                  this.particles[i][4] = this.particles[i][1];
               } else {
                  if (this.particles[i][4] > 2) {
                     this.particles[i][2] = (short)(this.particles[i][2] + RandomUtil.randomRange(-(this.particles[i][1] * 6 >> 3), this.particles[i][1] * 6 >> 3));
                     this.particles[i][4] = 0;
                  } else {
                     ++this.particles[i][4];
                  }

                  // Drift is size·3/8 left and size/2 down per frame, plus jitter of up to
                  // size·6/8 every fourth frame. Size 4 drifts 1 left and 2 down; size 1 neither
                  // drifts nor jitters and stays until its life runs out.
                  this.particles[i][2] = (short)(this.particles[i][2] - (this.particles[i][1] * 3 >> 3));
                  this.particles[i][3] = (short)(this.particles[i][3] + (this.particles[i][1] >> 1));
                  --this.particles[i][0];
                  switch (RandomUtil.randomRange(0, 2)) {
                     case 0:
                        g.setColor(12679365);
                        break;
                     case 1:
                        g.setColor(7035029);
                        break;
                     case 2:
                        g.setColor(9004471);
                  }

                  // Two crossed rectangles form the shape, recolored at random from three colors
                  // every frame.
                  g.fillRect(this.particles[i][2] + (this.particles[i][1] >> 2), this.particles[i][3], this.particles[i][1] >> 1, this.particles[i][1]);
                  g.fillRect(this.particles[i][2], this.particles[i][3] + (this.particles[i][1] >> 2), this.particles[i][1], this.particles[i][1] >> 1);
                  if (this.particles[i][2] < -20 || this.particles[i][3] > 335) {
                     this.particles[i][0] = 0;
                  }
               }
            }
            break;
         case 3:
            for (int i = 0; i < this.particles.length; ++i) {
               // Effect 3 pairs each row with the sprite of the same index; rows hold an active
               // flag, x, y, speed and direction. Sprites spawn between y 20 and 325 and rise by
               // twice their speed each frame, then respawn once y drops below 10.
               if (this.particles[i][0] == 0) {
                  this.particles[i][0] = (short)RandomUtil.randomRange(1, 3);
                  this.particles[i][1] = (short)RandomUtil.randomRange(10, 230);
                  this.particles[i][2] = (short)RandomUtil.randomRange(20, 325);
                  this.particles[i][3] = (short)RandomUtil.randomRange(2, 3);
                  this.particles[i][4] = (short)RandomUtil.randomRange(0, 4);
                  this.sprites[i].setDirection(this.particles[i][4]);
               } else if (this.particles[i][2] < 10) {
                  this.particles[i][0] = 0;
               } else {
                  this.sprites[i].setLocation(this.particles[i][1], this.particles[i][2]);
                  this.sprites[i].drawIfVisible(g);
                  this.sprites[i].nextFrame();
                  this.particles[i][2] = (short)(this.particles[i][2] - (this.particles[i][3] << 1));
               }
            }
            break;
         case 4:
            for (int i = 0; i < this.particles.length; ++i) {
               // Falling sprites spawn at a random x from 10 to 230 and up to 40 above the top.
               // Each frame they move down by their speed and sideways by a drift of −1 to 1 held
               // in column 5, and respawn once they pass the bottom or leave the 0 to 240 width.
               if (this.particles[i][0] == 0) {
                  this.particles[i][0] = (short)RandomUtil.randomRange(1, 2);
                  this.particles[i][1] = (short)RandomUtil.randomRange(10, 230);
                  this.particles[i][2] = (short)RandomUtil.randomRange(-40, 0);
                  this.particles[i][3] = (short)RandomUtil.randomRange(1, 2);
                  this.particles[i][4] = (short)RandomUtil.randomRange(0, 1);
                  this.sprites[i].setDirection(this.particles[i][4]);
                  this.particles[i][5] = (short)RandomUtil.randomRange(-1, 1);
               } else if (this.particles[i][2] <= 320 && this.particles[i][1] >= 0 && this.particles[i][1] <= 240) {
                  this.sprites[i].setLocation(this.particles[i][1], this.particles[i][2]);
                  this.sprites[i].drawIfVisible(g);
                  this.sprites[i].nextFrame();
                  this.particles[i][2] = (short)(this.particles[i][2] + this.particles[i][3]);
                  this.particles[i][1] = (short)(this.particles[i][1] + this.particles[i][5]);
               } else {
                  this.particles[i][0] = 0;
               }
            }
            break;
         case 5:
            for (int i = 0; i < this.particles.length; ++i) {
               // Same motion as effect 4; only the range of directions given to the animation is
               // wider.
               if (this.particles[i][0] == 0) {
                  this.particles[i][0] = (short)RandomUtil.randomRange(1, 2);
                  this.particles[i][1] = (short)RandomUtil.randomRange(10, 230);
                  this.particles[i][2] = (short)RandomUtil.randomRange(-40, 0);
                  this.particles[i][3] = (short)RandomUtil.randomRange(1, 2);
                  this.particles[i][4] = (short)RandomUtil.randomRange(0, 2);
                  this.sprites[i].setDirection(this.particles[i][4]);
                  this.particles[i][5] = (short)RandomUtil.randomRange(-1, 1);
               } else if (this.particles[i][2] <= 320 && this.particles[i][1] >= 0 && this.particles[i][1] <= 240) {
                  this.sprites[i].setLocation(this.particles[i][1], this.particles[i][2]);
                  this.sprites[i].drawIfVisible(g);
                  this.sprites[i].nextFrame();
                  this.particles[i][2] = (short)(this.particles[i][2] + this.particles[i][3]);
                  this.particles[i][1] = (short)(this.particles[i][1] + this.particles[i][5]);
               } else {
                  this.particles[i][0] = 0;
               }
            }
      }

   }

   @Override
   public final void enter() {
      this.setState(0);
   }

   // -1 turns the weather effect off
   public final void setEffect(byte id) {
      // Otherwise new zeroed rows, plus sprites for effects 3 to 5, are allocated, so every
      // particle spawns on the first drawEffect call. An id above 5 sets hasEffect but matches no
      // case in either method, so nothing is drawn.
      if (id == -1) {
         this.hasEffect = false;
         this.particles = null;
         this.effectAnimation = null;
         this.sprites = null;
      } else {
         this.hasEffect = true;
         this.effectType = id;
         switch (id) {
            case 0:
               this.particles = new short[60][4];
               this.particleGravity = 6;
               break;
            case 1:
               this.particles = new short[60][5];
               break;
            case 2:
               this.particles = new short[60][5];
               this.particleGravity = 6;
               break;
            // Row counts equal sprite counts (60, 7 and 30) because drawEffect indexes sprites[i]
            // alongside particles[i].
            case 3:
               this.effectAnimation = Animation.load("/u/bs");
               this.sprites = new Sprite[60];

               for (int i = 0; i < this.sprites.length; ++i) {
                  this.sprites[i] = Sprite.create(this.effectAnimation);
               }

               this.particles = new short[60][5];
               break;
            case 4:
               this.effectAnimation = Animation.load("/u/hb");
               this.sprites = new Sprite[7];

               for (int i = 0; i < this.sprites.length; ++i) {
                  this.sprites[i] = Sprite.create(this.effectAnimation);
               }

               this.particles = new short[7][6];
               break;
            case 5:
               this.effectAnimation = Animation.load("/u/shuye");
               this.sprites = new Sprite[30];

               for (int i = 0; i < this.sprites.length; ++i) {
                  this.sprites[i] = Sprite.create(this.effectAnimation);
               }

               this.particles = new short[30][6];
         }
      }

   }

   /**
    * Sets the flag that updateAutoAttack later clears.
    */
   public final void enableAutoAttack() {
      this.autoAttack = true;
   }

   /**
    * While holdTimer is positive, the flag is cleared without reading keys. Otherwise, releasing
    * key 128 clears it, and holding key 16 adds four extra steps: with speedStep 1, a call with
    * key 16 down raises holdTimer by 5 and a plain call by 1.
    */
   public final void updateAutoAttack() {
      if (this.holdTimer > 0) {
         this.autoAttack = false;
      } else {
         if (GameLoop.releaseKey(128)) {
            this.autoAttack = false;
         } else if (GameLoop.isKeyDown(16)) {
            this.holdTimer = (short)(this.holdTimer + (this.speedStep << 2));
         }

         this.holdTimer = (short)(this.holdTimer + this.speedStep);
      }

   }
}

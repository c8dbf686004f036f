/*
 * Base class for map objects drawn from a sprite sheet. Each frame is a list of parts, and each
 * part takes a rectangle of the image through partTable and is placed through partLayout. create
 * picks the concrete subclass from a template's type code and passes it the template's image and
 * tables. load sets position, animation and flag bits from level data and then calls the
 * subclass's parseExtra. nextFrame and nextLoopFrame advance frame through frameSeq, while the
 * move methods tween from the start point saved by reset toward the point given to setTarget.
 * reset therefore has to precede setTarget, because setTarget measures its distances from that
 * start.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class Sprite {
   public int x;
   public int y;
   public int posX;
   public int posY;
   /**
    * End point of the current tween; every move method clamps its result to it.
    */
   private int targetX;
   private int targetY;
   private int deltaY;
   /**
    * Absolute distances from start to target, fixed when setTarget runs; their ratio sets the y
    * step of the diagonal moves.
    */
   private int distX;
   private int distY;
   private int startX;
   /**
    * Distance covered along x at the current moveStep.
    */
   private int travel;
   private int startY;
   /**
    * Counts calls since the last frame change; the frame advances when it reaches frameStep.
    */
   private byte frameTick;
   public boolean visible;
   public boolean finished;
   public boolean paused;
   public boolean collectedWhenPaused;
   public boolean placeable;
   public boolean chaser;
   public boolean talks;
   public boolean chest;
   /**
    * One entry of sheet bytes per part, read unsigned when passed to the image draw; entries [0]
    * and [1] also shift parts drawn with transform flags.
    */
   private byte[][] partTable;
   /**
    * For each frame set, a list of parts as {part index, transform flags, x offset, y offset},
    * with offsets relative to x and y.
    */
   private byte[][][] partLayout;
   /**
    * For each animation, the sequence of frame set indices, read unsigned.
    */
   public byte[][] frameSeq;
   /**
    * Step size for the tweens: pixels per step in moveLinear, and the acceleration in the
    * squared-step moves.
    */
   public byte accel;
   /**
    * Facing from 0 to 3, derived from animIndex by setDirection.
    */
   public byte direction;
   public byte state;
   public byte walkStep;
   public byte frameStep;
   public int animIndex;
   public int frame;
   public int moveStep;
   /**
    * Frame range for nextLoopFrame, which plays loopStart up to loopEnd - 1 and then returns to
    * loopStart.
    */
   private byte loopStart;
   private byte loopEnd;
   /**
    * Working values for the part currently being drawn, overwritten on every part.
    */
   private int frameSet;
   private Image image;
   private int partIndex;
   private byte partFlags;
   private int drawX;
   private int drawY;

   /**
    * Hit box offsets from the position. The constructor makes it 12 wide and 6 tall, with its
    * bottom edge at the position.
    */
   public short hitBottom;
   public short hitLeft;
   public short hitRight;
   public short hitTop;

   /**
    * Attack box, read from the other sprite by collidesWithShifted; its defaults match the hit
    * box.
    */
   public short atkBottom;
   public short atkLeft;
   public short atkRight;
   public short atkTop;

   /**
    * Type code read by create: 2, 4, 8, 16, 32 and 64 each pick a subclass, and any other value
    * makes an Animation.
    */
   public short type;

   public short spriteWidth;
   public short spriteHeight;
   /**
    * Box read from the other sprite by collidesWith; nothing in this class sets it.
    */
   public short boxTop;
   public short boxRight;
   public short boxLeft;
   public short boxBottom;

   /**
    * Builds a new sprite of the template's type and passes it the template's image and tables.
    * Position, animation and flags are not passed on, so the result still needs load or
    * setLocation.
    */
   public static Sprite create(Sprite template) {
      switch(template.type) {
      case 2:
         return new StaticEnemy(template.image, template.partTable, template.partLayout, template.frameSeq);
      case 4:
         return new ChaserEnemy(template.image, template.partTable, template.partLayout, template.frameSeq);
      case 8:
         return new Pickup(template.image, template.partTable, template.partLayout, template.frameSeq);
      case 16:
         return new Player2(template.image, template.partTable, template.partLayout, template.frameSeq);
      case 32:
         return new WalkerEnemy(template.image, template.partTable, template.partLayout, template.frameSeq);
      case 64:
         return new Trigger(template.image, template.partTable, template.partLayout, template.frameSeq);
      default:
         return new Animation(template.image, template.partTable, template.partLayout, template.frameSeq);
      }
   }

   public Sprite(Image image, byte[][] partTable, byte[][][] partLayout, byte[][] frameSeq) {
      this.image = image;
      this.partTable = partTable;
      this.partLayout = partLayout;
      this.frameSeq = frameSeq;
      this.hitBottom = 0;
      this.hitLeft = -6;
      this.hitRight = 6;
      this.hitTop = -6;
      this.atkBottom = 0;
      this.atkLeft = -6;
      this.atkRight = 6;
      this.atkTop = -6;
      this.paused = false;
      this.spriteWidth = 12;
      this.spriteHeight = 6;
      // frameStep 1 makes nextFrame change frames on every call unless a subclass raises it.
      this.walkStep = 4;
      this.frameStep = 1;
      this.frameTick = 0;
   }

   public final void setPosition(int newPosX, int newPosY) {
      this.posX = newPosX;
      this.posY = newPosY;
   }

   public final void translate(int dx, int dy) {
      this.x += dx;
      this.y += dy;
   }

   /**
    * Maps action 4 to 7 and facing 0 to 3 onto animation (action - 4) * 4 + facing; for example,
    * action 6 with facing 1 gives 9. Any other pair leaves the animation unchanged.
    */
   public final void setFrameDirection(int action, int facing) {
      switch(facing) {
      case 0:
         switch(action) {
         case 4:
            this.setDirection(0);
            return;
         case 5:
            this.setDirection(4);
            return;
         case 6:
            this.setDirection(8);
            return;
         case 7:
            this.setDirection(12);
            return;
         default:
            return;
         }
      case 1:
         switch(action) {
         case 4:
            this.setDirection(1);
            return;
         case 5:
            this.setDirection(5);
            return;
         case 6:
            this.setDirection(9);
            return;
         case 7:
            this.setDirection(13);
            return;
         default:
            return;
         }
      case 2:
         switch(action) {
         case 4:
            this.setDirection(2);
            return;
         case 5:
            this.setDirection(6);
            return;
         case 6:
            this.setDirection(10);
            return;
         case 7:
            this.setDirection(14);
            return;
         default:
            return;
         }
      case 3:
         switch(action) {
         case 4:
            this.setDirection(3);
            return;
         case 5:
            this.setDirection(7);
            return;
         case 6:
            this.setDirection(11);
            return;
         case 7:
            this.setDirection(15);
            return;
         default:
            return;
         }
      default:
      }
   }

   /**
    * Sets both the current position and the tween start point.
    */
   public final void reset(int newX, int newY) {
      this.x = newX;
      this.startX = newX;
      this.y = newY;
      this.startY = newY;
   }

   public final void setTarget(int newTargetX, int newTargetY) {
      this.targetX = newTargetX;
      this.targetY = newTargetY;
      this.distX = Math.abs(this.targetX - this.startX);
      this.distY = Math.abs(this.targetY - this.startY);
   }

   public final void setLoop(int from, int to) {
      this.loopStart = (byte)from;
      this.loopEnd = (byte)to;
   }

   /**
    * Restarts the chosen animation from its first frame with a fresh tick count.
    */
   public final void setAnimation(int index) {
      this.animIndex = index;
      this.frame = 0;
      this.frameTick = 0;
   }

   public final void setLocation(int newX, int newY) {
      this.x = newX;
      this.y = newY;
   }

   /**
    * False sets paused, so drawIfVisible skips the sprite; true clears it.
    */
   public final void setActive(boolean active) {
      this.paused = !active;
   }

   /**
    * dx and dy stand in for this sprite's position: the hit offsets are added to them, not to x
    * and y. Touching edges do not count as a hit. For example, hitTop -6 with dy 100 gives 94,
    * which equals other.y 80 plus boxBottom 14, so the result is false.
    */
   public final boolean collidesWith(int dx, int dy, Sprite other) {
      if(this.hitTop + dy >= other.boxBottom + other.y) {
         return false;
      } else if(this.hitBottom + dy <= other.boxTop + other.y) {
         return false;
      } else {
         return this.hitLeft + dx >= other.boxRight + other.x?false:this.hitRight + dx > other.boxLeft + other.x;
      }
   }

   /**
    * The same test against the other sprite's attack box, except that the other sprite's bottom
    * edge is other.y itself rather than an offset from it.
    */
   public final boolean collidesWithShifted(int dx, int dy, Sprite other) {
      if(this.hitTop + dy >= (other.y + 0)) {
         return false;
      } else if(this.hitBottom + dy <= (other.atkTop + other.y)) {
         return false;
      } else {
         return this.hitLeft + dx >= (other.atkRight + other.x)?false:this.hitRight + dx > (other.atkLeft + other.x);
      }
   }

   /**
    * data[0] is the animation index. data[1] is a bit set: 1 paused, 2 placeable, 4 chaser,
    * 8 talks, 32 chest, 64 collectedWhenPaused; bit 16 is not read here. parseExtra runs last, so a
    * subclass can override anything set above.
    */
   public final void load(int index, short[] position, byte[] data) {
      this.setLocation(position[0], position[1]);
      this.animIndex = data[0];
      this.collectedWhenPaused = (data[1] & 64) != 0;
      this.paused = (data[1] & 1) != 0;
      this.placeable = (data[1] & 2) != 0;
      this.chaser = (data[1] & 4) != 0;
      this.talks = (data[1] & 8) != 0;
      this.chest = (data[1] & 32) != 0;
      this.parseExtra(data);
   }

   /**
    * Draws every part of the current frame at positions relative to the camera, so x and y are
    * world coordinates.
    */
   public void draw(Graphics g) {
      // Masking with 255 lets frame set indices run from 0 to 255.
      this.frameSet = this.frameSeq[this.animIndex][this.frame] & 255;

      for(int part = 0; part < this.partLayout[this.frameSet].length; ++part) {
         this.partIndex = this.partLayout[this.frameSet][part][0];
         this.partFlags = this.partLayout[this.frameSet][part][1];
         this.drawX = this.x + this.partLayout[this.frameSet][part][2] - GameScreen.camX;
         this.drawY = this.y + this.partLayout[this.frameSet][part][3] - GameScreen.camY;
         // For flags above 3, x first moves left by the unsigned [0] byte and, when bit 2 is set,
         // moves back by the signed byte; for values under 128 these two cancel out. Bit 1 raises
         // y by [1].
         if(this.partFlags > 3) {
            this.drawX -= this.partTable[this.partIndex][0] & 255;
            if((this.partFlags & 2) != 0) {
               this.drawX += this.partTable[this.partIndex][0];
            }

            if((this.partFlags & 1) != 0) {
               this.drawY -= this.partTable[this.partIndex][1];
            }
         } else {
            // For flags 0 to 3, bit 1 moves x left by [1] and bit 2 moves y up by [0].
            if((this.partFlags & 1) != 0) {
               this.drawX -= this.partTable[this.partIndex][1];
            }

            if((this.partFlags & 2) != 0) {
               this.drawY -= this.partTable[this.partIndex][0];
            }
         }

         Hud.drawImageRegion(g, this.image, this.partTable[this.partIndex][2] & 255, this.partTable[this.partIndex][3] & 255, this.partTable[this.partIndex][1] & 255, this.partTable[this.partIndex][0] & 255, this.partFlags, this.drawX, this.drawY);
      }

   }

   /**
    * Uses the same part placement as draw, but skips paused sprites and does not subtract the
    * camera, so x and y are screen coordinates here.
    */
   public final void drawIfVisible(Graphics g) {
      if(!this.paused) {
         this.frameSet = this.frameSeq[this.animIndex][this.frame] & 255;

         for(int part = 0; part < this.partLayout[this.frameSet].length; ++part) {
            this.partFlags = this.partLayout[this.frameSet][part][1];
            this.partIndex = this.partLayout[this.frameSet][part][0];
            this.drawX = this.x + this.partLayout[this.frameSet][part][2];
            this.drawY = this.y + this.partLayout[this.frameSet][part][3];
            if(this.partFlags > 3) {
               this.drawX -= this.partTable[this.partIndex][0] & 255;
               if((this.partFlags & 2) != 0) {
                  this.drawX += this.partTable[this.partIndex][0];
               }

               if((this.partFlags & 1) != 0) {
                  this.drawY -= this.partTable[this.partIndex][1];
               }
            } else {
               if((this.partFlags & 1) != 0) {
                  this.drawX -= this.partTable[this.partIndex][1];
               }

               if((this.partFlags & 2) != 0) {
                  this.drawY -= this.partTable[this.partIndex][0];
               }
            }

            Hud.drawImageRegion(g, this.image, this.partTable[this.partIndex][2] & 255, this.partTable[this.partIndex][3] & 255, this.partTable[this.partIndex][1] & 255, this.partTable[this.partIndex][0] & 255, this.partFlags, this.drawX, this.drawY);
         }
      }

   }

   /**
    * Moves to the next frame once every frameStep calls and wraps to 0 at the end of the
    * animation. If frame is already past the end, for instance after animIndex was switched to a
    * shorter sequence, the tick is forced and the frame resets on this call.
    */
   public final void nextFrame() {
      ++this.frameTick;
      if(this.frame >= this.frameSeq[this.animIndex].length) {
         this.frameTick = this.frameStep;
      }

      if(this.frameTick >= this.frameStep) {
         this.frameTick = 0;
         ++this.frame;
         this.frame = this.frame < this.frameSeq[this.animIndex].length?this.frame:0;
      }

   }

   public abstract void update();

   /**
    * Sets animIndex and, for indices 0 to 15, derives direction as the index mod 4; any other
    * index leaves direction unchanged.
    */
   public final void setDirection(int index) {
      this.animIndex = index;
      switch(this.animIndex) {
      case 0:
         this.direction = 0;
         break;
      case 1:
         this.direction = 1;
         break;
      case 2:
         this.direction = 2;
         break;
      case 3:
         this.direction = 3;
         break;
      case 4:
         this.direction = 0;
         break;
      case 5:
         this.direction = 1;
         break;
      case 6:
         this.direction = 2;
         break;
      case 7:
         this.direction = 3;
         break;
      case 8:
         this.direction = 0;
         break;
      case 9:
         this.direction = 1;
         break;
      case 10:
         this.direction = 2;
         break;
      case 11:
         this.direction = 3;
         break;
      case 12:
         this.direction = 0;
         break;
      case 13:
         this.direction = 1;
         break;
      case 14:
         this.direction = 2;
         break;
      case 15:
         this.direction = 3;
      }

   }

   public abstract void act();

   /**
    * Switches to the action-4 animation for the current facing, through setFrameDirection.
    */
   public final void face(int mode) {
      this.setFrameDirection(4, this.direction);
   }

   /**
    * Also true when frame has run past the end of the sequence.
    */
   public final boolean isLastFrame() {
      return this.frame >= this.frameSeq[this.animIndex].length - 1;
   }

   /**
    * True only when both coordinates match exactly; it then clears moveStep so the next tween
    * starts again from step 1.
    */
   public final boolean reachedTarget() {
      if(this.x == this.targetX && this.y == this.targetY) {
         this.moveStep = 0;
         return true;
      } else {
         return false;
      }
   }

   /**
    * True once y reaches or passes targetY in the direction of travel from startY, and then it
    * clears moveStep. It is always false when startY equals targetY.
    */
   public final boolean passedTargetY() {
      if(this.startY > this.targetY) {
         if(this.y <= this.targetY) {
            this.moveStep = 0;
            return true;
         }
      } else if(this.startY < this.targetY && this.y >= this.targetY) {
         this.moveStep = 0;
         return true;
      }

      return false;
   }

   public final boolean passedTargetX() {
      if(this.startX > this.targetX) {
         if(this.x <= this.targetX) {
            this.moveStep = 0;
            return true;
         }
      } else if(this.startX < this.targetX && this.x >= this.targetX) {
         this.moveStep = 0;
         return true;
      }

      return false;
   }

   /**
    * Moves x left only, by accel per step and never past targetX, while y moves toward targetY in
    * proportion. For example, with start (100, 50), target (40, 80) and accel 4, the ratio 30*4/60
    * = 2, so step 3 gives x 88 and y 56.
    */
   public final void moveLinear(int mode) {
      ++this.moveStep;
      this.travel = this.moveStep * this.accel;
      this.x = Math.max(this.targetX, this.startX - this.travel);
      if(this.distY != 0) {
         // The ratio is truncated before it is multiplied by moveStep, so when distY * accel is
         // less than distX, y does not move.
         this.deltaY = this.distY * this.accel / this.distX * this.moveStep;
         if(this.startY > this.targetY) {
            this.y = Math.max(this.targetY, this.startY - this.deltaY);
         } else if(this.startY < this.targetY) {
            this.y = Math.min(this.targetY, this.startY + this.deltaY);
         }
      }

   }

   /**
    * Follows the same path, but the distance grows as accel * step² / 2; with accel 4, step 3
    * covers 18. dir 0 moves left and any other value moves right.
    */
   public final void moveAccel(int dir) {
      ++this.moveStep;
      this.travel = this.moveStep * this.moveStep * this.accel / 2;
      if(dir == 0) {
         this.x = Math.max(this.targetX, this.startX - this.travel);
         if(this.distY != 0) {
            this.deltaY = this.moveStep * this.moveStep * (this.distY * this.accel / this.distX) / 2;
            if(this.startY > this.targetY) {
               this.y = Math.max(this.targetY, this.startY - this.deltaY);
            } else if(this.startY < this.targetY) {
               this.y = Math.min(this.targetY, this.startY + this.deltaY);
            }
         }
      } else {
         this.x = Math.min(this.targetX, this.startX + this.travel);
         if(this.distY != 0) {
            this.deltaY = this.moveStep * this.moveStep * (this.distY * this.accel / this.distX) / 2;
            if(this.startY > this.targetY) {
               this.y = Math.max(this.targetY, this.startY - this.deltaY);
            } else if(this.startY < this.targetY) {
               this.y = Math.min(this.targetY, this.startY + this.deltaY);
            }
         }
      }

   }

   /**
    * Moves y only, accelerating toward targetY and clamped to it; nothing happens when distY is 0.
    */
   public final void moveFallY() {
      ++this.moveStep;
      if(this.distY != 0) {
         this.deltaY = this.accel * this.moveStep * this.moveStep / 2;
         if(this.startY > this.targetY) {
            this.y = Math.max(this.targetY, this.startY - this.deltaY);
         } else if(this.startY < this.targetY) {
            this.y = Math.min(this.targetY, this.startY + this.deltaY);
         }
      }

   }

   /**
    * Moves x only, accelerating toward targetX in either direction and clamped to it; nothing
    * happens when distX is 0.
    */
   public final void moveAccelX() {
      ++this.moveStep;
      if(this.distX != 0) {
         this.travel = this.accel * this.moveStep * this.moveStep / 2;
         if(this.startX > this.targetX) {
            this.x = Math.max(this.targetX, this.startX - this.travel);
         } else if(this.startX < this.targetX) {
            this.x = Math.min(this.targetX, this.startX + this.travel);
         }
      }

   }

   /**
    * Works like nextFrame, but inside loopStart to loopEnd. A frame at or past loopEnd forces a
    * step, which sends it back to loopStart.
    */
   public final void nextLoopFrame() {
      ++this.frameTick;
      if(this.frame >= this.loopEnd) {
         this.frameTick = this.frameStep;
      }

      if(this.frameTick >= this.frameStep) {
         this.frameTick = 0;
         ++this.frame;
         this.frame = this.frame < this.loopEnd?this.frame:this.loopStart;
      }

   }

   /**
    * Subclass hook that runs at the end of load with the same data bytes.
    */
   public abstract void parseExtra(byte[] data);
}

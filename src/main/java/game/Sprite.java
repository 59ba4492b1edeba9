/*
 * A game object kept in a doubly linked ring whose head is GameScreen.objectList, ordered by
 * ascending sortKey, with GameScreen.freeSpriteSlots counting how many more sprites may join.
 * setup links the sprite in (when a slot is free) and resets its state; update then runs once per
 * tick for physics, the active-area test and collision; render draws it through SpriteBank. unlink
 * takes it out again and returns its slot. readCollisionData fills the frame and animation tables
 * from a stream.
 */
package game;

import java.io.DataInputStream;

public class Sprite {
   /**
    * Position in fixed point with 10 fractional bits; the prev fields hold the value from before
    * the last move.
    */
   public int fixedX;
   public int fixedY;
   public int prevFixedX;
   public int prevFixedY;
   public int screenX = 0;
   public int screenY = 0;
   public int vx;
   public int vy;
   public int flags;
   public int animTimer;
   public int contactFlags;
   public int type;
   public int frameIndex;
   public int status;
   public int[] offsets;
   public int transform;
   public int scale;
   public int anchor;
   public int flip;
   public int action;
   public int hp;
   public int animState;
   public int maxVelocityY;
   public int animIndex;
   public int[] frames;
   public int rotation;
   public int[][][] framePieces;
   public int[][][] animSteps;
   public int[] animLoopModes;
   public short[][] clipRects;
   public int[] hitbox;
   public int[] alternateHitbox;
   public int[] activeArea;
   public int collisionMask;
   public int fireDelay;
   public int counter;
   public int spawnCounter;
   public int groupId;
   public int lives;
   public int state;
   public int kind;
   public int frame;
   public int timer;
   public int animation;
   public int flash;
   public int facing;
   
   public Sprite prev;
   public Sprite next;
   /**
    * Orders the list and doubles as a category bit set that other sprites' collisionMask is tested
    * against.
    */
   public int sortKey;
   public int tick;
   
   
   
   
   
   public Sprite owner;
  
   
   
   public int gravity;
   
   
   
   public int age;
   
   public int subState;
   
   public Sprite() {
      // The largest int marks a sprite that has no place in the list yet; setup changes the key
      // only when it inserts.
      this.sortKey = Integer.MAX_VALUE;
   }

   
   public final void setup(int sortKey, int type, int flags, int x, int y, int gravity, int[] hitbox, int[] alternateHitbox, int[] activeArea) {
      // Insert into the engine's sorted sprite list while free slots remain
      if(sortKey >= 0 && GameScreen.freeSpriteSlots > 0) {
         // Walks from the first real node and stops at this sprite or the head, so a sprite
         // already in the list is not inserted twice. The key compare comes before the head check,
         // so the head's own key decides whether a sprite with a larger key than all others goes
         // in just before it, at the end. A negative key or no free slot skips linking, and status
         // is not set to 1.
         for(Sprite node = GameScreen.objectList.next; node != this; node = node.next) {
            if(sortKey < node.sortKey) {
               this.prev = node.prev;
               this.next = node;
               Sprite before = this.prev;
               this.next.prev = this;
               before.next = this;
               this.sortKey = sortKey;
               this.status = 1;
               --GameScreen.freeSpriteSlots;
               break;
            }

            if(node == GameScreen.objectList) {
               break;
            }
         }
      }

      this.tick = 0;
      // Positions are kept in fixed point with 10 fractional bits
      this.fixedX = x << 10;
      this.fixedY = y << 10;
      this.prevFixedX = this.fixedX;
      this.prevFixedY = this.fixedY;
      this.vx = 0;
      this.vy = 0;
      this.flags = flags;
      this.animTimer = 0;
      this.type = type;
      this.frameIndex = 0;
      this.offsets = null;
      this.transform = 0;
      this.facing = 0;
      this.scale = 1;
      this.anchor = 33;
      this.flip = 0;
      this.frames = null;
      this.action = 0;
      this.hp = 0;
      this.animState = 0;
      this.gravity = gravity;
      // Caps the falling speed at 8 pixels per tick (8192 / 1024).
      this.maxVelocityY = 8192;
      this.animIndex = 0;
      this.frame = 0;
      this.age = 0;
      this.subState = 0;
      this.hitbox = hitbox;
      this.alternateHitbox = alternateHitbox;
      // With no area given, StageLoader.limits is used.
      activeArea = activeArea != null?activeArea:StageLoader.limits;
      this.activeArea = activeArea;
      this.contactFlags = 0;
      this.collisionMask = 0;
      this.fireDelay = 0;
      this.counter = 0;
      this.spawnCounter = 0;
      this.groupId = -1;
      this.rotation = -1;
      
   }
  
   public void update() {
   
      this.tick++;
      this.age++;
      // A sprite whose owner has died or was unlinked is marked for removal with status -1.
      if(this.owner != null && this.owner.status <= 0) {
         this.status = -1;
      }

      if(this.gravity > 0) {
         this.vy += this.gravity;
         if(this.vy > this.maxVelocityY) {
            this.vy = this.maxVelocityY;
         }
      }

      this.prevFixedX = this.fixedX;
      this.prevFixedY = this.fixedY;
      this.fixedX = this.fixedX + this.vx;
      this.fixedY = this.fixedY + this.vy;
      // Clears bit 32, the "inside active area" bit; it is set again below only if the sprite is
      // still inside after moving.
      this.flags &= -33;
      // For sort key 8192 in action 14, being above the top edge (negative pixel y) still counts
      // as inside.
      boolean forced = this.sortKey == 8192 && this.action == 14 && this.fixedY + StageLoader.offsetY >> 10 < 0;
      if(MathUtil.containsPoint(this.activeArea, this.fixedX + StageLoader.offsetX >> 10, this.fixedY + StageLoader.offsetY >> 10) || forced) {
         this.flags |= 32;
         if((this.flags & 64) != 0) {
            StageLoader.updateCollision(this);
         }

         if(this.collisionMask > 0) {
            // Sprites later in the list have not run update yet this tick, so their bit 32 still
            // reflects the last tick; the walk stops as soon as this sprite is marked dead.
            for(Sprite node = GameScreen.objectList.next; node != GameScreen.objectList && this.status >= 0; node = node.next) {
               overlapsAlternateBox(node);
            }
         }
      }

      // Keep the sprite inside the horizontal play area
      if((this.flags & 524288) != 0 && GameScreen.getForcedInput() == 0) {
         // The hitbox entries are fixed-point offsets, [0] the left edge and [2] the right edge;
         // this block needs a non-null hitbox whenever bit 524288 is set.
         if(this.fixedX + this.hitbox[0] + StageLoader.offsetX < 0) {
            this.fixedX = -this.hitbox[0] - StageLoader.offsetX;
         }

         // 245760 is 240 pixels in the 10-bit fixed-point scale, the right limit.
         if(this.fixedX + this.hitbox[2] + StageLoader.offsetX > 245760) {
            this.fixedX = 245760 - this.hitbox[2] - StageLoader.offsetX;
         }

         // A value other than -1 acts as a further right limit, which can be tighter than 240
         // pixels.
         if(StageLoader.activeSpawn != -1 && this.fixedX + this.hitbox[2] + StageLoader.offsetX > StageLoader.activeSpawn) {
            this.fixedX = StageLoader.activeSpawn - this.hitbox[2] - StageLoader.offsetX;
         }
      }

   }

   public void render() {
   
      // Bit 1 makes the sprite visible; without it nothing is drawn.
      if((this.flags & 1) != 0) {
         int i = this.frameIndex;

         try {
            boolean altImage = false;
            if(this.rotation >= 0) {
               // With rotation set, the image index is rotation plus flip; types 22 and 19 instead
               // use half the rotation and pass flip 1 as the alternate-image switch.
               i = this.rotation + this.flip;
               if(this.type == 22 || this.type == 19) {
                  i = this.rotation >> 1;
                  altImage = this.flip == 1;
               }
            }

            if(this.offsets != null) {
               if(this.offsets.length == 2) {
                  // Two offsets: the pixel position is scaled first, and then the x offset times
                  // scale is added unscaled.
                  this.screenX = SpriteBank.scale(this.fixedX + StageLoader.offsetX >> 10) + this.offsets[0] * this.scale;
                  this.screenY = SpriteBank.scale(this.fixedY + StageLoader.offsetY >> 10) + this.offsets[1];
                  SpriteBank.drawSpriteBox(this.type, i, this.screenX, this.screenY, this.transform, this.anchor, altImage);
               } else if(this.offsets.length == 6) {
                  // Six offsets: both offsets are added before scaling, and the last four values
                  // go to the extended draw call; other lengths draw nothing.
                  this.screenX = SpriteBank.scale((this.fixedX + StageLoader.offsetX >> 10) + this.offsets[0] * this.scale);
                  this.screenY = SpriteBank.scale((this.fixedY + StageLoader.offsetY >> 10) + this.offsets[1]);
                  SpriteBank.drawSpriteFullEx(this.type, i, this.screenX, this.screenY, this.offsets[2], this.offsets[3], this.offsets[4], this.offsets[5], this.transform, this.anchor, altImage);
               }
            } else {
               SpriteBank.drawSpriteBox(this.type, i, SpriteBank.scale(this.fixedX + StageLoader.offsetX >> 10), SpriteBank.scale(this.fixedY + StageLoader.offsetY >> 10), this.transform, this.anchor, altImage);
            }
         } catch (Exception ignored) {
            // Drawing failures are ignored
         }

      }
   }
   
   public boolean overlapsAlternateBox(Sprite other) {
      // Collides only with sprites whose sortKey shares a bit with this mask, for example mask
      // 8192 against key 8192. The other sprite must also be alive and inside its active area this
      // tick.
      if((other.sortKey & this.collisionMask) == 0) {
         return false;
      } else if(other == this) {
         return false;
      } else if(other.status < 0) {
         return false;
      } else if((other.flags & 32) == 0) {
         return false;
      } else if(this.alternateHitbox != null && other.alternateHitbox != null) {
         // Boxes are fixed-point offsets, left, top, right and bottom, added to each sprite's
         // position; if either box is null, the result is false.
         return MathUtil.rectOverlaps(this.fixedX + this.alternateHitbox[0], this.fixedY + this.alternateHitbox[1], this.fixedX + this.alternateHitbox[2], this.fixedY + this.alternateHitbox[3], other.fixedX + other.alternateHitbox[0], other.fixedY + other.alternateHitbox[1], other.fixedX + other.alternateHitbox[2], other.fixedY + other.alternateHitbox[3]);
      } else {
         return false;
      }
   }
   public boolean overlapsHitbox(Sprite other) {
      if((other.sortKey & this.collisionMask) == 0) {
         return false;
      } else if(other == this) {
         return false;
      } else if(other.status < 0) {
         return false;
      } else if((other.flags & 32) == 0) {
         return false;
      } else if(this.hitbox != null && other.hitbox != null) {
         return MathUtil.rectOverlaps(this.fixedX + this.hitbox[0], this.fixedY + this.hitbox[1], this.fixedX + this.hitbox[2], this.fixedY + this.hitbox[3], other.fixedX + other.hitbox[0], other.fixedY + other.hitbox[1], other.fixedX + other.hitbox[2], other.fixedY + other.hitbox[3]);
      } else {
         return false;
      }
   }
   /**
    * Does nothing in this class.
    */
   public void onCollide(Sprite other, int damage){
   }
   
   public final void readCollisionData(DataInputStream stream) {
   
      try {
         stream.available();
         // Each frame record starts with two bytes that are skipped, then an unsigned box count (0
         // to 255); each box is an unsigned byte followed by two signed shorts.
         this.framePieces = new int[stream.readByte() & 255][][];

         int frame;
         for(frame = 0; frame < this.framePieces.length; ++frame) {
            stream.readByte();
            stream.readByte();
            this.framePieces[frame] = new int[stream.readByte() & 255][3];

            for(int box = 0; box < this.framePieces[frame].length; ++box) {
               this.framePieces[frame][box][0] = stream.readByte() & 255;
               this.framePieces[frame][box][1] = stream.readShort();
               this.framePieces[frame][box][2] = stream.readShort();
            }
         }

         // Each animation record starts with an unsigned loop-mode byte and a step count; each
         // step is a byte, two signed shorts and a byte.
         this.animSteps = new int[stream.readByte() & 255][][];
         this.animLoopModes = new int[this.animSteps.length];

         for(frame = 0; frame < this.animSteps.length; ++frame) {
            this.animLoopModes[frame] = stream.readByte() & 255;
            this.animSteps[frame] = new int[stream.readByte() & 255][4];

            for(int box = 0; box < this.animSteps[frame].length; ++box) {
               this.animSteps[frame][box][0] = stream.readByte() & 255;
               this.animSteps[frame][box][1] = stream.readShort();
               this.animSteps[frame][box][2] = stream.readShort();
               this.animSteps[frame][box][3] = stream.readByte() & 255;
            }
         }
      } catch (Exception ignored) {
         // Incomplete data leaves the already read boxes in place
      }
   
   }

   /**
    * Must only be called on a linked sprite, since it rewires both neighbours and gives a slot
    * back on every call.
    */
   public void unlink() {
      this.next.prev = this.prev;
      this.prev.next = this.next;
      this.status = 0;
      this.owner = null;
      ++GameScreen.freeSpriteSlots;
   }

}

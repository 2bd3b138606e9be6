/*
 * Runs a fixed pool of sprite particles, each a row of nine ints in particleData: alive flag, x
 * and y position in 13-bit fixed point, x and y velocity, age, expiry age, frame and sprite index.
 * init sizes the pool and resets every setting, so the setters take effect only when called after
 * it, and init must run first because it allocates the arrays update and render read. update ages
 * and moves live particles and fills dead slots at the origin plus a random spread, each
 * remembering the pos passed in. render rounds positions to pixels, shifts them by the given
 * offset or the projected anchor, and draws frames inside a 240 by 320 area.
 */
import javax.microedition.lcdui.Graphics;

public final class ParticleEmitter {
   private static final int ALIVE = 0;
   private static final int VEL_X = 3;
   private static final int VEL_Y = 4;
   private static final int LIFE = 5;
   private static final int EXPIRE = 6;
   private static final int FRAME = 7;
   private static final int SPRITE_INDEX = 8;
   /**
    * Bounds that setSpeedRange clamps into, so setSpeedAndAccel should run before setSpeedRange.
    */
   int minSpeedLimit;
   int maxSpeedLimit;
   int minSpeed;
   int maxSpeed;
   /**
    * Acceleration stored shifted left 13 bits; setSpeedAndAccel turns 2 into 16384.
    */
   int accelX;
   int accelY;
   int originX;
   int originY;
   int spreadX;
   int spreadY;
   int minLife;
   int maxLife;
   int minFrame;
   int maxFrame;
   int minAngle;
   int maxAngle;
   /**
    * Divides each step's displacement; never 0, because setSpeedAndAccel replaces 0 with 1.
    */
   int accelDivisor;
   int spawnPerUpdate;
   int frameCounter;
   int capacity;
   /**
    * When true, frames advance with age and particles expire at maxLife times one less than the
    * frame count.
    */
   boolean looping = false;
   // particle persistent data.
   int[][] particleData = null;
   // particle assosiations.
   Vec2[] anchors = null;
   Sprite sheet;
   int spriteIndex;
   /**
    * Shared by every emitter; render adds one per particle drawn.
    */
   public static int drawnCount = 0;
   
   /**
    * Returns false for maxParticles outside 0 to 1000 and then leaves the emitter unchanged.
    */
   final boolean init(Sprite sprite, int spriteIndex, int maxParticles, boolean looping) {
      if(maxParticles < 0 || maxParticles > 1000) {
         return false;
      } else {
         this.release();
         // reset defaults.
         this.capacity = maxParticles;
         this.frameCounter = 0;
         this.setOrigin(0, 0, 0, 0);
         this.setSpawnPerUpdate(1, false);
         this.setAngleRange(0, 360);
         this.setLifeRange(0, 50);
         this.setSpeedAndAccel(1, 1, 0, 0, 5000);
         this.sheet = sprite;
         this.spriteIndex = spriteIndex;
         int frameCount = sprite.getFrameCount(spriteIndex);
         this.looping = looping;
         if(this.looping) {
            // Looping particles all start on frame 0 and advance by age in render.
            this.setFrameRange(0, 0);
         } else {
            this.setFrameRange(0, frameCount);
         }
         // Nine ints per particle, indexed by the constants above, with slots 1 and 2 holding
         // position.
         this.particleData = new int[maxParticles][9];
         this.anchors = new Vec2[maxParticles];
         for(int i = 0; i < maxParticles; i++) {
            this.particleData[i][ALIVE] = 0;
            this.particleData[i][1] = 0;
            this.particleData[i][2] = 0;
            this.particleData[i][VEL_X] = 0;
            this.particleData[i][VEL_Y] = 0;
            this.particleData[i][LIFE] = 0;
         }
          
         return true;
      }
   }

   private void release() {
      this.sheet = null;
      this.particleData = null;
   }

   final void setSpawnPerUpdate(int spawnPerUpdate, boolean ignored) {
      this.spawnPerUpdate = spawnPerUpdate;
   }

   final void setOrigin(int x, int y, int xUncertainty, int yUncertainty) {
      this.originX = x;
      this.originY = y;
      this.spreadX = xUncertainty;
      this.spreadY = yUncertainty;
   }

   /**
    * Reversed bounds are swapped, as the other range setters do.
    */
   private void setFrameRange(int minFrame, int maxFrame) {
      if(minFrame > maxFrame) {
         this.minFrame = maxFrame;
         this.maxFrame = minFrame;
      } else {
         this.minFrame = minFrame;
         this.maxFrame = maxFrame;
      }
   }

   final void setSpeedAndAccel(int minSpeedLimit, int maxSpeedLimit, int accelX, int accelY, int accelDivisor) {
      if(minSpeedLimit > maxSpeedLimit) {
         this.minSpeedLimit = maxSpeedLimit;
         this.maxSpeedLimit = minSpeedLimit;
      } else {
         this.minSpeedLimit = minSpeedLimit;
         this.maxSpeedLimit = maxSpeedLimit;
      }

      this.accelX = accelX << 13;
      this.accelY = accelY << 13;
      if(accelDivisor == 0) {
         this.accelDivisor = 1;
      } else {
         this.accelDivisor = accelDivisor;
      }
   }

   /**
    * The range is clamped into [minSpeedLimit, maxSpeedLimit]; with bounds 1..5, a request of 0..9 becomes 1..5.
    */
   final void setSpeedRange(int minSpeed, int maxSpeed) {
      if(minSpeed > maxSpeed) {
         this.minSpeed = maxSpeed;
         this.maxSpeed = minSpeed;
      } else {
         this.minSpeed = minSpeed;
         this.maxSpeed = maxSpeed;
      }

      if(this.minSpeed < this.minSpeedLimit) {
         this.minSpeed = this.minSpeedLimit;
      }

      if(this.maxSpeed < this.minSpeedLimit) {
         this.maxSpeed = this.minSpeedLimit;
      }

      if(this.minSpeed > this.maxSpeedLimit) {
         this.minSpeed = this.maxSpeedLimit;
      }

      if(this.maxSpeed > this.maxSpeedLimit) {
         this.maxSpeed = this.maxSpeedLimit;
      }

   }

   /**
    * A -1 on either side makes both -1; particles spawned then get expiry -1 and never age out.
    */
   final void setLifeRange(int minLife, int maxLife) {
      if(minLife != -1 && maxLife != -1) {
         if(minLife > maxLife) {
            this.minLife = maxLife;
            this.maxLife = minLife;
         } else {
            this.minLife = minLife;
            this.maxLife = maxLife;
         }
      } else {
         this.minLife = -1;
         this.maxLife = -1;
      }
   }

   final void setAngleRange(int minAngle, int maxAngle) {
      if(minAngle > maxAngle) {
         this.minAngle = maxAngle;
         this.maxAngle = minAngle;
      } else {
         this.minAngle = minAngle;
         this.maxAngle = maxAngle;
      }

      // One shift of 360 pulls a range back toward -360 to 360: -400 to -380 becomes -40 to -20,
      // and 370 to 400 becomes 10 to 40.
      if(this.minAngle < -360) {
         this.minAngle += 360;
         this.maxAngle += 360;
      }

      if(this.maxAngle > 360) {
         this.maxAngle -= 360;
         this.minAngle -= 360;
      }

   }

   /**
    * Moves and ages live particles. When pos is not null, it also fills free slots, at most
    * spawnPerUpdate per call; with null, no particle spawns.
    */
   final void update(Vec2 pos) {
      int spawned = 0;
      // Constant-acceleration step: displacement is v times dt plus a times dt squared over 2,
      // then velocity gains a times dt.
      int dt = Renderer.deltaTime;
      int dtdt = dt * dt;
      int ddx = this.accelX * dtdt >> 1;
      int ddy = this.accelY * dtdt >> 1;
      int dvx = this.accelX * dt;
      int dvy = this.accelY * dt;

      for(int i = 0; i < this.capacity; i++) {
         boolean spawn = false;
         if(this.particleData[i][ALIVE] == 1) {
            // Age is checked before moving, and a slot that dies here is not refilled until a
            // later update.
            if(this.particleData[i][LIFE] >= this.particleData[i][EXPIRE] && this.particleData[i][EXPIRE] != -1) {
               this.particleData[i][ALIVE] = 0;
            } else {
               int vx = this.particleData[i][VEL_X];
               int vy = this.particleData[i][VEL_Y];
               if(this.accelX != 0) {
                  vx = vx * dt + ddx;
                  this.particleData[i][VEL_X] += dvx;
               } else {
                  vx *= dt;
               }

               if(this.accelY != 0) {
                  vy = vy * dt + ddy;
                  this.particleData[i][VEL_Y] += dvy;
               } else {
                  vy *= dt;
               }

               // With the default divisor 5000, a displacement of 40960 moves the particle 8
               // fixed-point units.
               this.particleData[i][1] += vx / this.accelDivisor;
               this.particleData[i][2] += vy / this.accelDivisor;
               this.particleData[i][LIFE]++;
            }
         } else if(pos != null && spawned < this.spawnPerUpdate) {
            spawn = true;
            spawned++;
         }

         if(pos != null && spawn) {
            int offX = Renderer.randomRange(0, this.spreadX);
            int offY = Renderer.randomRange(0, this.spreadY);
            int speed = Renderer.randomRange(this.minSpeed, this.maxSpeed);
            int angle = Renderer.randomRange(this.minAngle, this.maxAngle);
            this.particleData[i][ALIVE] = 1;
            // Start at the origin plus a random offset up to the spread, converted to 13-bit fixed
            // point.
            this.particleData[i][1] = (this.originX + offX) << 13;
            this.particleData[i][2] = (this.originY + offY) << 13;
            // Degrees become Renderer angle units via fullTurn over 360; the second component uses
            // quarterTurn minus the angle.
            this.particleData[i][VEL_X] = -speed * Renderer.sin(angle * Renderer.fullTurn / 360);
            this.particleData[i][VEL_Y] = -speed * Renderer.sin(Renderer.quarterTurn - angle * Renderer.fullTurn / 360);
            this.particleData[i][FRAME] = Renderer.randomRange(this.minFrame, this.maxFrame);
            this.particleData[i][SPRITE_INDEX] = this.spriteIndex;
            // The particle keeps pos itself, and render projects it each frame when no offset is
            // given.
            this.anchors[i] = pos;
            if(this.looping) {
               // With maxLife 4 and 5 frames, starting from frame 0, it expires at age 16, the age
               // where render reaches the last frame 4.
               this.particleData[i][EXPIRE] = this.maxLife * (this.sheet.getFrameCount(this.spriteIndex) - 1);
            } else if(this.maxLife == -1) {
               // Infinite life: continue skips the age reset below, leaving age and expiry both
               // -1.
               this.particleData[i][EXPIRE] = -1;
               this.particleData[i][LIFE] = -1;
               continue;
            } else {
               // Expiry is minLife plus the absolute value of a random number mod the range, so 10
               // to 20 yields 10 to 19, and equal bounds give minLife.
               this.particleData[i][EXPIRE] = this.maxLife - this.minLife == 0 ? this.minLife : this.minLife + Math.abs(Renderer.random.nextInt() % (this.maxLife - this.minLife));
            }

            this.particleData[i][LIFE] = 0;
         }
      }

      this.frameCounter++;
   }

   final void render(Graphics g, int offX, int offY) {
      for(int i = 0; i < this.capacity; i++) {
         if(this.particleData[i][ALIVE] == 1) {
            // Adding 4096 before the 13-bit shift rounds to the nearest pixel.
            int px = this.particleData[i][1] + 4096 >> 13;
            int y = this.particleData[i][2] + 4096 >> 13;
            int x;
            // A nonzero offset is used directly; only a zero offset falls back to projecting the
            // particle's anchor.
            if(offX != 0 || offY != 0) {
               x = px + offX;
               y += offY;
            } else {
               Renderer.project(this.anchors[i]);
               x = px + Renderer.projectedX;
               y += Renderer.projectedY;
            }

            // Particles outside the 240 by 320 area are skipped and not counted.
            if(x >= 0 && y >= 0 && x < 240 && y < 320) {
               int frame = this.particleData[i][FRAME];
               // Looping frames advance one per maxLife updates of age and stop at the sheet's
               // last frame.
               if(this.looping && (frame = this.particleData[i][FRAME] + this.particleData[i][LIFE] / this.maxLife) >= this.sheet.getFrameCount(this.particleData[i][SPRITE_INDEX])) {
                  frame = this.sheet.getFrameCount(this.particleData[i][SPRITE_INDEX]) - 1;
               }

               this.sheet.drawFrame(g, this.particleData[i][SPRITE_INDEX], frame, x, y, 0, 0, 0);
               drawnCount++;
            }
         }
      }

   }
}

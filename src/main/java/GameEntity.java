/*
 * Models one level object or spawned effect. Integer events sent to dispatchEvent reach
 * handleEvent, which picks a handler by objectType. Several handlers drive a small stage machine
 * through setStage and dispatchAction, whose entry, exit and per-tick events play animations and
 * move on to the next stage. Each entity keeps its own sprite animation state (model, anim, frame,
 * time) and draws through the shared sprites in GameWorld.sprites, or through Renderer layers for
 * tile types. A static pool of 64 entities hosts the effect types 91 to 94; the spawn helpers fill
 * it, and updatePool compacts it and collects it into GameWorld.layers, while runScript interprets
 * command lists stored in short arrays and changes other entities and GameWorld state.
 */
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Instances are reached either by index through GameWorld.entities or through the static pool,
 * whose entities get slot numbers from 10000 upward. Many handlers cast target and read params by
 * fixed index, so the cast type and the params layout must match objectType.
 */
public final class GameEntity {
   /**
    * Selects the handler in handleEvent and is walked upward through parentIndex by inParentChain.
    * resetFields sets it to -1, and acquireEntity then assigns 91 to 94.
    */
   public int objectType;
   /**
    * Pool entities get 10000 plus their pool index. Level entities compare it against
    * sessionCounter and store it as checkpointSlot, and handleAttachedLine uses an owner's slot as
    * the base index of its members in GameWorld.entities.
    */
   public int slot;
   /**
    * World coordinates with y growing upward. Drawing converts them with 480 - (posY - cameraY),
    * so a larger posY lands higher on screen.
    */
   public int posX;
   public int posY;
   public int centerX;
   public int centerY;
   /**
    * Index into GameWorld.layers when updatePool queues the entity. drawAt sends groups up to 3
    * through renderer layer 0, drawTileLayer treats group 0 specially, and handleScenery and
    * handleTileLayer fold groups 4 and 5 onto 2 and 3.
    */
   public int group;
   /**
    * compactPool frees a pool entity only when active and visible are both false, and isOnScreen
    * rejects the entity in that case. dispatchEvent also drops event 3 for entities that are not
    * visible.
    */
   public boolean active;
   public boolean visible;
   /**
    * Per-type marker that the handlers set and clear, for example once a checkpoint, collectible
    * or explosive has fired. handleCollectible and handleExplosive read it to ignore repeated
    * contact.
    */
   public boolean done;
   public boolean hidden;
   /**
    * Each handler casts this to the class it expects (Body, Actor, Pilot, Gunner or Vehicle), and
    * several return early when it is null.
    */
   public Object target;
   /**
    * Per-type parameters read by fixed index, and the meaning of an index depends on objectType.
    * For example, params[5] is a width for descendants of 9, a point count for descendants of 24
    * and a radius for descendants of 1.
    */
   public short[] params;
   /**
    * Index of the owning entity in GameWorld.entities. handleAttachedLine acts on event 6 only
    * when it is 0 or more.
    */
   public short ownerIndex;
   public short heightParam;
   /**
    * -1 draws with the sprite's default palette. drawAt falls back to -1 when the sprite has no
    * palette at this index.
    */
   public int paletteIndex = -1;
   /**
    * Only compared with 0, which makes drawIfVisible and drawEntity draw nothing.
    */
   public int alpha = 255;
   public int facing;
   /**
    * Per-type scratch integers whose layout depends on objectType. They hold stage timing,
    * cooldowns, one-shot flags, spawn offsets, debris spread values (32 entries) or tile layer
    * data (19 entries, laid out in allocRenderData).
    */
   public int[] counters;
   public byte state;
   /**
    * -1 until the first setStage call, and dispatchAction routes stage numbers 0 to 19 to their
    * handlers. timer is zeroed on each stage change and advanced once per event 2 by
    * dispatchEvent.
    */
   public int stage = -1;
   public int timer;
   public byte flag;
   /**
    * Shared scratch storage for rectangle and point work. Any method that fills one of these
    * overwrites its previous contents, so a result must be used before the next call that writes
    * the same array.
    */
   public static int[] tmpRect = new int[4];
   public static int[] scratchRect = new int[4];
   public static int[] scratchBuffer = new int[4];
   public static Vec2 tmpPoint = new Vec2();
   public boolean ready;
   /**
    * Cached box written by computeBounds in the order minX, minY, maxX, maxY. Once it is set,
    * fillBounds returns it instead of filling its argument.
    */
   public short[] bounds;
   public static short[] tmpBounds = new short[4];
   /**
    * Index into GameWorld.sprites. A negative value means no model, and drawIfVisible, drawEntity
    * and stepAnimation then do nothing.
    */
   public int modelIndex;
   public boolean flipX;
   public boolean flipY;
   /**
    * stepAnimation advances frames only while this is true; the model loaders and spawn helpers
    * set it.
    */
   public boolean dirty;
   public int anim;
   /**
    * currentFrame is the frame stepAnimation just computed. previousFrame is the one it replaced,
    * and that is the frame drawAt and the launcher paint.
    */
   public int currentFrame;
   /**
    * True only for the stepAnimation call in which the frame index ran past the last frame,
    * whether or not the animation loops.
    */
   public boolean animationEnded;
   public boolean loop = true;
   public int previousFrame;
   /**
    * Animation clock. stepAnimation passes frameTime / 50 to getFrameAt and then advances it by at
    * least 50.
    */
   public int frameTime;
   public static boolean shakeEnabled;
   /**
    * Per-entity module coordinates that handleDebrisFall rewrites each tick. They are swapped into
    * the shared sprite only while this entity draws.
    */
   private short[] cachedXs;
   private short[] cachedYs;
   /**
    * Images keyed by model << 8 | module. cacheImages fills it for models registered through
    * registerPending, and drawSegmentedLine reads it.
    */
   static Hashtable imageCache;
   /**
    * Distinct model indices registered by registerPending. The array holds 10 of them, and
    * pendingCount counts the used entries.
    */
   static int[] pendingIds;
   static int pendingCount;
   /**
    * Progress of the one-shot crash effects, advanced by triggerBodyEffects and handleOrbit.
    * pendingVehicleEffect is the chassis effect entity whose frame 4 starts the second vehicle
    * phase.
    */
   public static byte riderEffectPhase;
   public static byte vehicleEffectPhase;
   public static GameEntity pendingVehicleEffect;
   /**
    * Ticks that handleExplosive counts while the entity is done; they time when it joins and
    * leaves the exploded list.
    */
   private int holdTicks = 0;
   /**
    * rootEntity is a permanent sentinel at the tail of the exploded list, and headEntity is its
    * newest member. Following prev from rootEntity visits the linked entities from oldest to
    * newest, which is how handleExplosive finds neighbours to chain-trigger.
    */
   public static GameEntity rootEntity;
   public static GameEntity headEntity;
   /**
    * Links of the exploded list; both are null while the entity is not in it.
    */
   private GameEntity prev = null;
   private GameEntity next = null;
   /**
    * Actors queued by event 4 of type 56 until flushPendingActors wakes their bodies and empties
    * the vector.
    */
   private static Vector pendingActors;
   /**
    * A checkpoint whose slot equals this value picks its animation from the game state in
    * handleCheckpoint.
    */
   public static int sessionCounter;
   /**
    * Slot of the last checkpoint reached. Collectibles and explosives store it when they fire and
    * compare it on event 9 to decide whether to come back.
    */
   public static int checkpointSlot;
   /**
    * Set by a type-42 entity whose box intersects the view; the last one processed in a tick wins.
    */
   public static GameEntity selectedEntity;
   public static int frameCounter;
   public static int viewX;
   public static int viewY;
   public static int viewScale;
   public static int layerAnchorX;
   public static int layerAnchorY;
   public static int layerGroup;
   public static boolean backgroundLoaded;
   public static boolean backgroundCreated;
   /**
    * Scaled constants computed once in the static initializer through MathUtil.scale. scaleUnit
    * sets launcher speed, and pushForce is the force magnitude for types 13 and 14.
    */
   public static final float scaleUnit;
   public static final float smallTextSize;
   public static final float iconSize;
   public static final float labelSize;
   /**
    * A type-78 entity sets this from params[4] == 1 just before GameWorld.player.drawMarker is
    * called.
    */
   public static boolean reverseSpin;
   public static final float pushForce;
   /**
    * Parent type of each objectType, with -1 ending a chain. Example: 22 leads to 19, 9, 2, 3, 4,
    * 5, 6, 7 and then -1, so type 22 counts as a descendant of both 19 and 9.
    */
   public static final int[] parentIndex;
   public static int[] dialogIcons;
   /**
    * Written by script command 101. storedCoords holds the last x and y, and storedTimes holds the
    * globalTick at which each was stored; -1 in storedTimes marks a slot a dry run may still fill.
    */
   public static short[] storedCoords;
   public static short[] storedTimes;
   public static int globalTick;
   /**
    * Maps a script command 70 cue, 0 to 5, to the sound id passed to GameWorld.playSound.
    */
   public static final int[] soundCueTable;
   /**
    * allocRenderData hands out nextImageId as a layer id and then increments it. firstImageId
    * records the first id given to a group-0 layer while it is still -1.
    */
   public static int nextImageId;
   public static int firstImageId;
   /**
    * drawTileLayer compares GameWorld.graphics with lastGraphics for group-0 layers. needsRefresh
    * forces one Renderer.invalidate and is cleared after that check.
    */
   public static Graphics lastGraphics;
   public static boolean needsRefresh;
   /**
    * 64 entities created once by initPool. The first poolSize entries are in use and the rest are
    * free.
    */
   private static GameEntity[] pool;
   public static int poolSize;
   /**
    * Type-76 entities activated by script command 63. drawTargetPointers draws edge pointers
    * toward them and empties the vector in the cases it checks.
    */
   public static Vector pointerTargets;

   static {
      int[][] emptyTables = {new int[0], new int[0], new int[0], new int[0], new int[0], new int[0], new int[0], new int[0],
            new int[0], new int[0], new int[0], new int[0], new int[0], new int[0], new int[0], new int[0],
            new int[0], new int[0], new int[0], new int[0], new int[0]};
      new Bootstrap();
      imageCache = new Hashtable();
      pendingIds = new int[10];
      pendingCount = 0;
      new Vec2();
      // rootEntity is both the sentinel of the exploded list and its starting head.
      rootEntity = new GameEntity();
      headEntity = rootEntity;
      pendingActors = new Vector();
      layerAnchorX = 0;
      layerAnchorY = 0;
      layerGroup = 0;
      backgroundLoaded = false;
      backgroundCreated = false;
      scaleUnit = MathUtil.scale(17.5F);
      new Vec2();
      smallTextSize = MathUtil.scale(10.0F);
      iconSize = MathUtil.scale(16.0F);
      labelSize = MathUtil.scale(12.0F);
      pushForce = MathUtil.scale(400.0F);
      parentIndex = new int[]{1, 2, 3, 4, 5, 6, 7, -1, 9, 2, 9, 9, 9, 9, 1, 9, 17, 3, 19, 9, 19, 19, 19, 19, 25, 2, 27, 3, 29,
            27, 31, 2, 33, 34, 2, 33, 37, 34, 39, 3, 39, 39, 43, 3, 45, 39, 45, 45, 45, 45, 51, 39, 53, 39, 45, 45,
            19, 58, 59, 4, 45, 39, -1, -1, -1, -1, -1, -1, 110, 110, -1, -1, -1, -1, -1, -1, 43, 58, 58, 80, 4, 58,
            58, 84, 4, 86, 4, 58, 89, 4, 4, 58, 58, 58, 58, -1, -1, -1, -1, -1, -1, -1, 95, 96, 97, 98, 99, 100,
            101, -1, -1};
      dialogIcons = new int[]{5, 1, 2, 3, 4, 7, 9, 13, 15, 6};
      soundCueTable = new int[]{32, 31, 26, 13, 23, 9};
      poolSize = 0;
      pointerTargets = new Vector();
   }

   /**
    * Sets or clears the flag bit with value 8 on the target body (-9 clears exactly that bit).
    * Targets that are not a Body are left alone.
    */
   public final void setHighlighted(boolean highlighted) {
      if (this.target == null) {
         return;
      } else if (!(this.target instanceof Body)) {
         return;
      } else {
         Body body = (Body)this.target;
         if (highlighted) {
            body.flags |= 8;
         } else {
            body.flags &= -9;
         }
      }
   }

   /**
    * Zeroes the first size counters, allocating the array when it is absent.
    */
   private void fillCounters(int size) {
      initCounters(size, 0);
   }

   /**
    * An existing counters array is reused whatever its length, so it must already hold at least
    * size entries. Only a null array is allocated, and then to exactly size.
    */
   private void initCounters(int size, int value) {
      if (this.counters == null) {
         this.counters = new int[size];
      }

      for(int i = 0; i < size; ++i) {
         this.counters[i] = value;
      }

   }

   /**
    * Runs the old stage's exit (event 1) before the new stage's entry (event 0), then zeroes
    * timer, so an entry handler still sees the old timer. Setting the current stage again does
    * nothing. Example: moving from 0 to 1 calls handleStageZero(1), which ignores it, then
    * handleStageOne(0), which plays anim params[4] - 1 and sound 23.
    */
   public final void setStage(int newStage) {
      if (this.stage == newStage) {
         return;
      }

      if (this.stage >= 0) {
         this.dispatchAction(this.stage, 1);
      }

      this.stage = newStage;
      this.dispatchAction(this.stage, 0);
      this.timer = 0;
   }

   /**
    * Builds a new world-space box, ordered minX, minY, maxX, maxY, from the shape parameters of
    * the type's family. Each matching ancestor block allocates and writes bounds again, so when a
    * type matches several blocks the last one wins; descendants of 45 also descend from 39 and get
    * the same half-size box twice. Types that match no block keep their previous bounds.
    */
   public final void computeBounds() {
      if (inParentChain(this.objectType, 9)) {
         this.bounds = new short[4];
         if (this.params[8] == 1) {
            // params[8] == 1 replaces the rotated shape with a fixed box of half-size 1600 by 720.
            this.bounds[0] = (short)(this.posX - 1600);
            this.bounds[2] = (short)(this.posX + 1600);
            this.bounds[1] = (short)(this.posY - 720);
            this.bounds[3] = (short)(this.posY + 720);
            return;
         }

         short width = this.params[5];
         short height = this.params[6];
         short angleDegrees = this.params[7];
         // Degrees become radians, and each corner of the width-by-height box is rotated about the
         // centre. Example: width 100 and height 40 at 90 degrees give cos 0 and sin 1, so corner
         // (-50, -20) becomes (20, -50), and the box spans posX ± 20 and posY ± 50.
         float angle = MathUtil.pi() * angleDegrees / 180.0F;
         float cos = MathUtil.cos(angle);
         float sin = MathUtil.sin(angle);
         // Starting from the extreme short values lets the first corner set both min and max.
         this.bounds[0] = 32767;
         this.bounds[2] = -32768;
         this.bounds[1] = 32767;
         this.bounds[3] = -32768;
         int[] corners = new int[8];
         corners[0] = -width / 2;
         corners[1] = -height / 2;
         corners[2] = width / 2;
         corners[3] = -height / 2;
         corners[4] = width / 2;
         corners[5] = height / 2;
         corners[6] = -width / 2;
         corners[7] = height / 2;

         for(int i = 0; i < 4; ++i) {
            int cornerX = corners[i * 2];
            int cornerY = corners[i * 2 + 1];
            float rotatedX = MathUtil.round(cornerX * cos - cornerY * sin);
            float rotatedY = MathUtil.round(cornerX * sin + cornerY * cos);
            this.bounds[0] = (short)Math.min(this.bounds[0], (int)rotatedX + this.posX);
            this.bounds[2] = (short)Math.max(this.bounds[2], (int)rotatedX + this.posX);
            this.bounds[1] = (short)Math.min(this.bounds[1], (int)rotatedY + this.posY);
            this.bounds[3] = (short)Math.max(this.bounds[3], (int)rotatedY + this.posY);
         }
      }

      if (inParentChain(this.objectType, 24)) {
         this.bounds = new short[4];
         this.bounds[0] = 32767;
         this.bounds[2] = -32768;
         this.bounds[1] = 32767;
         this.bounds[3] = -32768;

         // params[5] is the number of points, stored as x, y pairs from params[6] onward, relative
         // to the position. Zero points leave the box inverted, with each min above its max.
         for(int i = 0; i < this.params[5]; ++i) {
            int pointX = this.posX + this.params[6 + i * 2];
            int pointY = this.posY + this.params[6 + i * 2 + 1];
            this.bounds[0] = (short)Math.min(this.bounds[0], pointX);
            this.bounds[2] = (short)Math.max(this.bounds[2], pointX);
            this.bounds[1] = (short)Math.min(this.bounds[1], pointY);
            this.bounds[3] = (short)Math.max(this.bounds[3], pointY);
         }
      }

      if (inParentChain(this.objectType, 1)) {
         this.bounds = new short[4];
         // A circle of radius params[5] gives a square box around the position.
         short radius = this.params[5];
         this.bounds[0] = (short)(this.posX - radius);
         this.bounds[2] = (short)(this.posX + radius);
         this.bounds[1] = (short)(this.posY - radius);
         this.bounds[3] = (short)(this.posY + radius);
      }

      if (inParentChain(this.objectType, 39)) {
         this.bounds = new short[4];
         // params[1] and params[2] are full width and height. Integer halving drops an odd pixel,
         // so width 101 spans posX ± 50.
         int halfWidth = this.params[1] / 2;
         int halfHeight = this.params[2] / 2;
         this.bounds[0] = (short)(this.posX - halfWidth);
         this.bounds[2] = (short)(this.posX + halfWidth);
         this.bounds[1] = (short)(this.posY - halfHeight);
         this.bounds[3] = (short)(this.posY + halfHeight);
      }

      if (inParentChain(this.objectType, 45)) {
         this.bounds = new short[4];
         int halfWidth = this.params[1] / 2;
         int halfHeight = this.params[2] / 2;
         this.bounds[0] = (short)(this.posX - halfWidth);
         this.bounds[2] = (short)(this.posX + halfWidth);
         this.bounds[1] = (short)(this.posY - halfHeight);
         this.bounds[3] = (short)(this.posY + halfHeight);
      }

      if (inParentChain(this.objectType, 26)) {
         this.bounds = new short[4];
         // Same square box as the circle case, with the radius in params[4].
         short radius = this.params[4];
         this.bounds[0] = (short)(this.posX - radius);
         this.bounds[2] = (short)(this.posX + radius);
         this.bounds[1] = (short)(this.posY - radius);
         this.bounds[3] = (short)(this.posY + radius);
      }
   }

   /**
    * Returns the cached bounds array itself when it is set, and otherwise fills and returns
    * result, so callers must use the returned array. Untargeted descendants of 19 use a square of
    * the larger of params[5] and params[6], and targeted ones use a 2400 half-size square around
    * their body. Everything else gets half-size 400 by 240 around the position.
    */
   public final short[] fillBounds(short[] result) {
      if (this.bounds != null) {
         return this.bounds;
      }

      if (this.target == null) {
         if (inParentChain(this.objectType, 19)) {
            int extent = Math.max(this.params[5], this.params[6]);
            if (this.params[8] == 1) {
               // Taking the max with 1600 already covers 720, so each half of the square is at
               // least 1600. Example: extent 500 gives 1600, and extent 2000 gives 2000.
               int wideExtent = Math.max(Math.max(extent, 1600), 720);
               result[0] = (short)(this.posX - wideExtent);
               result[2] = (short)(this.posX + wideExtent);
               result[1] = (short)(this.posY - wideExtent);
               result[3] = (short)(this.posY + wideExtent);
               return result;
            }

            result[0] = (short)(this.posX - extent);
            result[2] = (short)(this.posX + extent);
            result[1] = (short)(this.posY - extent);
            result[3] = (short)(this.posY + extent);
            return result;
         }
      } else if (inParentChain(this.objectType, 19)) {
         // The body is either the target itself or the body held by an Actor target. Any other
         // kind of target leaves it null and falls back to the 400 by 240 box.
         Body body = null;
         if (this.target instanceof Body) {
            body = (Body)this.target;
         } else if (this.target instanceof Actor) {
            body = ((Actor)this.target).target;
         }

         if (body == null) {
            result[0] = (short)(this.posX - 400);
            result[2] = (short)(this.posX + 400);
            result[1] = (short)(this.posY - 240);
            result[3] = (short)(this.posY + 240);
            return result;
         }

         // GameWorld.toWorld publishes its result in GameWorld.worldX and worldY, which are read
         // right after.
         body.copyPosition(tmpPoint);
         GameWorld.toWorld(tmpPoint);
         result[0] = (short)(GameWorld.worldX - 2400);
         result[2] = (short)(GameWorld.worldX + 2400);
         result[1] = (short)(GameWorld.worldY - 2400);
         result[3] = (short)(GameWorld.worldY + 2400);
         return result;
      }

      result[0] = (short)(this.posX - 400);
      result[2] = (short)(this.posX + 400);
      result[1] = (short)(this.posY - 240);
      result[3] = (short)(this.posY + 240);
      return result;
   }

   /**
    * True only for the chassis, rider head, rider torso and both wheels; rider arm and leg do not
    * count.
    */
   public static boolean isPlayerTarget(Body body) {
      if (body != GameWorld.player.chassis && body != GameWorld.player.riderHead && body != GameWorld.player.riderTorso && body != GameWorld.player.frontWheel && body != GameWorld.player.rearWheel) {
         return false;
      } else {
         return true;
      }
   }

   /**
    * Walks parent links from type until ancestor is found or -1 ends the chain, and a type counts
    * as its own ancestor. Example: inParentChain(46, 39) follows 46, 45 and 39 and returns true.
    */
   public static boolean inParentChain(int type, int ancestor) {
      for(int current = type; current >= 0; current = parentIndex[current]) {
         if (current == ancestor) {
            return true;
         }
      }

      return false;
   }

   private void advanceTimer() {
      ++this.timer;
   }

   public final boolean isOnScreen() {
      if (!this.visible && !this.active) {
         return false;
      } else {
         // These types need flag == 1 or a target. The next group is always drawn while visible.
         // All other types must be within 1600 of the view centre on both axes, must descend from
         // 58 or 45 or be type 23, and need a loaded model and an anim.
         switch(this.objectType) {
         case 13:
         case 14:
         case 18:
         case 20:
         case 21:
         case 22:
         case 35:
         case 42:
         case 46:
         case 56:
            if (this.flag != 1 && this.target == null) {
               return false;
            }

            return true;
         case 78:
         case 79:
         case 82:
         case 91:
         case 93:
         case 94:
            return true;
         default:
            // The distance check against the view centre comes first. Only nearby entities of the
            // drawable families go on to the sprite rectangle test.
            if (Math.abs(this.posX - GameWorld.viewCenterX) <= 1600 && Math.abs(this.posY - GameWorld.viewCenterY) <= 1600) {
               boolean isBackdrop = inParentChain(this.objectType, 45);
               if (!inParentChain(this.objectType, 58) && !isBackdrop && this.objectType != 23) {
                  return false;
               }

               int model = this.modelIndex;
               if (model >= 0 && this.anim >= 0) {
                  // The model's sprite must be loaded, since computeRect reads its frame
                  // rectangle.
                  if (model >= 0 && GameWorld.sprites[model] == null) {
                     return false;
                  }

                  this.computeRect(tmpRect);
                  int[] view = scratchRect;
                  GameWorld.getViewRect(scratchRect);
                  // The view rectangle is widened by 40 on every side, so entities just outside it
                  // still count as on screen.
                  view[0] -= 40;
                  view[1] -= 40;
                  view[2] += 40;
                  view[3] += 40;
                  return Geometry.intersects(tmpRect, view);
               } else {
                  return false;
               }
            } else {
               return false;
            }
         }
      }
   }

   /**
    * Does nothing unless the sprite is loaded and dirty is set. It saves currentFrame into
    * previousFrame and looks up the frame for frameTime / 50, clamped to the animation length. It
    * then advances frameTime by frameDelta but never by less than 50, so each call moves the time
    * index by at least one. Example: frameTime 120 gives time 2, and with frameDelta 30 frameTime
    * becomes 170.
    */
   public final void stepAnimation() {
      if (this.modelIndex >= 0 && GameWorld.sprites[this.modelIndex] != null) {
         if (!this.dirty) {
            return;
         } else {
            int model = this.modelIndex;
            int anim = this.anim;
            this.previousFrame = this.currentFrame;
            // Cleared on every call, so it stays true for one call only.
            this.animationEnded = false;
            int length = GameWorld.getAnimationLength(GameWorld.sprites[model], anim);
            int time = this.frameTime / 50;
            if (time > length) {
               time = length;
            }

            this.currentFrame = GameWorld.getFrameAt(GameWorld.sprites[model], anim, time);
            this.frameTime += Math.max(GameWorld.frameDelta, 50);
            int frameCount = GameWorld.sprites[model].getFrameCount(anim);
            // An index past the last frame ends the animation. Looping animations restart at frame
            // 0 with frameTime 0, and others hold the last frame.
            if (this.currentFrame >= frameCount) {
               this.currentFrame = this.loop ? 0 : frameCount - 1;
               if (this.loop) {
                  this.frameTime = 0;
               }

               this.animationEnded = true;
            }

         }
      }
   }

   /**
    * params[0] and params[1] give model and anim, and GameWorld.loadResource(1, model) requests
    * the model's sprite.
    */
   private void loadModelFromParams() {
      this.modelIndex = this.params[0];
      this.anim = this.params[1];
      this.dirty = true;
      GameWorld.loadResource(1, this.modelIndex);
   }

   private void setModelAndAnim(int model, int anim) {
      this.modelIndex = model;
      this.anim = anim;
      this.dirty = true;
      GameWorld.loadResource(1, this.modelIndex);
   }

   private void computeRect(int[] rect) {
      this.computeRectAt(rect, this.currentFrame);
   }

   /**
    * Restarts the frame state for a new anim and forces one-shot playback. Asking for the current
    * anim returns early and keeps both the frame position and loop.
    */
   private void playAnim(int anim) {
      if (anim == this.anim) {
         return;
      } else {
         this.anim = anim;
         this.currentFrame = 0;
         this.frameTime = 0;
         this.animationEnded = false;
         this.previousFrame = 0;
         this.loop = false;
      }
   }

   /**
    * Same as playAnim but looping. loop is forced true even when playAnim returned early.
    */
   private void loopAnim(int anim) {
      this.playAnim(anim);
      this.loop = true;
   }

   /**
    * Bit 1 of the flags is flipX and bit 2 is flipY. After the sprite fills rect, the vertical
    * extent is mirrored about posY to match the upward world y. Example: posY 100 with rect[1] 90
    * and rect[3] 130 becomes rect[1] 70 and rect[3] 110.
    */
   private void computeRectAt(int[] rect, int frameNumber) {
      int flags = this.flipX ? 1 : 0;
      if (this.flipY) {
         flags |= 2;
      }

      GameWorld.sprites[this.modelIndex].getRect(rect, this.anim, frameNumber, this.posX, this.posY, flags);
      int top = rect[1];
      rect[1] = this.posY - (rect[3] - this.posY);
      rect[3] = this.posY + (this.posY - top);
   }

   /**
    * Same mirroring as computeRectAt, but for any anim and without flips; the launcher uses it to
    * measure its piece widths.
    */
   private void computeRectForFrame(int[] rect, int anim, int frameNumber) {
      GameWorld.sprites[this.modelIndex].getRect(rect, anim, frameNumber, this.posX, this.posY, 0);
      int top = rect[1];
      rect[1] = this.posY - (rect[3] - this.posY);
      rect[3] = this.posY + (this.posY - top);
   }

   /**
    * Unlike playAnim, this keeps the loop flag, and it resets only when the model or the anim
    * changes.
    */
   public final void setModel(int model, int anim) {
      if (anim == this.anim && this.modelIndex == model) {
         return;
      } else {
         this.modelIndex = model;
         this.anim = anim;
         this.currentFrame = 0;
         this.frameTime = 0;
         this.previousFrame = 0;
         this.animationEnded = false;
      }
   }

   /**
    * Looks up a frame's module id in the flattened frame sequence. The byte is read unsigned, so
    * ids run from 0 to 255.
    */
   static int getFrameModule(Sprite sprite, int anim, int offset) {
      int position = sprite.animationStarts[anim] + offset;
      return sprite.frameSequence[position] & 255;
   }

   /**
    * The sprite is shared by every entity that uses this model, so facing and palette are set on
    * each draw. A paletteIndex for which the sprite has no palette falls back to -1.
    */
   private void drawAt(int x, int y) {
      if (this.paletteIndex >= 0 && (GameWorld.sprites[this.modelIndex].palettes == null || GameWorld.sprites[this.modelIndex].palettes[this.paletteIndex] == null)) {
         this.paletteIndex = -1;
      }

      int model = this.modelIndex;
      int anim = this.anim;
      if (GameWorld.graphics != null) {
         GameWorld.sprites[model].setFacing(this.facing);
         if (this.paletteIndex >= 0) {
            GameWorld.sprites[model].paletteIndex = this.paletteIndex;
         } else {
            GameWorld.sprites[model].paletteIndex = -1;
         }

         // flags packs flipX as 1 and flipY as 2, as in computeRectAt.
         int flags = (this.flipX ? 1 : 0) | (this.flipY ? 2 : 0);
         // Groups up to 3 draw only the first module of previousFrame, through renderer layer 0,
         // placed relative to layerAnchorX, layerAnchorY. x and y are not used on that path.
         if (this.group <= 3) {
            Sprite sprite = GameWorld.sprites[model];
            // Frame data comes from previousFrame, the frame that stepAnimation replaced in its
            // latest step.
            int module = GameWorld.sprites[model].getFrameModule(anim, this.previousFrame);
            int offsetX = GameWorld.sprites[model].getFrameOffsetX(anim, this.previousFrame);
            if (this.flipX) {
               offsetX = -offsetX;
            }

            int offsetY = GameWorld.sprites[model].getFrameOffsetY(anim, this.previousFrame);
            if (this.flipY) {
               offsetY = -offsetY;
            }

            int frameFlags = GameWorld.sprites[model].getFrameFlags(anim, this.previousFrame, flags);
            // The term layerAnchorY - posY turns the upward world y into the downward layer y.
            Renderer.drawModule(0, sprite, module, this.posX - layerAnchorX + offsetX, layerAnchorY - this.posY + offsetY, frameFlags, false);
            return;
         }

         // Groups above 3 paint the whole frame at the given screen position.
         GameWorld.sprites[model].paint(GameWorld.graphics, anim, this.previousFrame, x, y, flags, 0, 0);
      }
   }

   /**
    * Converts the world position to the screen: x is posX - cameraX and y is 480 - (posY -
    * cameraY). Example: a posY 100 above cameraY lands at y 380.
    */
   private void drawIfVisible() {
      if (this.alpha == 0) {
         return;
      } else if (this.modelIndex < 0) {
         return;
      } else {
         this.drawAt(this.posX - GameWorld.cameraX, 480 - (this.posY - GameWorld.cameraY));
      }
   }

   /**
    * The offsets are added after the screen conversion, so a positive offsetY moves the sprite
    * down. handleTimedCycle and handleBreakable negate their stored y offset, while handleAimAt
    * and handleFuelPickup do not.
    */
   private void drawEntity(int offsetX, int offsetY) {
      if (this.alpha == 0) {
         return;
      } else if (this.modelIndex < 0) {
         return;
      } else {
         this.drawAt(this.posX - GameWorld.cameraX + offsetX, 480 - (this.posY - GameWorld.cameraY) + offsetY);
      }
   }

   /**
    * Compares against the body of GameWorld.contactActor, the contact that the event 8 handlers
    * react to.
    */
   private static boolean isContactBody(Body body) {
      return GameWorld.contactActor.target == body;
   }

   /**
    * Stage handlers receive event 0 on entry, event 1 on exit and whatever their owner forwards,
    * usually 2 each tick and, for the timed cycle, also 8. Stages 0 to 3 serve type 60, 4 to 6
    * checkpoints, 7 and 8 launchers, 9 and 10 motor switches, 11 to 13 type 22, 14 to 17 type 23,
    * and 18 and 19 type 20. Other numbers, including -1, do nothing.
    */
   private void dispatchAction(int action, int event) {
      switch(action) {
      case 0:
         this.handleStageZero(event);
         return;
      case 1:
         this.handleStageOne(event);
         return;
      case 2:
         this.handleStageTwo(event);
         return;
      case 3:
         this.handleStageThree(event);
         return;
      case 4:
         this.handleStageFour(event);
         return;
      case 5:
         this.handleStageFive(event);
         return;
      case 6:
         this.handleStageSix(event);
         return;
      case 7:
         this.handleStageSeven(event);
         return;
      case 8:
         this.handleStageEight(event);
         return;
      case 9:
         this.handleVehicleStop(event);
         return;
      case 10:
         this.handleVehicleDrive(event);
         return;
      case 11:
         this.handleStageEleven(event);
         return;
      case 12:
         this.handleStageTwelve(event);
         return;
      case 13:
         this.handleStageThirteen(event);
         return;
      case 14:
         this.handleStageFourteen(event);
         return;
      case 15:
         this.handleStageFifteen(event);
         return;
      case 16:
         this.handleStageSixteen(event);
         return;
      case 17:
         this.handleStageSeventeen(event);
         return;
      case 18:
         this.handleStageEighteen(event);
         return;
      case 19:
         this.handleStageNineteen(event);
         break;
      default:
         break;
      }
   }

   /**
    * Stages 0 to 3 play anims params[4] - 2, - 1, + 0 and + 1. Example: params[4] 5 gives anims 3,
    * 4, 5 and 6. Stage 0 waits counters[0] ticks, stages 1 and 3 wait for their one-shot anim to
    * end, and stage 2 waits counters[1] ticks.
    */
   private void handleStageZero(int event) {
      if (event == 0) {
         this.loopAnim(this.params[4] - 2);
      }

      if (event == 2 && this.timer >= this.counters[0]) {
         this.setStage(1);
      }
   }

   private void handleStageOne(int event) {
      if (event == 0) {
         this.playAnim(this.params[4] - 1);
         GameWorld.playSound(23);
      }

      if (event == 2 && this.animationEnded) {
         this.setStage(2);
      }
   }

   private void handleStageTwo(int event) {
      if (event == 0) {
         this.loopAnim(this.params[4]);
      }

      // counters[1] is set by handleTimedCycle to params[7] * 20.
      if (event == 2 && this.timer >= this.counters[1]) {
         this.setStage(3);
      }

      // Contact hurts the player only during stage 2; the other stages ignore event 8.
      if (event == 8) {
         triggerBodyEffects();
      }

   }

   private void handleStageThree(int event) {
      if (event == 0) {
         this.playAnim(this.params[4] + 1);
      }

      if (event == 2 && this.animationEnded) {
         this.setStage(0);
      }

   }

   /**
    * Checkpoint idle state: loops anim 0 until contact moves it to stage 5.
    */
   private void handleStageFour(int event) {
      if (event == 0) {
         this.loopAnim(0);
      }

   }

   /**
    * One-shot activation anim. When it ends, stage 6 loops anim 2 and marks the checkpoint done.
    */
   private void handleStageFive(int event) {
      if (event == 0) {
         this.playAnim(1);
      }

      if (event == 2 && this.animationEnded) {
         this.setStage(6);
      }

   }

   private void handleStageSix(int event) {
      if (event == 0) {
         this.loopAnim(2);
         this.done = true;
      }

   }

   /**
    * Launcher idle loop. Stage 8 plays anim 4 with sound 29 after a launch and comes back here.
    */
   private void handleStageSeven(int event) {
      if (event == 0) {
         this.loopAnim(0);
      }

   }

   /**
    * loopAnim still reports animationEnded when the frame wraps, so stage 8 returns to 7 after one
    * pass of anim 4.
    */
   private void handleStageEight(int event) {
      if (event == 0) {
         this.loopAnim(4);
         GameWorld.playSound(29);
      }

      if (event == 2 && this.animationEnded) {
         this.setStage(7);
      }

   }

   /**
    * params[5] and params[6] index two linked entities. Only those of type 18 change, to the even
    * (odd false) or odd anim of their current pair.
    */
   private void setLinkedAnimParity(boolean odd) {
      short first = this.params[5];
      if (GameWorld.entities[first] != null && GameWorld.entities[first].objectType == 18) {
         // Clearing the low bit of anim gives the even anim of a pair, and odd adds 1. Example:
         // anim 5 becomes 4, or stays 5.
         int anim = odd ? GameWorld.entities[first].anim / 2 * 2 + 1 : GameWorld.entities[first].anim / 2 * 2;
         GameWorld.entities[first].loopAnim(anim);
      }

      short second = this.params[6];
      if (GameWorld.entities[second] != null && GameWorld.entities[second].objectType == 18) {
         int anim = odd ? GameWorld.entities[second].anim / 2 * 2 + 1 : GameWorld.entities[second].anim / 2 * 2;
         GameWorld.entities[second].loopAnim(anim);
      }
   }

   /**
    * Holds the vehicle joint still by re-enabling motor and limit every tick, with speed 0 and
    * torque MathUtil.scale(50000).
    */
   private void handleVehicleStop(int event) {
      if (event == 0) {
         this.setLinkedAnimParity(false);
      }

      if (event == 2) {
         this.setLinkedAnimParity(false);
         Vehicle vehicle = (Vehicle)this.target;
         if (vehicle != null) {
            vehicle.motorEnabled = true;
            vehicle.limitEnabled = true;
            vehicle.motorSpeed = 0.0F;
            vehicle.maxTorque = MathUtil.scale(50000.0F);
         }

      }
   }

   /**
    * Drives the motor at params[16] scaled speed, with double torque while vehicle.axis.y is
    * positive. While the measured speed differs from the target by more than a fifth of the
    * target, sound 34 plays and the linked entities keep their odd anims; otherwise they switch to
    * even. Example: target 10 and speed 7 differ by 3, which is above 2, so the sound plays; speed
    * 9 differs by 1 and switches to even.
    */
   private void handleVehicleDrive(int event) {
      if (event == 0) {
         this.setLinkedAnimParity(true);
      }

      Vehicle vehicle;
      if (event == 2 && (vehicle = (Vehicle)this.target) != null) {
         if (vehicle.axis.y > 0.0F) {
            vehicle.maxTorque = MathUtil.scale(100000.0F);
         } else {
            vehicle.maxTorque = MathUtil.scale(50000.0F);
         }

         vehicle.motorSpeed = MathUtil.scale((float)this.params[16]);
         float speed = vehicle.getSpeed();
         float targetSpeed = vehicle.targetSpeed;
         // A zero targetSpeed falls back to the motor speed just set.
         if (targetSpeed == 0.0F) {
            targetSpeed = vehicle.motorSpeed;
         }

         float limit = Math.abs(targetSpeed);
         if (Math.abs(limit - Math.abs(speed)) > limit / 5.0F) {
            GameWorld.playSound(34);
            return;
         }

         this.setLinkedAnimParity(false);
      }
   }

   /**
    * Type 22 cycle: stage 11 loops anim 0 for more than params[13] ticks, stage 12 runs anim 1 for
    * one pass, and stage 13 loops anim 2 for more than params[14] ticks before returning to 11.
    */
   private void handleStageEleven(int event) {
      if (event == 0) {
         this.loopAnim(0);
      }

      if (event == 2 && this.timer > this.params[13]) {
         this.setStage(12);
      }

   }

   private void handleStageTwelve(int event) {
      if (event == 0) {
         this.loopAnim(1);
      }

      if (event == 2 && this.animationEnded) {
         this.setStage(13);
      }

   }

   private void handleStageThirteen(int event) {
      if (event == 0) {
         this.loopAnim(2);
      }

      if (event == 2) {
         if (this.timer > this.params[14]) {
            this.setStage(11);
         }

         // Each stage-13 tick on which the target's body has a collision calls GameWorld.onCrash.
         if (((Actor)this.target).target.collision != null) {
            GameWorld.onCrash();
         }

      }
   }

   /**
    * Type 23 cycle: stage 14 sets done each tick for more than params[14] ticks, 15 runs one pass
    * of anim 1, 16 clears done each tick for more than params[13] ticks, 17 runs one pass of anim
    * 3, and then the cycle returns to 14.
    */
   private void handleStageFourteen(int event) {
      if (event == 0) {
         this.loopAnim(0);
      }

      if (event == 2) {
         if (this.timer > this.params[14]) {
            this.setStage(15);
         }

         this.done = true;
      }
   }

   private void handleStageFifteen(int event) {
      if (event == 0) {
         this.loopAnim(1);
      }

      if (event == 2 && this.animationEnded) {
         this.setStage(16);
      }

   }

   private void handleStageSixteen(int event) {
      if (event == 0) {
         this.loopAnim(2);
      }

      if (event == 2) {
         if (this.timer > this.params[13]) {
            this.setStage(17);
         }

         this.done = false;
      }
   }

   private void handleStageSeventeen(int event) {
      if (event == 0) {
         this.loopAnim(3);
      }

      if (event == 2 && this.animationEnded) {
         this.setStage(14);
      }

   }

   /**
    * Stage 18 resets counters[0] on entry, and the first tick with a collision on the pilot's body
    * moves it to 19.
    */
   private void handleStageEighteen(int event) {
      if (event == 0) {
         this.counters[0] = 0;
         this.loopAnim(this.params[10]);
      }

      if (event == 2) {
         if (this.target == null) {
            return;
         }

         if (((Pilot)this.target).target.collision != null) {
            ++this.counters[0];
            if (this.counters[0] >= 1) {
               this.setStage(19);
            }
         }
      }
   }

   /**
    * counters[0] is not reset on entry, so it continues from stage 18's count. When collision
    * ticks bring it to 10, the entity hides and spawns a one-shot piece at params[11], params[12]
    * from its position, using anim params[10] + 2.
    */
   private void handleStageNineteen(int event) {
      if (event == 0) {
         this.playAnim(this.params[10] + 1);
      }

      if (event == 2) {
         if (this.target == null) {
            return;
         }

         if (((Pilot)this.target).target.collision != null) {
            ++this.counters[0];
            if (this.counters[0] >= 10) {
               GameWorld.playSound(24);
               this.done = true;
               this.active = false;
               this.visible = false;
               short offsetX = this.params[11];
               short offsetY = this.params[12];
               spawnEntityAt(this.posX + offsetX, this.posY + offsetY, this.group, this.modelIndex, this.params[10] + 2);
            }
         }
      }
   }

   /**
    * Event 3 is dropped for invisible entities. For event 2 the timer advances after the handler
    * runs, so handlers compare the count from before this tick.
    */
   public final void dispatchEvent(int event) {
      if (event == 3 && !this.visible) {
         return;
      } else {
         this.handleEvent(this.objectType, event);
         if (event == 2) {
            this.advanceTimer();
         }

      }
   }

   /**
    * Types without a case ignore every event.
    */
   private void handleEvent(int type, int event) {
      switch(type) {
      case 0:
         return;
      case 8:
         return;
      case 13:
         this.handlePush(event);
         return;
      case 14:
         this.handlePull(event);
         return;
      case 18:
         this.handleAttachedSprite(event);
         return;
      case 20:
         this.handleBreakable(event);
         return;
      case 21:
         this.handleAttachedLine(event);
         return;
      case 22:
         this.handleAimAt(event);
         return;
      case 23:
         this.handleAimAtGroup(event);
         return;
      case 24:
         return;
      case 28:
         this.handleDrawProjectile(event);
         return;
      case 35:
         this.handleMotorSwitch(event);
         return;
      case 38:
         this.handleChassisHazard(event);
         return;
      case 40:
         this.handleFinish(event);
         return;
      case 41:
         this.handleLeave(event);
         return;
      case 42:
         this.handleSelect(event);
         return;
      case 44:
         this.handleCheckpoint(event);
         return;
      case 46:
         this.handleLauncher(event);
         return;
      case 47:
         this.handleFuelPickup(event);
         return;
      case 48:
         this.handleCollectible(event);
         return;
      case 49:
         this.handleExplosive(event);
         return;
      case 50:
         this.handleOpenDoor(event);
         return;
      case 52:
         this.handleScriptTrigger(event);
         return;
      case 54:
         this.handleTimedTrigger(event);
         return;
      case 55:
         this.handleHazard(event);
         return;
      case 56:
         this.handleInteraction(type, event);
         return;
      case 57:
         this.handlePause(event);
         return;
      case 60:
         this.handleTimedCycle(event);
         return;
      case 61:
         this.handlePauseFlag(event);
         break;
      case 78:
         this.handleDrawHud(event);
         return;
      case 79:
         this.handleTileLayer(event);
         return;
      case 81:
         this.handleScenery(event);
         return;
      case 82:
         this.handleBackgroundLayer(event);
         return;
      case 91:
         this.handleSplash(event);
         return;
      case 92:
         this.handleOrbit(event);
         return;
      case 93:
         this.handleDecay(event);
         return;
      case 94:
         this.handleDebrisFall(event);
         return;
      default:
         break;
      }
   }

   /**
    * Adds modulus until the value is non-negative, then reduces it, so -3 with modulus 8 gives 5.
    * modulus must be positive, or a negative value never becomes non-negative.
    */
   private static int wrapIndex(int value, int modulus) {
      int wrapped;
      for(wrapped = value; wrapped < 0; wrapped += modulus) {
      }

      return wrapped % modulus;
   }

   /**
    * Draws model params[4], anim params[5], choosing the frame from the body's angle and placing
    * it at offset params[6], params[7] rotated with the body.
    */
   private void drawProjectile() {
      short model = this.params[4];
      short anim = this.params[5];
      int frameCount = GameWorld.sprites[model].getFrameCount(anim);
      short offsetX = this.params[6];
      short offsetY = this.params[7];
      if (this.target == null) {
         return;
      } else {
         Body body = (Body)this.target;
         float angle = body.getAngle();
         // With auto rotation, the angle drifts by MathUtil.scale(1) per GameWorld.tick.
         if (CarController.autoRotate) {
            angle -= MathUtil.scale(1.0F) * GameWorld.tick;
         }

         // picks the rotation frame that matches the body angle
         int frameNumber = wrapIndex(MathUtil.round(FloatUtil.floor(frameCount * angle / (2.0F * MathUtil.pi()))), frameCount);
         // Frame example: 16 frames at angle π/2 give frame 4, and angle -π/8 floors to -1 and
         // wraps to 15. The offset is then rotated by the same angle.
         float cos = MathUtil.cos(angle);
         float sin = MathUtil.sin(angle);
         int rotatedX = MathUtil.round(offsetX * cos - offsetY * sin);
         int rotatedY = MathUtil.round(offsetX * sin + offsetY * cos);
         // rotatedY drops by 1 on two of every four ticks. Since drawY subtracts it, the drawing
         // moves down one pixel on those ticks.
         if (shakeEnabled) {
            rotatedY += GameWorld.tick % 4 < 2 ? -1 : 0;
         }

         GameWorld.toScreen(body.getPosition());
         int drawX = GameWorld.screenX + rotatedX;
         int drawY = GameWorld.screenY - rotatedY;
         // Palette 0 is always requested and falls back to -1 when the sprite lacks it. The shared
         // sprite's palette is set before every paint.
         this.paletteIndex = 0;
         if (this.paletteIndex >= 0 && (GameWorld.sprites[model].palettes == null || GameWorld.sprites[model].palettes[this.paletteIndex] == null)) {
            this.paletteIndex = -1;
         }

         if (this.paletteIndex >= 0) {
            GameWorld.sprites[model].paletteIndex = this.paletteIndex;
         } else {
            GameWorld.sprites[model].paletteIndex = -1;
         }

         GameWorld.sprites[model].paint(GameWorld.graphics, anim, frameNumber, drawX, drawY, 0, 0, 0);
      }
   }

   private void handleDrawProjectile(int event) {
      if (event == 3) {
         this.drawProjectile();
      }

   }

   private void handleScenery(int event) {
      // Generic sprite entity: event 0 loads model params[0] and anim params[1], event 3 draws it,
      // and event 4 hides it.
      if (event == 0) {
         this.loadModelFromParams();
         // Once a type-79 entity has set layerGroup, the listed models in its group range move
         // onto groups 2 and 3. Example: layerGroup 2 gives shift 2, so group 4 becomes 2 and
         // group 5 becomes 3. layerGroup 1 with shift 3 gives the same mapping.
         if (layerGroup != 0 && this.group >= layerGroup && (this.modelIndex == 11 && this.anim < 16 || this.modelIndex == 13 || this.modelIndex == 12 || this.modelIndex == 41 || this.modelIndex == 19 || this.modelIndex == 40
               || this.modelIndex == 39 || this.modelIndex == 32 || this.modelIndex == 36 || this.modelIndex == 5 || this.modelIndex == 7 || this.modelIndex == 8 || this.modelIndex == 22 || this.modelIndex == 34
               || this.modelIndex == 26 && (this.anim >= 39 && this.anim <= 44 || this.anim == 36 || this.anim == 36 || this.anim >= 29 && this.anim <= 32 || this.anim >= 0 && this.anim <= 4)
               || this.modelIndex == 27)) {
            int shift;
            if (layerGroup == 1) {
               shift = 3;
            } else {
               shift = 2;
            }

            if (this.group == layerGroup + shift) {
               this.group = 2;
            }

            if (this.group == layerGroup + shift + 1) {
               this.group = 3;
            }
         }
      }

      if (event == 3) {
         // facing is copied from params[4] on every draw.
         this.facing = this.params[4];
         this.drawIfVisible();
         // Sound 23 is requested on every drawn frame while model 35 shows anim 2.
         if (this.modelIndex == 35 && this.anim == 2) {
            GameWorld.playSound(23);
         }
      }

      // Event 4 hides the entity. Model 11 also leaves a type-94 clone behind that breaks apart
      // over the next ticks.
      if (event == 4) {
         this.visible = false;
         if (this.modelIndex == 11) {
            cloneEntity(this);
         }
      }

   }

   /**
    * Takes a type-94 pool entity carrying the source's model, anim, position, group and flips.
    * counters[0] becomes its tick count, and cachedXs and cachedYs are set from Geometry.copy of
    * the sprite's module arrays. Returns null when the pool is missing or full.
    */
   private static GameEntity cloneEntity(GameEntity source) {
      GameEntity copy = acquireEntity(94);
      if (copy == null) {
         return null;
      } else {
         copy.group = source.group;
         copy.dirty = true;
         copy.modelIndex = source.modelIndex;
         copy.anim = source.anim;
         copy.posX = source.posX;
         copy.posY = source.posY;
         copy.flipX = source.flipX;
         copy.flipY = source.flipY;
         copy.fillCounters(1);
         copy.cachedXs = Geometry.copy(GameWorld.sprites[copy.modelIndex].moduleXs);
         copy.cachedYs = Geometry.copy(GameWorld.sprites[copy.modelIndex].moduleYs);
         return copy;
      }
   }

   /**
    * Each tick moves every module coordinate away from the centre of frame 0's module by step/5 of
    * its distance, where step is the tick count. Example: x 30 with pivot 20 at step 5 becomes 40.
    * At step 10 the entity is removed and its arrays are dropped.
    */
   private void handleDebrisFall(int event) {
      if (event == 2) {
         if (++this.counters[0] >= 10) {
            this.active = false;
            this.visible = false;
            this.cachedXs = null;
            this.cachedYs = null;
         } else {
            int step = this.counters[0];
            Sprite sprite = GameWorld.sprites[this.modelIndex];
            int module = sprite.getFrameModule(this.anim, 0);
            int pivotX = sprite.getModuleLeft(module) + sprite.getModuleWidth(module) / 2;
            // The sprite's arrays are restored after each draw, so each step is computed from the
            // undisplaced values.
            short[] xs = sprite.moduleXs;

            for(int i = 0; i < this.cachedXs.length; ++i) {
               this.cachedXs[i] = (short)((xs[i] - pivotX) * step / 5 + xs[i]);
            }

            int pivotY = sprite.getModuleTop(module) + sprite.getModuleHeight(module) / 2;
            short[] ys = sprite.moduleYs;

            for(int i = 0; i < this.cachedYs.length; ++i) {
               this.cachedYs[i] = (short)((ys[i] - pivotY) * step / 5 + ys[i]);
            }
         }
      }

      if (event == 3) {
         Sprite sprite = GameWorld.sprites[this.modelIndex];
         short[] originalXs = sprite.moduleXs;
         short[] originalYs = sprite.moduleYs;
         // The sprite is shared, so the displaced arrays are swapped in only around this draw and
         // restored before other entities use it.
         sprite.moduleXs = this.cachedXs;
         sprite.moduleYs = this.cachedYs;
         this.drawIfVisible();
         sprite.moduleXs = originalXs;
         sprite.moduleYs = originalYs;
      }

   }

   private void handleTileLayer(int event) {
      if (event == 0) {
         // Requests resource kinds 8 and 17 for params[0] and params[1], the indices that
         // allocRenderData later uses for non-zero groups.
         GameWorld.loadResource(8, this.params[0]);
         GameWorld.loadResource(17, this.params[1]);
         // layerAnchorX and layerAnchorY become the anchor for groups up to 3 in drawAt and
         // drawTileLayer. layerGroup drives the remapping in handleScenery, and groups 4
         // and 5 are folded to 2 and 3 first.
         layerAnchorX = this.posX;
         layerAnchorY = this.posY;
         if (this.group == 5) {
            this.group = 3;
         } else if (this.group == 4) {
            this.group = 2;
         }

         layerGroup = this.group;
      }

      if (event == 1) {
         // Frees the renderer layer whose id allocRenderData stored in counters[4].
         Renderer.freeLayer(this.counters[4], false);
      }

      if (event == 3) {
         // A negative params[0] or params[1] means there is nothing to draw.
         if (this.params[0] < 0) {
            return;
         }

         if (this.params[1] < 0) {
            return;
         }

         // Render data is created on the first draw, not on event 0.
         if (this.counters == null) {
            this.allocRenderData();
         }

         this.drawTileLayer();
      }

   }

   private void handleAttachedSprite(int event) {
      if (event == 0) {
         this.modelIndex = this.params[9];
         this.anim = this.params[10];
         this.dirty = true;
         GameWorld.loadResource(1, this.modelIndex);
      }

      // The frame comes from GameWorld.elapsedTime modulo the frame count, not from stepAnimation.
      // The sprite is drawn at the actor body's screen position offset by params[11], params[12],
      // with y subtracted because screen y points down.
      if (event == 3) {
         int model = this.modelIndex;
         int anim = this.anim;
         // frameCount is read before the target check, so the sprite must be loaded whenever event
         // 3 arrives.
         int frameCount = GameWorld.sprites[model].getFrameCount(anim);
         if (this.target == null) {
            return;
         }

         GameWorld.toScreen(((Actor)this.target).target.getPosition());
         short offsetX = this.params[11];
         short offsetY = this.params[12];
         Sprite sprite = GameWorld.sprites[model];
         Graphics graphics = GameWorld.graphics;
         int frameNumber = GameWorld.elapsedTime % frameCount;
         int drawX = GameWorld.screenX + offsetX;
         int drawY = GameWorld.screenY - offsetY;
         sprite.paint(graphics, anim, frameNumber, drawX, drawY, 0, 0, 0);
      }

   }

   private void handleAttachedLine(int event) {
      if (event == 0) {
         this.modelIndex = this.params[9];
         this.anim = this.params[10];
         this.dirty = true;
         GameWorld.loadResource(1, this.modelIndex);
         // Registers the model so that cacheImages builds the images drawSegmentedLine uses on its
         // axis-aligned path.
         registerPending(this.modelIndex);
      }

      if (event == 3) {
         if (this.target == null) {
            return;
         }

         Body body = ((Actor)this.target).target;
         GameWorld.toScreen(body.getPosition());
         int screenX = GameWorld.screenX;
         int screenY = GameWorld.screenY;
         // The culling radius is half the larger of params[5] and params[6], times 1414/1000, so
         // the box fits inside it at any rotation. Example: params[5] 200 and params[6] 100 give
         // 141, and the line is skipped when that circle lies wholly outside the 800 by 480
         // screen.
         int radius = Math.max(this.params[5] / 2, this.params[6] / 2) * 1414 / 1000;
         if (screenX + radius < 0) {
            return;
         }

         if (screenX - radius > 800) {
            return;
         }

         if (screenY + radius < 0) {
            return;
         }

         if (screenY - radius > 480) {
            return;
         }

         // Body angle in fixed units plus params[7] degrees, converted with angleFull / 360. The
         // two sine calls give the y and x components passed to drawSegmentedLine.
         int angle = Geometry.toFixedAngle(body.getAngle()) + this.params[7] * GameWorld.angleFull / 360;
         int directionY = GameWorld.fixedSin(GameWorld.angleQuarter - angle);
         int directionX = GameWorld.fixedSin(angle);
         this.drawSegmentedLine(this.modelIndex, GameWorld.sprites[this.modelIndex].getFrameModule(this.anim, 0), GameWorld.sprites[this.modelIndex].getFrameModule(this.anim, 1), GameWorld.sprites[this.modelIndex].getFrameModule(this.anim, 2), screenX, screenY, this.params[5],
               GameWorld.sprites[this.modelIndex].getModuleHeight(GameWorld.sprites[this.modelIndex].getFrameModule(this.anim, 0)), directionY, directionX);
      }

      // Event 10 leaves a type-93 copy that spreads apart over 20 ticks.
      if (event == 10) {
         createDebris(this);
      }

      // With an owner, event 6 handles every member except this one: the params[1] entities
      // starting at owner.slot + 1 each get event 9 and are then passed to GameWorld.deactivate
      // and removeFrom. equals is identity here, since GameEntity does not override it.
      if (event == 6 && this.ownerIndex >= 0) {
         GameEntity owner = GameWorld.entities[this.ownerIndex];
         short memberCount = owner.params[1];
         int base = owner.slot;

         for(int i = 0; i < memberCount; ++i) {
            GameEntity member = GameWorld.entities[base + 1 + i];
            if (!member.equals(this)) {
               member.dispatchEvent(9);
               GameWorld.deactivate(member);
               GameWorld.removeFrom(GameWorld.entities, member);
            }
         }
      }

   }

   /**
    * Only debris (type 93) spreads. Pieces after the first alternate sides with growing offsets:
    * with counters[0] 2, piece 6 gets -6, piece 7 gets 6, piece 8 gets -12 and piece 9 gets 12.
    */
   private int spreadOffset(int piece) {
      if (this.objectType != 93) {
         return 0;
      } else {
         int index = piece - 5;
         if (index <= 0) {
            return 0;
         } else {
            int spread = this.counters[0];
            ++index;
            return index % 2 == 0 ? -index / 2 * spread * 3 : index / 2 * spread * 3;
         }
      }
   }

   /**
    * Vertical drift for debris is counters[0], the tick count, times the random value stored at
    * counters[piece], so piece numbers must stay below 32.
    */
   private int spreadFactor(int piece) {
      return this.objectType != 93 ? 0 : this.counters[0] * this.counters[piece];
   }

   // draws a chain of segments mirrored around the origin, with end caps on both sides
   private void drawSegmentedLine(int model, int endModuleA, int midModule, int endModuleB, int originX, int originY, int length, int segment, int directionY, int directionX) {
      // half is the distance from the origin to each end cap. Direction components are fixed-point
      // with 13 fractional bits, and adding 4096 before the shift rounds to nearest. Example:
      // direction 8192 with half 100 gives (819200 + 4096) >> 13 = 100.
      int half = (length - segment) / 2;
      Sprite sprite = GameWorld.sprites[model];
      int endX = originX - (directionX * half + 4096 >> 13);
      int endY = originY + (directionY * half + 4096 >> 13);
      int walkX = originX;
      int walkY = originY;
      int distanceX = Math.abs(endX - originX);
      int distanceY = Math.abs(endY - originY);
      int piece = 5;
      // A diagonal line (both distances above 1) is drawn with rotated modules. Otherwise the
      // axis-aligned path below uses the cached images.
      if (distanceX > 1 && distanceY > 1) {
         // Stepping 2 short of the module size makes neighbouring rotated pieces overlap by 2
         // pixels.
         segment -= 2;
         Geometry.prepareRotated(sprite, midModule, directionY, directionX, 13);
         Graphics graphics = GameWorld.graphics;
         int firstX = walkX + this.spreadOffset(5);
         ++piece;
         Geometry.drawPrepared(graphics, firstX, walkY + this.spreadFactor(5));
         // The axis with the larger direction component decides when a step has passed the end.
         boolean horizontal = Math.abs(directionX) >= Math.abs(directionY);
         int step = 1;

         while(true) {
            int stepX = originX - (directionX * segment * step + 4096 >> 13);
            int stepY = originY + (directionY * segment * step + 4096 >> 13);
            capCheck: {
               if (horizontal) {
                  // When the next step would pass the end, the end is pulled back to the previous
                  // step if it lies beyond it; both caps are then drawn and the method returns.
                  if ((directionX <= 0 || stepX > endX) && (directionX >= 0 || stepX < endX)) {
                     break capCheck;
                  }

                  int previousY = originY + (directionY * segment * (step - 1) + 4096 >> 13);
                  if (directionY >= 0 && previousY > endY || directionY <= 0 && previousY < endY) {
                     endY = previousY;
                  }
               } else {
                  if ((directionY <= 0 || stepY < endY) && (directionY >= 0 || stepY > endY)) {
                     break capCheck;
                  }

                  int previousX = originX - (directionX * segment * (step - 1) + 4096 >> 13);
                  if (directionX >= 0 && previousX < endX || directionX <= 0 && previousX > endX) {
                     endX = previousX;
                  }
               }

               int capX = endX;
               int capY = endY;
               // endModuleA always goes at the cap point and endModuleB at its mirror through the
               // origin. The one with the smaller x is drawn first and gets the lower piece
               // number.
               if (capX <= originX) {
                  Geometry.drawRotated(sprite, endModuleA, GameWorld.graphics, capX + this.spreadOffset(piece), capY + this.spreadFactor(piece++), directionY, directionX, 13);
                  Geometry.drawRotated(sprite, endModuleB, GameWorld.graphics, originX * 2 - capX + this.spreadOffset(piece), originY * 2 - capY + this.spreadFactor(piece), directionY, directionX, 13);
                  return;
               }

               Geometry.drawRotated(sprite, endModuleB, GameWorld.graphics, originX * 2 - capX + this.spreadOffset(piece), originY * 2 - capY + this.spreadFactor(piece++), directionY, directionX, 13);
               Geometry.drawRotated(sprite, endModuleA, GameWorld.graphics, capX + this.spreadOffset(piece), capY + this.spreadFactor(piece), directionY, directionX, 13);
               return;
            }

            // Each step draws one middle piece and its mirror, the one with the smaller x first.
            if (stepX <= originX) {
               Geometry.drawPrepared(GameWorld.graphics, stepX + this.spreadOffset(piece), stepY + this.spreadFactor(piece++));
               Geometry.drawPrepared(GameWorld.graphics, originX * 2 - stepX + this.spreadOffset(piece), originY * 2 - stepY + this.spreadFactor(piece++));
            } else {
               Geometry.drawPrepared(GameWorld.graphics, originX * 2 - stepX + this.spreadOffset(piece), originY * 2 - stepY + this.spreadFactor(piece++));
               Geometry.drawPrepared(GameWorld.graphics, stepX + this.spreadOffset(piece), stepY + this.spreadFactor(piece++));
            }

            ++step;
         }
      }

      // Distances of 1 or less are snapped to the origin, so the axis path runs exactly horizontal
      // or vertical.
      if (distanceX <= 1) {
         endX = originX;
      }

      if (distanceY <= 1) {
         endY = originY;
      }

      Image endImageA = getCachedImage(model, endModuleA);
      Image midImage = getCachedImage(model, midModule);
      Image endImageB = getCachedImage(model, endModuleB);
      int transform;
      // The transform sets both the image orientation and, in the loop below, which way the walk
      // moves: 0 moves walkY down, 3 moves it up, 6 moves walkX down and 5 moves it up.
      if (distanceX <= 1) {
         transform = endY < originY ? 0 : 3;
      } else {
         transform = endX < originX ? 6 : 5;
      }

      int firstX = walkX + this.spreadOffset(5);
      ++piece;
      Geometry.drawImage(midImage, transform, firstX, walkY + this.spreadFactor(5), 3);

      while(true) {
         advance: {
            switch(transform) {
            case 0:
               // A walk that reaches or passes the end draws the caps and returns. Otherwise
               // another mirrored pair of middle images follows.
               if ((walkY -= segment) <= endY) {
                  break;
               }

               break advance;
            case 3:
               if ((walkY += segment) >= endY) {
                  break;
               }

               break advance;
            case 5:
               if ((walkX += segment) >= endX) {
                  break;
               }

               break advance;
            case 6:
               if ((walkX -= segment) <= endX) {
                  break;
               }

               break advance;
            default:
               break advance;
            }

            int capX = endX;
            int capY = endY;
            if (capX <= originX) {
               Geometry.drawImage(endImageA, transform, capX + this.spreadOffset(piece), capY + this.spreadFactor(piece++), 3);
               Geometry.drawImage(endImageB, transform, originX * 2 - capX + this.spreadOffset(piece), originY * 2 - capY + this.spreadFactor(piece), 3);
               return;
            }

            Geometry.drawImage(endImageB, transform, originX * 2 - capX + this.spreadOffset(piece), originY * 2 - capY + this.spreadFactor(piece++), 3);
            Geometry.drawImage(endImageA, transform, capX + this.spreadOffset(piece), capY + this.spreadFactor(piece), 3);
            return;
         }

         if (walkX <= originX) {
            Geometry.drawImage(midImage, transform, walkX + this.spreadOffset(piece), walkY + this.spreadFactor(piece++), 3);
            Geometry.drawImage(midImage, transform, originX * 2 - walkX + this.spreadOffset(piece), originY * 2 - walkY + this.spreadFactor(piece++), 3);
            continue;
         }

         Geometry.drawImage(midImage, transform, originX * 2 - walkX + this.spreadOffset(piece), originY * 2 - walkY + this.spreadFactor(piece++), 3);
         Geometry.drawImage(midImage, transform, walkX + this.spreadOffset(piece), walkY + this.spreadFactor(piece++), 3);
      }
   }

   /**
    * Drops every cached image and forgets the registered models, so they must be registered and
    * cached again before use.
    */
   static void clearImageCache() {
      imageCache.clear();
      pendingCount = 0;
   }

   /**
    * Ignores a model that is already registered; the array holds 10 distinct models.
    */
   private static void registerPending(int model) {
      for(int i = 0; i < pendingCount; ++i) {
         if (pendingIds[i] == model) {
            return;
         }
      }

      pendingIds[pendingCount++] = model;
   }

   /**
    * Builds an RGB image with alpha for every module of a registered model and stores it under
    * model << 8 | module. Module ids must be below 256 for the keys to stay distinct. Example:
    * model 3, module 5 gets key 773. Unregistered models are skipped.
    */
   static void cacheImages(int model) {
      for(int i = 0; i < pendingCount; ++i) {
         if (pendingIds[i] == model) {
            Sprite sprite = GameWorld.sprites[model];
            int moduleCount = sprite.getModuleCount();

            for(int module = 0; module < moduleCount; ++module) {
               Integer key = new Integer(model << 8 | module);
               int[] pixels = sprite.getModulePixels(module, sprite.pixelPalette);
               int width = sprite.getModuleWidth(module);
               int height = sprite.getModuleHeight(module);
               Image image = Image.createRGBImage(pixels, width, height, true);
               imageCache.put(key, image);
            }
         }
      }

   }

   /**
    * Returns null for a module whose model was never cached.
    */
   private static Image getCachedImage(int model, int module) {
      Integer key = new Integer(model << 8 | module);
      return (Image)imageCache.get(key);
   }

   /**
    * Type-93 debris lives 20 ticks. counters[0] also feeds spreadFactor, so the pieces drift
    * further each tick.
    */
   private void handleDecay(int event) {
      if (event == 2 && ++this.counters[0] >= 20) {
         this.active = false;
         this.visible = false;
      }

      if (event == 3) {
         int screenX = this.posX - GameWorld.cameraX;
         int screenY = 480 - (this.posY - GameWorld.cameraY);
         // Length, segment size and direction come from counters[1] to [4] as createDebris stored
         // them, not from params.
         this.drawSegmentedLine(this.modelIndex, GameWorld.sprites[this.modelIndex].getFrameModule(this.anim, 0), GameWorld.sprites[this.modelIndex].getFrameModule(this.anim, 1), GameWorld.sprites[this.modelIndex].getFrameModule(this.anim, 2), screenX, screenY, this.counters[1], this.counters[2], this.counters[3], this.counters[4]);
      }

   }

   /**
    * Only the chassis counts as a hit here.
    */
   private void handleChassisHazard(int event) {
      if (event == 8 && isContactBody(GameWorld.player.chassis)) {
         GameWorld.onCrash();
      }

   }

   public static void resetEffectPhases() {
      riderEffectPhase = 0;
      vehicleEffectPhase = 0;
      pendingVehicleEffect = null;
   }

   /**
    * Each phase fires once. vehicleEffectPhase goes from 0 to 1 on contact with the chassis or a wheel,
    * and stays there until handleOrbit sees pendingVehicleEffect reach frame 4. riderEffectPhase is set on the
    * first torso contact. resetEffectPhases sets both back to 0.
    */
   private static void triggerBodyEffects() {
      if (vehicleEffectPhase == 0 && (GameWorld.contactActor.target == GameWorld.player.chassis || GameWorld.contactActor.target == GameWorld.player.frontWheel || GameWorld.contactActor.target == GameWorld.player.rearWheel)) {
         // This chassis effect uses model 20 anim 3, the effect handleOrbit watches for frame 4.
         pendingVehicleEffect = spawnAt(false, GameWorld.player.chassis, 6, 20, 3, 0, 0);
         vehicleEffectPhase = 1;
         // Sound, camera shake and vibration follow only when GameWorld.onCrash returns true.
         if (GameWorld.onCrash()) {
            GameWorld.playSound(9);
            GameWorld.shakeCamera(8, 30);
            GameWorld.vibrate(100);
         }
      }

      if (riderEffectPhase == 0 && GameWorld.contactActor.target == GameWorld.player.riderTorso) {
         // The rider phase jumps straight to 2 and spawns its three looping effects at once.
         riderEffectPhase = 2;
         spawnAtBody(false, GameWorld.player.riderTorso, 6, 20, 6, true, 0, 0);
         spawnAtBody(false, GameWorld.player.riderArm, 6, 20, 6, true, 0, 0);
         spawnAtBody(false, GameWorld.player.riderLeg, 6, 20, 6, true, 0, 0);
         if (GameWorld.onCrash()) {
            GameWorld.playSound(9);
            GameWorld.shakeCamera(8, 30);
            GameWorld.vibrate(100);
         }
      }

   }

   /**
    * Event 8 goes to triggerBodyEffects, so touching this entity uses the shared crash effect
    * phases.
    */
   private void handleTimedTrigger(int event) {
      if (event == 0) {
         this.setModelAndAnim(this.params[3], this.params[4]);
      }

      if (event == 3) {
         this.drawIfVisible();
      }

      if (event == 8) {
         triggerBodyEffects();
      }

   }

   /**
    * Wheels count as a hit every time, while head and torso each spawn their effect once, tracked
    * in counters[0] and counters[1] until event 9 clears them. Any hit calls GameWorld.onCrash.
    */
   private void handleHazard(int event) {
      if (event == 0) {
         this.setModelAndAnim(this.params[3], this.params[4]);
         this.initCounters(2, 0);
      }

      if (event == 3) {
         this.drawIfVisible();
      }

      if (event == 8) {
         boolean hit = false;
         if (isContactBody(GameWorld.player.frontWheel)) {
            hit = true;
         }

         if (isContactBody(GameWorld.player.rearWheel)) {
            hit = true;
         }

         if (this.counters[1] == 0 && isContactBody(GameWorld.player.riderTorso)) {
            this.counters[1] = 1;
            hit = true;
            spawnBodyEffect(GameWorld.player.riderTorso);
         }

         if (this.counters[0] == 0 && isContactBody(GameWorld.player.riderHead)) {
            this.counters[0] = 1;
            hit = true;
            spawnBodyEffect(GameWorld.player.riderHead);
         }

         if (hit) {
            GameWorld.onCrash();
         }
      }

      if (event == 9) {
         this.initCounters(2, 0);
      }

   }

   private void handleCollectible(int event) {
      if (event == 0) {
         this.setModelAndAnim(this.params[3], this.params[4]);
      }

      if (event == 9) {
         // counters[0] holds checkpointSlot from the moment of collection. Unless fullReset is set,
         // items collected under an earlier checkpoint stay collected. Items collected since the
         // current one (counters[0] == checkpointSlot) come back, with counters[0] = -1.
         if (!GameWorld.fullReset && this.counters[0] != checkpointSlot) {
            if (this.counters[0] >= 0) {
               this.done = true;
               this.visible = false;
            }
         } else {
            this.done = false;
            this.visible = true;
            this.initCounters(1, -1);
         }
      }

      if (event == 3) {
         this.drawIfVisible();
      }

      if (event == 8) {
         // Ignored once collected, or when GameWorld.gameState is not 27.
         if (this.done || GameWorld.gameState != 27) {
            return;
         }

         if (isPlayerTarget(GameWorld.contactActor.target)) {
            // Leaves a one-shot effect with the next anim at this spot, hides the item and records
            // the current checkpoint.
            spawnEntityAt(this.posX, this.posY, this.group, this.modelIndex, this.anim + 1);
            this.done = true;
            this.visible = false;
            this.counters[0] = checkpointSlot;
            // Items with anim 0 count toward collectedCount, and items with anim 3 toward
            // specialCount.
            if (this.anim == 0) {
               ++GameWorld.collectedCount;
            }

            if (this.anim == 3) {
               ++GameWorld.specialCount;
               // Reaching goalCounts[9] special items unlocks achievement 2 and, the first time
               // for this level, sets bit levelIndex in unlockMask. If any level from 2 to 26 is
               // still missing its bit, showUnlock runs and the method returns; if all are set,
               // achievement 3 unlocks.
               if (GameWorld.specialCount == GameWorld.goalCounts[9]) {
                  GameWorld.unlockAchievement(2);
                  if ((GameWorld.unlockMask & 1L << GameWorld.levelIndex) == 0L) {
                     GameWorld.unlockMask |= 1L << GameWorld.levelIndex;

                     for(int level = 2; level < 27; ++level) {
                        if ((GameWorld.unlockMask & 1L << level) == 0L) {
                           GameWorld.showUnlock(true);
                           return;
                        }
                     }

                     GameWorld.unlockAchievement(3);
                  }
               }
            }
         }
      }

   }

   /**
    * Stores checkpointSlot in counters[0] for the event 9 check.
    */
   private void spawnEffect() {
      this.done = true;
      this.counters[0] = checkpointSlot;
      spawnEntityAt(this.posX, this.posY, this.group, 53, 0);
      this.holdTicks = 0;
   }

   private void handleExplosive(int event) {
      // An explosive fires on event 4, on player contact, or when a fired explosive in the
      // exploded list lies within its half size plus 20. List timing after firing: holdTicks
      // counts 1, 2 and 3, and at 3 the entity joins the head of the list. On the next tick (4) it
      // leaves and holdTicks restarts, so while done it is linked one tick in four.
      if (event == 0) {
         this.setModelAndAnim(this.params[3], this.params[4]);
      }

      if (event == 4) {
         if (this.done) {
            return;
         }

         this.spawnEffect();
         GameWorld.playSound(9);
      }

      if (event == 9) {
         if (GameWorld.fullReset || this.counters[0] == checkpointSlot) {
            this.initCounters(1, -1);
         }

         this.done = false;
         // Any event 9 empties the exploded list by making rootEntity the head again.
         if (headEntity != rootEntity) {
            rootEntity.prev = null;
            headEntity = rootEntity;
         }

         this.prev = null;
         this.next = null;
         this.holdTicks = 0;
      }

      if (event == 2) {
         if (this.done) {
            ++this.holdTicks;
            if (this.next != null) {
               if (this.holdTicks > 2) {
                  // Unlinking the head moves headEntity to the older neighbour, while a middle
                  // entity is spliced out through both links.
                  if (this == headEntity) {
                     headEntity = this.next;
                     headEntity.prev = null;
                  } else {
                     if (this.prev != null) {
                        this.prev.next = this.next;
                     }

                     if (this.next != null) {
                        this.next.prev = this.prev;
                     }
                  }

                  this.next = null;
                  this.prev = null;
                  this.holdTicks = 0;
               }
            } else if (this.holdTicks > 2) {
               // Joining puts the entity at the head: the old head's prev points to it, and
               // rootEntity stays at the tail.
               headEntity.prev = this;
               this.next = headEntity;
               headEntity = this;
            }
         } else {
            // params[1] and params[2] give the size. An unfired explosive closer than half of it
            // plus 20 on both axes to any linked one fires too, so explosions spread from one to
            // the next.
            int halfWidth = this.params[1] >> 1;
            int halfHeight = this.params[2] >> 1;

            for(GameEntity other = rootEntity.prev; other != null; other = other.prev) {
               if (Math.abs(this.posX - other.posX) < halfWidth + 20 && Math.abs(this.posY - other.posY) < halfHeight + 20) {
                  this.spawnEffect();
                  GameWorld.playSound(9);
                  return;
               }
            }
         }
      }

      if (event == 3 && !this.done) {
         this.drawIfVisible();
      }

      if (event == 8) {
         if (!this.active || this.done) {
            return;
         }

         // Player contact pushes the player along the difference of the two body positions, scaled
         // by MathUtil.scale(50), and fires the explosive. It also spawns head and torso effects
         // when onCrash returns true.
         Body contact = GameWorld.contactActor.target;
         if (isPlayerTarget(contact)) {
            Vec2 contactPosition = contact.getPosition();
            Vec2 ownPosition = ((Pilot)this.target).target.getPosition();
            contactPosition.subtract(ownPosition, ownPosition);
            ownPosition.scale(MathUtil.scale(50.0F));
            GameWorld.player.setVelocity(ownPosition);
            this.spawnEffect();
            if (GameWorld.onCrash()) {
               spawnBodyEffect(GameWorld.player.riderHead);
               spawnBodyEffect(GameWorld.player.riderTorso);
               GameWorld.playSound(9);
            }
         }
      }

   }

   private void handleSplash(int event) {
      // A one-shot effect is removed once its anim ends; looping ones are kept.
      if (event == 2 && !this.loop && this.animationEnded) {
         this.active = false;
         this.visible = false;
      }

      if (event == 3) {
         this.drawIfVisible();
      }

   }

   private void handleOrbit(int event) {
      if (event == 2) {
         // Completes the chain started in triggerBodyEffects. Only the effect stored in
         // pendingVehicleEffect, at frame 4 or later of model 20 anim 3, moves vehicleEffectPhase to 2 and adds the
         // three body effects.
         if (this.modelIndex == 20 && this.anim == 3 && pendingVehicleEffect == this && vehicleEffectPhase == 1 && this.currentFrame >= 4) {
            pendingVehicleEffect = null;
            vehicleEffectPhase = 2;
            spawnAtBody(false, GameWorld.player.chassis, 6, 20, 6, true, 0, 0);
            spawnAtBody(false, GameWorld.player.frontWheel, 6, 20, 5, true, 0, 0);
            spawnAtBody(false, GameWorld.player.rearWheel, 6, 20, 4, true, 0, 0);
         }

         // A one-shot effect ends with its anim. Otherwise it follows the target body, either by a
         // fixed world offset (counters[0] 0) or by a polar offset that turns with the body
         // (counters[0] 1).
         if (!this.loop && this.animationEnded) {
            this.active = false;
            this.visible = false;
         } else {
            Body body = (Body)this.target;
            GameWorld.toWorld(body.getPosition());
            this.posX = GameWorld.worldX;
            this.posY = GameWorld.worldY;
            if (this.counters[0] != 1) {
               this.posX += this.counters[1];
               this.posY += this.counters[2];
            } else {
               int distance = this.counters[1];
               if (distance != 0) {
                  int angle = this.counters[2] + Geometry.toFixedAngle(body.getAngle());
                  // The polar offset is the distance times the sine of the angle, rounded from 13
                  // fractional bits, for x, and the same with the quarter-angle counterpart for y.
                  this.posX += distance * GameWorld.fixedSin(angle) + 4096 >> 13;
                  this.posY += distance * GameWorld.fixedSin(GameWorld.angleQuarter - angle) + 4096 >> 13;
               }
            }
         }
      }

      if (event == 3) {
         this.drawIfVisible();
      }

   }

   /**
    * Walks the queue from the end, skipping null entries. Each body is set to state 1, its actor
    * gets a countdown from MathUtil.random(300) and the body is woken; the queue is then emptied.
    */
   public static void flushPendingActors() {
      for(int i = pendingActors.size() - 1; i >= 0; --i) {
         Actor actor = (Actor)pendingActors.elementAt(i);
         if (actor != null) {
            Body body = actor.target;
            body.state = 1;
            actor.countdown = MathUtil.random(300);
            body.wake();
         }
      }

      pendingActors.setSize(0);
   }

   private void handleInteraction(int type, int event) {
      if (event == 0) {
         this.setModelAndAnim(this.params[9], this.params[10]);
         this.fillCounters(1);
      }

      // With params[13] 1, an actor whose body is still in state 0 queues itself through a
      // self-sent event 4 once the params[5] by params[6] box around the entity overlaps the view.
      if (event == 2 && this.params[13] == 1) {
         if (this.target == null) {
            return;
         }

         if (((Actor)this.target).target.state != 0) {
            return;
         }

         GameWorld.getViewRect(scratchRect);
         tmpBounds[0] = (short)(this.posX - this.params[5] / 2);
         tmpBounds[2] = (short)(this.posX + this.params[5] / 2);
         tmpBounds[1] = (short)(this.posY - this.params[6] / 2);
         tmpBounds[3] = (short)(this.posY + this.params[6] / 2);
         if (Geometry.overlaps(scratchRect, tmpBounds)) {
            this.handleEvent(type, 4);
         }
      }

      if (event == 3) {
         if (this.target == null) {
            return;
         }

         GameWorld.toScreen(((Actor)this.target).target.getPosition());
         int drawX = GameWorld.screenX + this.params[11];
         int drawY = GameWorld.screenY - this.params[12];
         // State 0 plays anim + 1 over elapsed time; other states show frame 0 of anim.
         if (((Actor)this.target).target.state == 0) {
            GameWorld.drawAnimation(this.modelIndex, this.anim + 1, (long)GameWorld.elapsedTime, drawX, drawY, 0);
         } else {
            GameWorld.drawAnimation(this.modelIndex, this.anim, 0L, drawX, drawY, 0);
         }
      }

      if (event == 4) {
         pendingActors.addElement(this.target);
         this.counters[0] = 1;
      }

      // After event 4 has queued the actor, the next event 7 marks the entity done once.
      if (event == 7 && this.counters[0] == 1) {
         this.done = true;
         this.counters[0] = 0;
      }

      // Event 8 replaces the entity with a one-shot anim + 2 effect in group 6 at its body's world
      // position. During gameState 27, a rider head or torso contact also counts as a crash.
      if (event == 8) {
         this.active = false;
         this.visible = false;
         this.done = true;
         this.hidden = true;
         GameWorld.toWorld(((Actor)this.target).target.getPosition());
         spawnEntityAt(GameWorld.worldX, GameWorld.worldY, 6, this.modelIndex, this.anim + 2);
         GameWorld.playSound(24);
         if (GameWorld.gameState == 27 && (GameWorld.contactActor.target == GameWorld.player.riderHead || GameWorld.contactActor.target == GameWorld.player.riderTorso)) {
            GameWorld.onCrash();
         }
      }

      // Event 9 restores the entity and clears the queued marker.
      if (event == 9) {
         this.active = true;
         this.visible = true;
         this.done = false;
         this.hidden = false;
         this.counters[0] = 0;
      }

   }

   private void handlePause(int event) {
      // Loops anim params[1] until event 4 plays sound 24 and anim params[1] + 1 once. The loop
      // test lets only the first event 4 do this, and the entity disappears when that anim ends.
      // Event 9 brings the loop back.
      if (event == 0) {
         this.setModelAndAnim(this.params[0], this.params[1]);
      }

      if (event == 2 && !this.loop && this.animationEnded) {
         this.active = false;
         this.visible = false;
      }

      if (event == 3) {
         this.drawIfVisible();
      }

      if (event == 4 && this.loop) {
         GameWorld.playSound(24);
         this.playAnim(this.params[1] + 1);
      }

      if (event == 9) {
         this.active = true;
         this.visible = true;
         this.loopAnim(this.params[1]);
      }

   }

   private void handleTimedCycle(int event) {
      // Stage timing is set here and started by event 6. Until then stage is -1, so the entity is
      // neither drawn nor advanced.
      if (event == 0) {
         this.setModelAndAnim(this.params[3], this.params[4]);
         this.fillCounters(2);
         // counters[1] is the length of stage 2 in ticks.
         this.counters[1] = this.params[7] * 20;
      }

      if (event == 2) {
         this.dispatchAction(this.stage, 2);
      }

      if (event == 3 && this.stage >= 0) {
         this.drawEntity(this.params[5], -this.params[6]);
      }

      if (event == 6) {
         this.setStage(0);
         // counters[0] is params[8] * 20 less the tick lengths of the anims on either side of
         // this.anim at this point. timer starts params[9] * 20 below it, so with params[9] 3 the
         // first stage 0 ends after 60 ticks. Later visits to stage 0 start from timer 0 and last
         // counters[0] ticks.
         this.counters[0] = this.params[8] * 20;
         this.counters[0] -= GameWorld.getAnimationTicks(this.modelIndex, this.anim - 1);
         this.counters[0] -= GameWorld.getAnimationTicks(this.modelIndex, this.anim + 1);
         this.timer = this.counters[0] - this.params[9] * 20;
      }

      // Contact is forwarded to the stage handler, which hurts the player only in stage 2.
      if (event == 8) {
         this.dispatchAction(this.stage, 8);
      }

   }

   private void handleCheckpoint(int event) {
      if (event == 0) {
         this.setModelAndAnim(this.params[3], this.params[4]);
         this.setStage(4);
      }

      if (event == 2) {
         this.dispatchAction(this.stage, 2);
      }

      if (event == 3) {
         // Only the checkpoint whose slot equals sessionCounter picks its anim by game state, and
         // loopAnim runs only when that anim changes.
         if (this.slot == sessionCounter) {
            int anim = -1;
            switch(GameWorld.gameState) {
            case 31:
               if (GameWorld.subState == 0) {
                  anim = 4;
                  break;
               }

               if (GameWorld.subState == 1) {
                  anim = 5;
               }
               break;
            case 39:
               if (!GameWorld.optionFlag) {
                  break;
               }
               // falls through
            case 37:
               anim = 3;
               break;
            default:
               break;
            }

            if (anim == -1) {
               anim = 6;
            }

            if (anim != this.anim) {
               this.loopAnim(anim);
            }
         }

         this.drawIfVisible();
      }

      if (event == 8) {
         // Contact is ignored in gameState 28. A checkpoint past stage 4 only marks itself done,
         // so each checkpoint activates once.
         if (GameWorld.gameState == 28) {
            return;
         }

         if (this.stage != 4) {
            this.done = true;
            return;
         }

         // On chassis contact, the slot is stored so collectibles and explosives can tell which
         // items to restore, then the game is saved and text 2097 is shown.
         if (GameWorld.contactActor.target == GameWorld.player.chassis) {
            // Stage 5 plays the activation once, then stage 6 loops and sets done.
            this.setStage(5);
            checkpointSlot = this.slot;
            GameWorld.saveCheckpoint();
            GameWorld.showMessage(GameWorld.getText(2097));
            GameWorld.playSound(8);
            this.done = true;
         }
      }

   }

   private void handleFinish(int event) {
      // Only the chassis completes the level, only during gameState 27 and before
      // GameWorld.finished is set. active is cleared so the finish fires once.
      if (event == 8) {
         if (!this.active) {
            return;
         }

         if (GameWorld.gameState != 27 || GameWorld.finished) {
            return;
         }

         if (isContactBody(GameWorld.player.chassis)) {
            this.active = false;
            GameWorld.completeLevel();
         }
      }

   }

   private void handleSelect(int event) {
      // Each tick, an entity whose params[2] by params[3] box intersects the view becomes
      // selectedEntity.
      if (event == 2) {
         GameWorld.getViewRect(scratchRect);
         int halfWidth = this.params[2] >> 1;
         int halfHeight = this.params[3] >> 1;
         tmpRect[0] = this.posX - halfWidth;
         tmpRect[1] = this.posY - halfHeight;
         tmpRect[2] = this.posX + halfWidth;
         tmpRect[3] = this.posY + halfHeight;
         if (!Geometry.intersects(tmpRect, scratchRect)) {
            return;
         }

         selectedEntity = this;
      }

   }

   private void handleScriptTrigger(int event) {
      // Runs params[3] commands starting at params[4] when the player touches it while it is
      // active and the state is not 28, then marks itself done and hidden.
      if (event == 8) {
         if (GameWorld.isState(28)) {
            return;
         }

         if (!this.active) {
            return;
         }

         if (!isPlayerTarget(GameWorld.contactActor.target)) {
            return;
         }

         short commandCount = this.params[3];
         runScript(false, 0, this.params, commandCount, 4);
         this.done = true;
         this.hidden = true;
      }

   }

   private void handleBackgroundLayer(int event) {
      if (event == 0) {
         // Background choice: levelIndex 1 uses 43, 2 uses 33, 3 to 6 use 39 to 42, and any other
         // level uses 33 plus variant. allocRenderData repeats this choice for group 0.
         int background = 33 + GameWorld.variant;
         if (GameWorld.levelIndex == 1) {
            background = 43;
         } else if (GameWorld.levelIndex == 2) {
            background = 33;
         } else if (GameWorld.levelIndex >= 3 && GameWorld.levelIndex <= 6) {
            background = 39 + GameWorld.levelIndex - 3;
         }

         // backgroundLoaded is set at the end of event 0, so only the first background layer loads the level's
         // resources. Later layers load 38 and tile set 10 until event 1 clears the flag.
         if (backgroundLoaded) {
            GameWorld.loadResource(8, 38);
         } else {
            GameWorld.loadResource(8, background);
         }

         int tileSet = 5 + GameWorld.variant;
         if (backgroundLoaded) {
            GameWorld.loadResource(17, 10);
         } else {
            GameWorld.loadResource(17, tileSet);
         }

         backgroundLoaded = true;
      }

      // Event 1 frees the layer and clears both flags, so the next first background loads its own
      // resources again.
      if (event == 1) {
         Renderer.freeLayer(this.counters[4], false);
         backgroundLoaded = false;
         backgroundCreated = false;
      }

      if (event == 3) {
         if (this.params[0] < 0) {
            return;
         }

         if (this.params[1] < 0) {
            return;
         }

         // backgroundCreated is set only after allocRenderData returns. This allocation therefore still
         // uses the level's layer, and later group-0 allocations use layer 38.
         if (this.counters == null) {
            this.allocRenderData();
            backgroundCreated = true;
         }

         this.drawTileLayer();
      }

   }

   private void handleLauncher(int event) {
      // Launcher: contact sets the player's velocity from params[7] degrees and params[8] percent
      // of scaleUnit, then blocks another launch for 20 ticks. Drawing tiles a middle anim across
      // width params[1] between two end anims, switching to the anims 4 higher during stage 8.
      if (event == 0) {
         this.setModelAndAnim(this.params[3], this.params[4]);
         this.fillCounters(1);
      }

      if (event == 2) {
         this.dispatchAction(this.stage, 2);
         // counters[0] is the launch cooldown, counted down once per tick.
         if (this.counters[0] > 0) {
            --this.counters[0];
         }
      }

      if (event == 3) {
         int leftAnim = 0;
         int midAnim = 1;
         int rightAnim = 2;
         int fillAnim = 3;
         if (this.stage == 8) {
            leftAnim += 4;
            midAnim += 4;
            rightAnim += 4;
            fillAnim += 4;
         }

         short width = this.params[1];
         this.computeRectForFrame(scratchBuffer, leftAnim, 0);
         int leftWidth = scratchBuffer[2] - scratchBuffer[0];
         this.computeRectForFrame(scratchBuffer, midAnim, 0);
         int midWidth = scratchBuffer[2] - scratchBuffer[0];
         this.computeRectForFrame(scratchBuffer, rightAnim, 0);
         int rightWidth = scratchBuffer[2] - scratchBuffer[0];
         int screenX = this.posX - GameWorld.cameraX;
         int screenY = 480 - (this.posY - GameWorld.cameraY);
         // inner is the width between the end pieces, and the clip keeps the middle tiles inside
         // it; halfCount rounds halfInner / midWidth up. Example: width 300, ends of 20 each and
         // middle 40 give inner 260, halfInner 130 and halfCount 4. The middle tiles then sit at i
         // from -3 to 3, with fill anims at -2 to 2.
         int inner = width - leftWidth - rightWidth;
         int halfInner = inner >> 1;
         GameWorld.setClip(GameWorld.graphics, screenX - halfInner, 0, inner, 480);
         int halfCount = (halfInner + midWidth - 1) / midWidth * 2 >> 1;

         for(int i = -(halfCount - 1); i < halfCount; ++i) {
            GameWorld.drawAnimation(this.modelIndex, midAnim, (long)this.previousFrame, screenX + i * midWidth, screenY, 0);
            if (i != -(halfCount - 1) && i != halfCount - 1) {
               GameWorld.drawAnimation(this.modelIndex, fillAnim, (long)this.previousFrame, screenX + i * midWidth, screenY, 0);
            }
         }

         // The clip goes back to the full 800 by 480 screen before the end pieces are drawn at
         // halfInner - midWidth on either side of the centre, which is 90 in the example.
         GameWorld.setClip(GameWorld.graphics, 0, 0, 800, 480);
         GameWorld.drawAnimation(this.modelIndex, leftAnim, (long)this.previousFrame, screenX - halfInner + midWidth, screenY, 0);
         GameWorld.drawAnimation(this.modelIndex, rightAnim, (long)this.previousFrame, screenX + halfInner - midWidth, screenY, 0);
      }

      if (event == 6) {
         this.counters[0] = 0;
         this.setStage(7);
      }

      if (event == 8) {
         // A head or torso contact shakes the camera when onCrash returns true, whether or not the
         // cooldown has run out.
         Body contact;
         if (GameWorld.contactActor != null && (contact = GameWorld.contactActor.target) != null && (contact.equals(GameWorld.player.riderHead) || contact.equals(GameWorld.player.riderTorso))
               && GameWorld.onCrash()) {
            GameWorld.shakeCamera(5, 10);
         }

         // A non-zero cooldown blocks the launch.
         if (this.counters[0] > 0) {
            return;
         }

         short angleDegrees = this.params[7];
         short power = this.params[8];
         GameWorld.player.chassis.getPosition();
         // Example: 90 degrees at power 100 gives a velocity of about (0, scaleUnit), and power 50
         // halves it.
         float angle = angleDegrees * MathUtil.pi() / 180.0F;
         float velocityX = scaleUnit * MathUtil.cos(angle) * power / 100.0F;
         float velocityY = scaleUnit * MathUtil.sin(angle) * power / 100.0F;
         GameWorld.player.chassis.clearForces();
         Vec2 velocity = new Vec2(velocityX, velocityY);
         GameWorld.player.setVelocity(velocity);
         this.counters[0] = 20;
         this.setStage(8);
         // Launching while attachedJoint is not -1 also counts as a crash.
         if (GameWorld.player.attachedJoint != -1) {
            GameWorld.onCrash();
         }
      }

   }

   private void handleMotorSwitch(int event) {
      // Motor switch: stage 9 holds the vehicle, event 4 switches to driving in stage 10, and
      // event 6 goes back to holding.
      if (event == 0) {
         this.fillCounters(1);
         this.setStage(9);
      }

      if (event == 4) {
         this.setStage(10);
      }

      if (event == 2) {
         this.dispatchAction(this.stage, 2);
      }

      if (event == 6) {
         this.setStage(9);
      }

   }

   private void handleFuelPickup(int event) {
      // The fuel pickup works only in gameState 27 and when its cooldown is 0. It adds 30 fuel,
      // hides itself and leaves a one-shot anim 1 effect, and event 6 clears the cooldown.
      if (event == 0) {
         this.setModelAndAnim(this.params[3], this.params[4]);
         this.fillCounters(1);
         this.counters[0] = 0;
      }

      if (event == 2 && this.counters[0] > 0) {
         --this.counters[0];
      }

      if (event == 3) {
         this.drawEntity(this.params[5], this.params[6]);
      }

      if (event == 6) {
         this.counters[0] = 0;
      }

      if (event == 8) {
         if (GameWorld.gameState != 27) {
            return;
         }

         if (this.counters[0] > 0) {
            return;
         }

         GameWorld.player.chassis.getPosition();
         this.counters[0] = 20;
         this.active = false;
         this.visible = false;
         this.done = true;
         CarController.addFuel(30);
         spawnEntityAt(this.posX, this.posY, this.group, this.modelIndex, 1);
      }

   }

   private void handleAimAt(int event) {
      if (event == 0) {
         this.setModelAndAnim(this.params[9], this.params[10]);
         this.setStage(11);
      }

      // stepAnimation runs after the stage handler, so stage 12 sees the animationEnded value from
      // the previous tick's step.
      if (event == 2) {
         this.dispatchAction(this.stage, 2);
         this.stepAnimation();
      }

      if (event == 3) {
         this.drawEntity(this.params[11], this.params[12]);
      }

   }

   private void handleAimAtGroup(int event) {
      if (event == 0) {
         this.setModelAndAnim(this.params[9], this.params[10]);
         this.setStage(16);
      }

      // Same order as handleAimAt: stage handler first, then stepAnimation.
      if (event == 2) {
         this.dispatchAction(this.stage, 2);
         this.stepAnimation();
      }

      if (event == 3) {
         this.drawEntity(this.params[11], this.params[12]);
      }

   }

   private void handleOpenDoor(int event) {
      if (event == 8) {
         if (GameWorld.gameState == 28) {
            return;
         }

         if (!this.active) {
            return;
         }

         if (!isPlayerTarget(GameWorld.contactActor.target)) {
            return;
         }

         // params[3] names the entity whose params become the pending script. Values outside 1 to
         // entities.length - 1 only mark this entity done and hidden.
         short linkedIndex = this.params[3];
         this.done = true;
         this.hidden = true;
         if (linkedIndex > 0 && linkedIndex < GameWorld.entities.length) {
            GameWorld.pendingScript = GameWorld.entities[linkedIndex].params;
            GameWorld.setState(39);
         }
      }

   }

   private void handleDrawHud(int event) {
      if (event == 3) {
         // Acts only in gameState 37 or 39. The marker position is set 8 below the entity even
         // when it is not visible.
         if (39 != GameWorld.gameState && 37 != GameWorld.gameState) {
            return;
         }

         GameWorld.player.placeMarker(this.posX, this.posY - 8);
         if (this.visible) {
            reverseSpin = this.params[4] == 1;
            GameWorld.player.drawMarker();
         }
      }

   }

   private void handleBreakable(int event) {
      if (event == 0) {
         this.modelIndex = this.params[9];
         this.anim = this.params[10];
         this.dirty = true;
         GameWorld.loadResource(1, this.modelIndex);
         this.fillCounters(1);
      }

      if (event == 2) {
         this.dispatchAction(this.stage, 2);
         this.stepAnimation();
      }

      if (event == 3) {
         this.drawEntity(this.params[11], -this.params[12]);
      }

      // Event 6 arms the breakable in stage 18. Breaking then needs ten collision ticks across
      // stages 18 and 19.
      if (event == 6) {
         this.setStage(18);
      }

   }

   private void handlePush(int event) {
      if (event == 2) {
         // Applies only on ticks when the pilot's body has a collision, and acts on the chassis at
         // the chassis's own position.
         if (this.target == null) {
            return;
         }

         if (((Pilot)this.target).target.collision == null) {
            return;
         }

         // The force points opposite to params[7] degrees, at params[9] percent of pushForce, or
         // 100 percent when params[9] is zero. Example: 0 degrees at 50 gives (-pushForce / 2, 0).
         short angleDegrees = this.params[7];
         short strength = this.params[9];
         if (strength == 0) {
            strength = 100;
         }

         float angle = angleDegrees * MathUtil.pi() / 180.0F;
         float cos = MathUtil.cos(angle);
         float sin = MathUtil.sin(angle);
         float forceX = pushForce * cos;
         float forceY = pushForce * sin;
         float scaledX = -forceX * strength / 100.0F;
         float scaledY = -forceY * strength / 100.0F;
         Vec2 position = GameWorld.player.chassis.getPosition();
         GameWorld.player.chassis.applyForce(new Vec2(scaledX, scaledY), position);
      }

   }

   private void handlePull(int event) {
      // The force points along the negated direction from this entity to the chassis, found with
      // GameWorld.atan2 and converted to radians through Geometry.angleBase and halfCircle. Its
      // size is params[6] percent of pushForce, or 100 percent when params[6] is 0.
      if (event == 2) {
         if (this.target == null) {
            return;
         }

         if (((Gunner)this.target).target.collision == null) {
            return;
         }

         short strength = this.params[6];
         if (strength == 0) {
            strength = 100;
         }

         Vec2 position = GameWorld.player.chassis.getPosition();
         GameWorld.toWorld(position);
         int direction = GameWorld.atan2(GameWorld.worldX - this.posX, GameWorld.worldY - this.posY);
         float angle = (direction - Geometry.angleBase) * MathUtil.pi() / Geometry.halfCircle;
         float cos = MathUtil.cos(angle);
         float sin = MathUtil.sin(angle);
         float forceX = pushForce * cos;
         float forceY = pushForce * sin;
         GameWorld.player.chassis.applyForce(new Vec2(-forceX * strength / 100.0F, -forceY * strength / 100.0F), position);
      }

   }

   private void handleLeave(int event) {
      if (event == 8) {
         if (!this.active) {
            return;
         }

         // Only the chassis triggers it. active is cleared even outside gameState 27, but the
         // switch to state 41 happens only inside it.
         if (isContactBody(GameWorld.player.chassis)) {
            this.active = false;
            if (GameWorld.gameState == 27) {
               GameWorld.setState(41);
            }
         }
      }

   }

   private void handlePauseFlag(int event) {
      // Sets GameWorld.pauseRequested on each contact; event 9 clears done.
      if (event == 8) {
         GameWorld.pauseRequested = true;
         this.done = true;
      }

      if (event == 9) {
         this.done = false;
      }

   }

   /**
    * Reads commandCount commands from script, starting at start; each is an opcode followed by its
    * own number of operands, so an operand count out of step misreads every later command. Unknown
    * opcodes take no operands. With dryRun, operands are read but effects are skipped, except that
    * 75 always sets exitRequested, 74 still reads the owner's position and 101 fills stored slots
    * still at -1. Always returns false. Example: opcodes 103, 7 make entity 7 visible.
    */
   public static boolean runScript(boolean dryRun, int owner, short[] script, int commandCount, int start) {
      int position = start;

      for(int command = 0; command < commandCount; ++command) {
         switch(script[position++]) {
         case 62: {
            short index = script[position++];
            if (!dryRun) {
               // 62 hides an entity for good: hidden, inactive and done.
               GameWorld.entities[index].hidden = true;
               GameWorld.entities[index].active = false;
               GameWorld.entities[index].done = true;
            }
            break;
         }
         case 63: {
            short index = script[position++];
            if (!dryRun) {
               // 63 sends event 4 to the entity, which for example fires an explosive or hides
               // scenery.
               GameWorld.entities[index].dispatchEvent(4);
               // Type-76 entities activated here are also added to pointerTargets for
               // drawTargetPointers.
               if (GameWorld.entities[index].objectType == 76) {
                  pointerTargets.addElement(GameWorld.entities[index]);
               }
            }
            break;
         }
         case 64: {
            short index = script[position++];
            if (!dryRun) {
               GameWorld.entities[index].dispatchEvent(5);
            }
            break;
         }
         case 65:
            if (!dryRun) {
               GameWorld.fadeMode = 0;
               GameWorld.fadePending = true;
            }
            break;
         case 66: {
            short value = script[position++];
            short switchIndex = script[position++];
            if (!dryRun) {
               // 66 reads its operands as value first, then switch index.
               GameWorld.switches[switchIndex] = (byte)value;
            }
            break;
         }
         case 67: {
            short eventId = script[position++];
            if (!dryRun) {
               GameWorld.runEvent(eventId);
            }
            break;
         }
         case 68: {
            short dialog = script[position++];
            short icon = script[position++];
            if (!dryRun) {
               GameWorld.dialogVisible = true;
               GameWorld.openDialog(dialog);
               // icon indexes dialogIcons, so it must be 0 to 9.
               GameWorld.dialogIcon = dialogIcons[icon];
            }
            break;
         }
         case 69: {
            short hint = script[position++];
            short mode = script[position++];
            if (!dryRun) {
               if (hint >= 0) {
                  GameWorld.hintText = hint;
               }

               GameWorld.hintMode = mode;
               // Mode 0 only marks the hint as seen the first time; after that it shows the hint
               // when fuel is under 30.
               if (GameWorld.hintMode == 0) {
                  if (!CarController.hintSeen) {
                     CarController.hintSeen = true;
                     break;
                  }

                  if (CarController.fuel < 30) {
                     GameWorld.showHint();
                  }
               }
            }
            break;
         }
         case 70: {
            short cue = script[position++];
            if (!dryRun) {
               GameWorld.playSound(soundCueTable[cue]);
            }
            break;
         }
         case 71:
            if (!dryRun) {
               GameWorld.showHint();
            }
            break;
         case 72:
            if (!dryRun) {
               GameWorld.fadeMode = 8;
               GameWorld.fadePending = true;
            }
            break;
         case 73:
            if (!dryRun) {
               GameWorld.skipRequested = true;
            }
            break;
         case 74: {
            // The owner's position is read before the operands, even in a dry run, so owner must
            // index an existing entity.
            int ownerX = GameWorld.entities[owner].posX;
            int ownerY = GameWorld.entities[owner].posY;
            short power = script[position++];
            short angleDegrees = script[position++];
            if (!dryRun) {
               float savedInputX = CarController.inputX;
               float savedInputY = CarController.inputY;
               // Places the player 50 left of and 16 below the owner, keeps the current input,
               // refills fuel to 30 and resets the timer. It then sets the velocity to power
               // percent of MathUtil.scale(10) along the angle, starts 50 launch ticks and enters
               // gameState 27.
               GameWorld.player.resetAt(ownerX - 50, ownerY - 16);
               CarController.inputX = savedInputX;
               CarController.inputY = savedInputY;
               CarController.fuel = 30;
               GameWorld.displayedFuel = CarController.fuel;
               GameWorld.setTimer(0);
               float angle = MathUtil.pi() * angleDegrees / 180.0F;
               float cos = MathUtil.cos(angle);
               float sin = MathUtil.sin(angle);
               float speed = MathUtil.scale(10.0F) * power / 100.0F;
               GameWorld.player.setVelocity(new Vec2(cos * speed, sin * speed));
               GameWorld.launchTicks = 50;
               GameWorld.setState(27);
            }
            break;
         }
         case 75:
            GameWorld.exitRequested = true;
            break;
         case 95:
            if (!dryRun) {
               GameWorld.entities[owner].visible = false;
            }
            break;
         case 99: {
            short model = script[position++];
            short anim = script[position++];
            if (!dryRun) {
               GameWorld.entities[owner].setModel(model, anim);
            }
            break;
         }
         case 101: {
            short newX = script[position++];
            short newY = script[position++];
            if (!dryRun) {
               GameWorld.entities[owner].posX = newX;
               GameWorld.entities[owner].posY = newY;
            }

            // In a dry run each coordinate is stored only if its storedTimes slot is still -1; a
            // real run always stores both with the current globalTick.
            if (!dryRun || storedTimes[0] == -1) {
               storedCoords[0] = newX;
               storedTimes[0] = (short)globalTick;
            }

            if (dryRun && storedTimes[1] != -1) {
               break;
            }

            storedCoords[1] = newY;
            storedTimes[1] = (short)globalTick;
            break;
         }
         case 102: {
            short index = script[position++];
            if (!dryRun) {
               GameWorld.entities[index].visible = false;
            }
            break;
         }
         case 103: {
            short index = script[position++];
            if (!dryRun) {
               GameWorld.entities[index].visible = true;
            }
            break;
         }
         case 104: {
            short index = script[position++];
            if (!dryRun) {
               GameWorld.entities[index].active = true;
               GameWorld.entities[index].done = false;
            }
            break;
         }
         case 105: {
            short index = script[position++];
            if (!dryRun) {
               GameWorld.entities[index].active = false;
               GameWorld.entities[index].done = true;
            }
            break;
         }
         case 106: {
            short model = script[position++];
            short anim = script[position++];
            short index = script[position++];
            // 106 reads model, anim and then the entity index. setModel keeps the frame when
            // neither model nor anim changes.
            if (!dryRun) {
               GameWorld.entities[index].setModel(model, anim);
            }
            break;
         }
         case 108: {
            short newX = script[position++];
            short newY = script[position++];
            short index = script[position++];
            if (!dryRun) {
               GameWorld.entities[index].posX = newX;
               GameWorld.entities[index].posY = newY;
            }
            break;
         }
         case 109: {
            short markerX = script[position++];
            short markerY = script[position++];
            short markerType = script[position++];
            if (!dryRun) {
               GameWorld.markerX = markerX;
               GameWorld.markerY = markerY;
               GameWorld.markerType = markerType;
            }
            break;
         }
         case 110: {
            short dialog = script[position++];
            if (!dryRun) {
               GameWorld.dialogVisible = true;
               GameWorld.openDialog(dialog);
               // 110 opens a dialog without an icon.
               GameWorld.dialogIcon = -1;
            }
            break;
         }
         default:
            break;
         }
      }

      return false;
   }

   private void drawTileLayer() {
      // counters[11] and [12] keep the layer's offset from the camera. For group 0, a new Graphics
      // object triggers one Renderer.invalidate the first time or when needsRefresh is set, and
      // needsRefresh is then cleared; lastGraphics itself is not updated here.
      this.counters[11] = GameWorld.cameraX - GameWorld.toScreenX(this.posX);
      this.counters[12] = GameWorld.cameraY - 480 - GameWorld.toScreenY(this.posY);
      if (GameWorld.graphics == null) {
         return;
      } else {
         boolean sameGraphics = GameWorld.graphics.equals(lastGraphics);
         if (this.group == 0 && !sameGraphics) {
            if (this.counters[18] != 1 || needsRefresh) {
               this.counters[18] = 1;
               Renderer.invalidate(this.counters[4]);
            }

            needsRefresh = false;
         }

         // Group 0 is positioned from layerAnchorX, layerAnchorY. Other groups use the entity's own
         // position.
         if (this.group == 0) {
            Renderer.setOrigin(this.counters[4], GameWorld.cameraX - layerAnchorX, layerAnchorY - (GameWorld.cameraY + 480));
         } else {
            Renderer.setOrigin(this.counters[4], GameWorld.cameraX - this.posX, this.posY - (GameWorld.cameraY + 480));
         }

         // Paints with a null Graphics and the layer id from counters[4].
         Renderer.paintLayer((Graphics)null, 0, 0, this.counters[4]);
      }
   }

   /**
    * counters layout: [0] to [3] come from layerInfo[layer][1..4]; [5] and [6] count the cells
    * needed to cover the view, rounded up; [7] and [8] add one each; [9] and [10] are those counts
    * times the cell size; [4] is the layer image id; [18] is the refresh marker used by
    * drawTileLayer. Example: viewWidth 800 and cell width 64 give 13, 14 and 896.
    */
   private void allocRenderData() {
      this.counters = new int[19];
      int layer = this.params[0];
      // Group 0 ignores params[0] and picks its layer by level, the same choice handleBackgroundLayer
      // makes for its background resource.
      if (this.group == 0) {
         if (backgroundCreated) {
            layer = 38;
         } else if (GameWorld.levelIndex == 1) {
            layer = 43;
         } else if (GameWorld.levelIndex == 2) {
            layer = 33;
         } else if (GameWorld.levelIndex >= 3 && GameWorld.levelIndex <= 6) {
            layer = 39 + GameWorld.levelIndex - 3;
         } else {
            layer = 33 + GameWorld.variant;
         }
      }

      this.counters[0] = GameWorld.layerInfo[layer][1];
      this.counters[1] = GameWorld.layerInfo[layer][2];
      this.counters[2] = GameWorld.layerInfo[layer][3];
      this.counters[3] = GameWorld.layerInfo[layer][4];
      this.counters[5] = (GameWorld.viewWidth + this.counters[2] - 1) / this.counters[2];
      this.counters[6] = (GameWorld.viewHeight + this.counters[3] - 1) / this.counters[3];
      this.counters[7] = this.counters[5] + 1;
      this.counters[8] = this.counters[6] + 1;
      this.counters[9] = this.counters[7] * this.counters[2];
      this.counters[10] = this.counters[8] * this.counters[3];
      this.counters[17] = 0;
      // The layer header holds counters[0] and counters[1] as little-endian 16-bit values; 300
      // becomes bytes 44, 1.
      byte[] header = {(byte)(this.counters[0] & 255), (byte)(this.counters[0] >> 8 & 255), (byte)(this.counters[1] & 255),
            (byte)(this.counters[1] >> 8 & 255)};
      byte[] tiles = GameWorld.layerTiles[layer];
      byte[] map = GameWorld.layerMaps[layer];
      int tileSet = this.params[1];
      // Group 0 ignores params[1] and uses tile set 5 plus variant, or 10 once backgroundCreated
      // is set.
      if (this.group == 0) {
         tileSet = 5 + GameWorld.variant;
         if (backgroundCreated) {
            tileSet = 10;
         }
      }

      Sprite tileSprite = GameWorld.tileSprites[tileSet];
      // Each layer gets a new id, and nextImageId moves past it.
      this.counters[4] = nextImageId;
      if (firstImageId == -1 && this.group == 0) {
         firstImageId = nextImageId;
      }

      GameWorld.layerReady = false;
      // Group 0 passes 1 for the two size arguments before the last one, and other groups pass 2.
      Renderer.createLayer(nextImageId, header, tiles, map, tileSprite, 0, 16, this.group == 0 ? 1 : 2, this.group == 0 ? 1 : 2, true);
      ++nextImageId;
   }

   private void resetFields() {
      // Clears only type, model, anim, the two arrays, target and the flips. Position, group,
      // done, alpha, stage and animation timing keep their earlier values, so the spawn helpers
      // set what they use.
      this.objectType = -1;
      this.modelIndex = -1;
      this.anim = -1;
      this.params = null;
      this.counters = null;
      this.target = null;
      this.flipX = false;
      this.flipY = false;
   }

   public static void initPool() {
      // Allocates the 64 entities only once; later calls just mark every entry free by setting
      // poolSize to 0.
      if (pool == null) {
         pool = new GameEntity[64];

         for(int i = 0; i < 64; ++i) {
            pool[i] = new GameEntity();
            pool[i].slot = 10000 + i;
         }
      }

      poolSize = 0;
   }

   public static void releasePool() {
      if (pool == null) {
         return;
      }

      for(int i = 0; i < 64; ++i) {
         pool[i] = null;
      }

      pool = null;
   }

   private static void compactPool() {
      if (pool == null) {
         return;
      }

      // Scanning from the top means a swap never moves an unchecked entity past i: a free entity
      // is swapped with the last used one and poolSize shrinks. Example: poolSize 3 with pool[1]
      // free gives poolSize 2 and swaps pool[1] and pool[2].
      for(int i = poolSize - 1; i >= 0; --i) {
         GameEntity entity = pool[i];
         if (!entity.active && !entity.visible) {
            --poolSize;
            if (i < poolSize) {
               GameEntity swapped = pool[i];
               pool[i] = pool[poolSize];
               pool[poolSize] = swapped;
            }
         }
      }
   }

   public static void updatePool() {
      if (pool == null) {
         return;
      }

      // Frees finished entities first, then queues each used one that passes isOnScreen into
      // GameWorld.layers by its group.
      compactPool();

      for(int i = 0; i < poolSize; ++i) {
         GameEntity entity = pool[i];
         if (entity.isOnScreen()) {
            GameWorld.layers[entity.group].addElement(entity);
         }
      }
   }

   private static GameEntity acquireEntity(int type) {
      // Returns null when the pool is missing or all 64 entries are in use. The event 0 handler
      // runs under the entity's previous type before resetFields clears it, and the caller then
      // fills in model, anim and position.
      if (pool == null) {
         return null;
      } else if (poolSize == 64) {
         return null;
      } else {
         GameEntity entity = pool[poolSize++];
         entity.handleEvent(entity.objectType, 0);
         entity.resetFields();
         entity.objectType = type;
         entity.active = true;
         entity.visible = true;
         return entity;
      }
   }

   private static GameEntity spawnEntity(int x, int y, int group, int model, int anim, boolean loop) {
      GameEntity entity = acquireEntity(91);
      if (entity == null) {
         return null;
      } else {
         entity.posX = x;
         entity.posY = y;
         entity.group = group;
         entity.dirty = true;
         entity.modelIndex = model;
         // resetFields set anim to -1, so playAnim never returns early here. loop is set
         // afterwards because playAnim forces it false.
         entity.playAnim(anim);
         entity.loop = loop;
         return entity;
      }
   }

   private static GameEntity spawnEntityAt(int x, int y, int group, int model, int anim) {
      // One-shot effect of type 91, which handleSplash removes when its anim ends.
      return spawnEntity(x, y, group, model, anim, false);
   }

   private static GameEntity spawnAt(boolean polar, Body body, int group, int model, int anim, int offsetX, int offsetY) {
      return spawnAtBody(polar, body, group, model, anim, false, offsetX, offsetY);
   }

   // in polar mode offsetX is a distance and offsetY an angle relative to the body's rotation
   private static GameEntity spawnAtBody(boolean polar, Body body, int group, int model, int anim, boolean loop, int offsetX, int offsetY) {
      // Type-92 entities follow the body in handleOrbit, and counters[0] to [2] keep the offset
      // mode and values for that.
      GameEntity entity = acquireEntity(92);
      if (entity == null) {
         return null;
      } else {
         entity.group = group;
         entity.dirty = true;
         entity.modelIndex = model;
         entity.playAnim(anim);
         entity.loop = loop;
         entity.fillCounters(3);
         entity.target = body;
         GameWorld.toWorld(body.getPosition());
         entity.posX = GameWorld.worldX;
         entity.posY = GameWorld.worldY;
         // A polar offset with distance 0 is stored as a plain zero offset.
         if (polar && offsetX == 0) {
            polar = false;
            offsetY = 0;
            offsetX = 0;
         }

         if (!polar) {
            entity.counters[0] = 0;
            entity.counters[1] = offsetX;
            entity.counters[2] = offsetY;
            entity.posX += offsetX;
            entity.posY += offsetY;
         } else {
            entity.counters[0] = 1;
            entity.counters[1] = offsetX;
            entity.counters[2] = offsetY;
            int distance = offsetX;
            int angle = offsetY + Geometry.toFixedAngle(body.getAngle());
            // Example: distance 100 at an angle whose sine is 8192 in 13-bit fixed point moves x
            // by (819200 + 4096) >> 13 = 100.
            entity.posX += distance * GameWorld.fixedSin(angle) + 4096 >> 13;
            entity.posY += distance * GameWorld.fixedSin(GameWorld.angleQuarter - angle) + 4096 >> 13;
         }

         return entity;
      }
   }

   private static GameEntity spawnBodyEffect(Body body) {
      // Spawns a group-6 effect with model 54 anim 0 on the body, unless effects are disabled.
      if (!GameWorld.effectsEnabled) {
         return null;
      }

      return spawnAt(false, body, 6, 54, 0, 0, 0);
   }

   public static GameEntity spawnContactEffect(Body body, Track track) {
      // Averages the contact offsets over all points of the track's chunks, using offsetA when
      // body is the track owner's body and offsetB otherwise. The average is converted to world
      // units and becomes the distance and angle of a polar effect. Returns null for a null or
      // ground track, when there are no points, or when effects are disabled.
      if (!GameWorld.effectsEnabled) {
         return null;
      }

      if (track != null && track != GameWorld.level.scene.ground) {
         Vec2 sum = new Vec2();
         int count = 0;
         ObjectList chunks = track.getChunks();

         for(int i = 0; i < chunks.size(); ++i) {
            ChunkSet chunk = (ChunkSet)chunks.get(i);

            for(int j = 0; j < chunk.count; ++j) {
               ++count;
               if (body == track.owner.target) {
                  sum.x += chunk.points[j].offsetA;
                  sum.y += chunk.points[j].offsetA;
               } else {
                  sum.x += chunk.points[j].offsetB;
                  sum.y += chunk.points[j].offsetB;
               }
            }
         }

         if (count == 0) {
            return null;
         }

         // A single point needs no division.
         if (count > 1) {
            sum.x /= (float)count;
            sum.y /= (float)count;
         }

         GameWorld.toWorld(sum);
         return spawnAt(true, body, 6, 54, 0, GameWorld.sqrt(GameWorld.worldX * GameWorld.worldX + GameWorld.worldY * GameWorld.worldY), GameWorld.atan2(GameWorld.worldX, GameWorld.worldY));
      }

      return null;
   }

   private static GameEntity createDebris(GameEntity source) {
      // Copies the source's model, anim, group, line length (params[5]), segment height and
      // direction into a 32-counter type-93 entity at the body's world position. counters[5] to
      // [31] get random spread values from GameWorld.randomRange(8, 16). Returns null without a
      // body or a free pool entry.
      Body body = ((Actor)source.target).target;
      if (body == null) {
         return null;
      } else {
         GameEntity debris = acquireEntity(93);
         if (debris == null) {
            return null;
         } else {
            debris.group = source.group;
            debris.dirty = true;
            debris.modelIndex = source.modelIndex;
            debris.anim = source.anim;
            debris.fillCounters(32);
            debris.counters[0] = 0;
            debris.counters[1] = source.params[5];
            debris.counters[2] = GameWorld.sprites[source.modelIndex].getModuleHeight(GameWorld.sprites[source.modelIndex].getFrameModule(source.anim, 0));
            int angle = Geometry.toFixedAngle(body.getAngle()) + source.params[7] * GameWorld.angleFull / 360;
            debris.counters[3] = GameWorld.fixedSin(GameWorld.angleQuarter - angle);
            debris.counters[4] = GameWorld.fixedSin(angle);
            GameWorld.toWorld(body.getPosition());
            debris.posX = GameWorld.worldX;
            debris.posY = GameWorld.worldY;
            debris.counters[5] = GameWorld.randomRange(8, 16);

            // counters[6] must differ from counters[5].
            do {
               debris.counters[6] = GameWorld.randomRange(8, 16);
            } while(debris.counters[6] == debris.counters[5]);

            int index = 7;

            // each value must differ from the one two places before it
            while(index < 32) {
               debris.counters[index] = GameWorld.randomRange(8, 16);
               if (debris.counters[index] != debris.counters[index - 2]) {
                  ++index;
               }
            }

            return debris;
         }
      }
   }

   private static int[] computeIntersection(int fromX, int fromY, GameEntity entity) {
      // Shrinks the view by 8 at view[1] and by 50 at view[3] and clamps the start point 2 inside
      // it. It then tests the segment to the entity against the edges at view[1], view[3], view[0]
      // and view[2], in that order. The first crossing is returned in a new array, or null when no
      // edge is crossed.
      GameWorld.getViewRect(scratchRect);
      int[] hit = new int[2];
      int[] view = scratchRect;
      view[1] += 8;
      view[3] -= 50;
      int startX = fromX;
      int startY = fromY;
      int endX = entity.posX;
      int endY = entity.posY;
      if (startX >= view[2]) {
         startX = view[2] - 2;
      }

      if (startX <= view[0]) {
         startX = view[0] + 2;
      }

      if (startY >= view[3]) {
         startY = view[3] - 2;
      }

      if (startY <= view[1]) {
         startY = view[1] + 2;
      }

      boolean found = Geometry.segmentIntersection(view[0], view[1], view[2], view[1], startX, startY, endX, endY, hit);
      if (!found) {
         found = Geometry.segmentIntersection(view[0], view[3], view[2], view[3], startX, startY, endX, endY, hit);
      }

      if (!found) {
         found = Geometry.segmentIntersection(view[0], view[1], view[0], view[3], startX, startY, endX, endY, hit);
      }

      if (!found) {
         found = Geometry.segmentIntersection(view[2], view[1], view[2], view[3], startX, startY, endX, endY, hit);
      }

      if (!found) {
         return null;
      }

      return hit;
   }

   public static void drawTargetPointers() {
      // Draws one rotated pointer per target where the line from the player's focus body meets the
      // view edge, animated from model 49 anim 0 by GameWorld.tick. A target already in view, or
      // one with no edge crossing, clears the whole list and stops the loop. After drawing, any
      // remaining target left of the focus also clears the list.
      int count = pointerTargets.size();
      Vec2 focus = ((Body)GameWorld.player.focusActor.target).getPosition();
      GameWorld.toScreen(focus);
      // The focus coordinates are focus.x and focus.y after the toScreen call, times 36 and
      // rounded, and are compared with world positions below.
      int focusX = MathUtil.round(focus.x * 36.0F);
      int focusY = MathUtil.round(focus.y * 36.0F);

      for(int i = 0; i < count; ++i) {
         GameEntity entity = (GameEntity)pointerTargets.elementAt(i);
         int angle = GameWorld.atan2(entity.posX - focusX, entity.posY - focusY);
         int directionY = GameWorld.fixedSin(GameWorld.angleQuarter - angle);
         int directionX = GameWorld.fixedSin(angle);
         GameWorld.getViewRect(scratchRect);
         if (Geometry.containsPoint(entity.posX, entity.posY, scratchRect)) {
            pointerTargets.removeAllElements();
            break;
         }

         int[] hit = computeIntersection(focusX, focusY, entity);
         if (hit == null) {
            pointerTargets.removeAllElements();
            break;
         }

         int time = GameWorld.tick % GameWorld.getAnimationLength(GameWorld.sprites[49], 0);
         int frameNumber = GameWorld.getFrameAt(GameWorld.sprites[49], 0, time);
         int module = getFrameModule(GameWorld.sprites[49], 0, frameNumber);
         Geometry.drawRotated(GameWorld.sprites[49], module, GameWorld.graphics, GameWorld.toScreenX(hit[0]), GameWorld.toScreenY(hit[1]), directionY, directionX, 13);
      }

      int remaining = pointerTargets.size();

      for(int i = 0; i < remaining; ++i) {
         GameEntity entity = (GameEntity)pointerTargets.elementAt(i);
         if (entity.posX < focusX) {
            pointerTargets.removeAllElements();
            return;
         }
      }

   }
}

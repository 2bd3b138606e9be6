/**
 * Builds and runs a physics vehicle out of sprite actors. bindSprites picks the parts from the
 * actor array by fixed index, and layoutSprites creates their bodies, slider and joints in
 * Game.world. After that, update runs once per frame: it reads keys, sets damping, motor speeds
 * and torque, tracks spin and air time, and ends the round when a track body hits something.
 * updateCamera eases a smoothed look point toward a velocity-led target, and updateSprites draws
 * the parts, the bonus cursor, the shadow and the particle effects. Much of the state is static
 * and shared with Game, so energy, cooldown, sway and air state outlive one layout until
 * resetScene or resetState sets them. bindSprites must run before layoutSprites, and layoutSprites
 * before update or drawing, because those methods dereference the fields it fills.
 */
public final class GameScene {
   /**
    * Actor at index 2. Its body becomes mainBody, and the camera, sway tracking, shadow and pulse
    * all read that body.
    */
   public Actor pivotSprite;

   public Actor baseSprite;

   /**
    * Actor at index 7. Its body is stored as leftBody, and bindSprites shifts it by the
    * wheelOffsets pair for the chosen frame.
    */
   public Actor wheelSprite;

   public Actor axleSprite;

   /**
    * Actor at index 9. Its body is stored as rightBody, and its angular velocity is checked before
    * update slows the vehicle while leaning forward.
    */
   public Actor hubSprite;

   public Actor leftSprite;

   public Actor rightSprite;

   public Actor frameSprite;

   public Actor tailSprite;

   /**
    * Joint built from tailSprite. update drives it as the lean motor, and its speed and torque
    * drop to zero while no lean key is held.
    */
   public RopeConstraint leftJoint;

   /**
    * Joint built from frameSprite. It is zeroed when no lean key is held, and resetPose and
    * settleIfGrounded set it to a large holding torque.
    */
   public RopeConstraint rightJoint;

   /**
    * Joint built from rightSprite. Each frame it is pulled back to its rest angle, and its torque
    * limit grows with the square of its angle.
    */
   public RopeConstraint springJoint;

   /**
    * Slider built from leftSprite. Its motor speed is pushed against the current translation and
    * then cut to 40% each frame, so it settles toward zero.
    */
   public SliderConstraint springSlider;

   /**
    * Stays null until the first layoutSprites. The velocity loops test it as a sign that bodies
    * exist.
    */
   public Body mainBody;

   public Body leftBody;

   public Body rightBody;

   public Actor cursorSprite;

   /**
    * Body of cursorSprite. resolveHits spawns from every qualifying contact on it, and any such
    * contact can end the round.
    */
   public Body leftTrack;

   public Actor markerSprite;

   public Body rightTrack;

   public Actor panelSprite;

   public Actor badgeSprite;

   public Body centerTrack;

   public Actor trailSprite;

   public Actor flagSprite;

   public Body ringTrack;

   /**
    * Ring joints A to G come from sprite indices 33, 29, 30, 28, 27, 31 and 32. While no torque is
    * applied they relax toward their rest angles, and while driving their motors are off.
    */
   RopeConstraint ringJointA;

   RopeConstraint ringJointB;

   RopeConstraint ringJointC;

   RopeConstraint ringJointD;

   RopeConstraint ringJointE;

   RopeConstraint ringJointF;

   RopeConstraint ringJointG;

   /**
    * Slider at sprite index 34. Its motor pushes at plus or minus 81920, following the sign of the
    * drive torque, and is off while coasting.
    */
   public SliderConstraint ringSlider;

   /**
    * One row per Game.controlScheme. The columns are, in order, the key codes for lean back, lean
    * forward, accelerate and brake, as update reads them.
    */
   private static final int[][] keySlots = new int[][]{new int[]{1, 2, 3, 4}, new int[]{4, 3, 1, 2}};

   /**
    * Full bound actor array. Every loop treats each actor whose physics is a Body as part of the
    * vehicle, so added bodies are moved along with it.
    */
   public Actor[] sprites;

   /**
    * Frames left before pickSlot may offer a bonus slot. resetScene sets it to 8 and update counts
    * it down.
    */
   public static int cooldown;

   /**
    * Reused by nudge to read each body's origin without allocating.
    */
   static Point scratchPoint = new Point();

   /**
    * Signed run length of nudge calls in one direction. The sign is the direction, and the count
    * restarts at plus or minus 1 on a reversal and at 0 on no input.
    */
   static int scrollCountX;

   static int scrollCountY;

   /**
    * Pairs of x and y offsets, indexed by levelChoices[1][0] * 2, so there are six choices. Choice
    * 2 reads entries 4 and 5, giving (-2, 0).
    */
   public static final short[] wheelOffsets = new short[]{0, 0, 0, 0, -2, 0, -2, 0, -2, 0, 2, 0};

   /**
    * Origin of the last layoutSprites. The getBody, getSlider and getJoint helpers create later
    * parts at this same place.
    */
   private int originX;

   private int originY;

   static final int maxDialSteps = Util.toFixed(240) / 6 / 18;

   /**
    * Camera target in world fixed point, recomputed by updateTargets. smoothX and smoothY ease
    * toward it.
    */
   public static int targetX;

   public static int targetY;

   public static int smoothX;

   public static int smoothY;

   /**
    * Vertical camera bias, kept between -43690 and 0. It drops by 4096 per frame while rising in
    * the air and climbs back by 4096 otherwise.
    */
   public static int pitchOffset;

   /**
    * While above zero, pitchOffset holds instead of recovering, and the count drops by one each
    * frame. The code here only ever sets it to zero.
    */
   public static int pitchHold;

   /**
    * Vertical gap between target and smoothed value on the last frame. Its sign lets updateCamera
    * spot a reversal.
    */
   public static int lastDeltaY;

   public static int flipCount;

   public static int heldTargetY;

   /**
    * Frames of pulse left. tryPulse sets 3, applyPulse acts while it is above zero, and
    * updateSprites counts it down.
    */
   public static int pulseTimer;

   /**
    * Pulse energy, kept between 0 and 100 by addEnergy and spendEnergy. One pulse costs 30.
    */
   public static int energy;

   /**
    * Pairs of x and y draw offsets for the layer drawn behind the body, indexed by
    * levelChoices[1][0] * 2.
    */
   public static final short[] restOffsets = new short[]{-14, 12, -16, 12, -14, 12, -14, 10, -14, 10, -14, 12};

   /**
    * Holds x, y and angle per body for previewMovement, so at most 16 Body actors are supported.
    */
   private static int[][] savedPositions = new int[16][3];

   public static boolean highlight;

   /**
    * True only during the updateSprites call made by previewMovement. On level 29 it turns on
    * highlight.
    */
   public static boolean previewing;

   /**
    * Shared by collectHits. Its contents are valid only until the next collectHits call, so
    * callers read it right away.
    */
   private static ItemList hitList = new ItemList();

   /**
    * -1 means no bonus is running. Any other value is a slot index into the pairs of slotTable.
    */
   public int selectedSlot = -1;

   /**
    * Pairs of animation sequence and bonus amount, eight slots in all. Slot 1 plays sequence 9 and
    * awards 90.
    */
   public static int[] slotTable = new int[]{8, 95, 9, 90, 10, 85, 11, 80, 16, 95, 17, 90, 18, 85, 19, 80};

   /**
    * Five degrees in Game angle units. A frame-to-frame change at least this large in the other
    * direction counts as a reversal.
    */
   private static final int swayThreshold = Game.angle180 / 180 * 5;

   /**
    * A full turn, two half turns. Rotating this far from swayRef records a flip.
    */
   private static final int swayLimit = Game.angle180 * 2;

   /**
    * 0 means the direction is not known yet, 1 means turning toward negative angles and 2 means
    * toward positive.
    */
   private static byte swayState;

   public static int lastSway;

   public static int swayRef;

   /**
    * 1 means touching, 2 means airborne with time counting, and 3 means airborne for at least 1000
    * time units, which gets recorded on landing.
    */
   public static byte airState;

   /**
    * finishAttempt acts only while this is set. finishAttempt and resetState clear it.
    */
   public static boolean pendingAction = false;

   public static boolean canPulse;

   /**
    * Starts true so the first frame is not read as a landing.
    */
   public static boolean wasTouching = true;

   public static Vec2 mainVelocity;

   public static final int[][] spawnTable = new int[][]{new int[]{1, 9, 1, 127}, new int[]{10, 45, 1, 154}, new int[]{55, 18, 1, 289}, new int[]{73, 36, 1, 343}, new int[]{109, 18, 1, 451}};

   /**
    * Twelve rows of choice and variant. Rows 0 to 6 select part images, row 1 picks the body frame
    * and offsets, and a negative row 5 choice means no front layer.
    */
   public static int[][] levelChoices = new int[12][2];

   public static boolean effectsEnabled = true;

   /**
    * The three emitters are set up by initEffects and re-tuned every frame in updateEffects: left
    * and right for each wheel's contact, center for the spray at the contact point.
    */
   private static ParticleEmitter leftEffects = new ParticleEmitter();

   private static ParticleEmitter rightEffects = new ParticleEmitter();

   private static ParticleEmitter centerEffects = new ParticleEmitter();

   /**
    * Contact snapshots for the two wheel bodies, refilled by fillInfo on each effects pass.
    */
   private GameScene.InfoBox leftInfo = new GameScene.InfoBox();

   private GameScene.InfoBox rightInfo = new GameScene.InfoBox();

   /**
    * Speed below which the wheel emitters are turned down in proportion.
    */
   public static final int balanceDeadzone = Util.toFixed(64);

   /**
    * Switches the effect styles to their 4 and 5 variants and lowers intensities.
    */
   public static boolean turbo = false;

   /**
    * Offsets are added each call, so binding the same actors twice shifts the wheel and base
    * twice. With levelChoices[1][0] = 2, both move by (-2, 0).
    */
   public final void bindSprites(Actor[] actors) {
      this.sprites = actors;
      this.pivotSprite = actors[2];
      this.baseSprite = actors[0];
      this.wheelSprite = actors[7];
      this.axleSprite = actors[11];
      this.hubSprite = actors[9];
      this.leftSprite = actors[5];
      this.rightSprite = actors[6];
      this.frameSprite = actors[14];
      this.tailSprite = actors[13];
      this.cursorSprite = this.sprites[17];
      this.markerSprite = this.sprites[15];
      this.panelSprite = this.sprites[23];
      this.badgeSprite = this.sprites[25];
      this.trailSprite = this.sprites[19];
      this.flagSprite = this.sprites[21];
      int offsetIndex = levelChoices[1][0]*2;
      int offsetX = wheelOffsets[offsetIndex];
      int offsetY = wheelOffsets[offsetIndex+1];
      this.wheelSprite.x += offsetX;
      this.wheelSprite.y += offsetY;
      this.baseSprite.x += offsetX;
      this.baseSprite.y += offsetY;
   }

   /**
    * When the spawn actor has type 44, the vehicle is laid out at x - 30 and y - 80 from it, and
    * energy, the part frames and all velocities are reset. Otherwise it is laid out at (160, 40)
    * with the other state left as it was.
    */
   public final void resetScene() {
      cooldown = 8;
      Actor start = Game.actors[Actor.spawnIndex];
      if(start.type != 44) {
         this.layoutSprites(160, 40);
      } else {
         this.layoutSprites(start.x - 30, start.y - 80);
         energy = 30;
         Game.shownEnergy = energy;
         this.initSprites();
         this.stopBodies();
      }
   }

   /**
    * True when neither wheel nor the main body has a touching non-sensor contact. Camera, sway,
    * air time and steering all use this as the airborne test.
    */
   private boolean isClear() {
      return !hasBlockingContact(this.rightBody) && !hasBlockingContact(this.leftBody) && !hasBlockingContact(this.mainBody);
   }

   /**
    * Clears the world and the round state before resetScene builds new bodies, then unpauses and
    * starts the round.
    */
   public final void begin() {
      Game.clearWorld();
      RoundState.reset();
      RoundEffects.reset();
      this.resetScene();
      Game.setPaused(false);
      Game.startRound();
   }

   private void stopBodies() {
      Vec2 zero = new Vec2(0, 0);
      if(this.mainBody != null) {
         for(int i = 0; i < this.sprites.length; ++i) {
            if(this.sprites[i].physics instanceof Body) {
               ((Body)this.sprites[i].physics).setVelocity(zero);
            }
         }
      }

   }

   /**
    * Every body gets the main body's velocity scaled, not its own. With 70, (10, -4) becomes (7,
    * -2), since integer division truncates toward zero.
    */
   private void scaleVelocities(int percent) {
      Vec2 velocity = this.mainBody.getVelocity();
      velocity.x = velocity.x * percent / 100;
      velocity.y = velocity.y * percent / 100;
      if(this.mainBody != null) {
         for(int i = 0; i < this.sprites.length; ++i) {
            if(this.sprites[i].physics instanceof Body) {
               ((Body)this.sprites[i].physics).setVelocity(velocity);
            }
         }
      }

   }

   public final void setVelocities(Vec2 velocity) {
      if(this.mainBody != null) {
         for(int i = 0; i < this.sprites.length; ++i) {
            if(this.sprites[i].physics instanceof Body) {
               ((Body)this.sprites[i].physics).setVelocity(velocity);
            }
         }
      }

   }

   public final Vec2 getMainVelocity() {
      return this.mainBody.getVelocity();
   }

   /**
    * Locks both lean joints with a large holding torque. It then puts every body at its sprite's
    * offset from the pivot, around the main body's screen position, with angle 0 and no motion.
    */
   public final void resetPose() {
      this.leftJoint.motorSpeed = 0;
      this.leftJoint.maxTorque = 40960000;
      this.rightJoint.motorSpeed = 0;
      this.rightJoint.maxTorque = 40960000;
      // toScreen sets Game.screenX and screenY, which the loop below reads as the anchor.
      Game.toScreen(this.mainBody.getPosition());
      Vec2 position = new Vec2();

      for(int i = 0; i < this.sprites.length; ++i) {
         if(this.sprites[i].physics instanceof Body) {
            Body body = (Body)this.sprites[i].physics;
            body.angularVelocity = 0;
            body.setVelocity(new Vec2());
            Game.screenToWorld(this.sprites[i].x - this.pivotSprite.x + Game.screenX, -this.sprites[i].y + this.pivotSprite.y + Game.screenY, position);
            body.setTransform(position, 0);
         }
      }

   }

   /**
    * Moves every body by a fixed step per unit of dx and dy. Calling with (0, 0) only resets both
    * run counters.
    */
   public final void nudge(int dx, int dy) {
      if(dx == 0 && dy == 0) {
         scrollCountY = 0;
         scrollCountX = 0;
         return;
      }

      if(dx > 0) {
         if(scrollCountX <= 0) {
            scrollCountX = 1;
         } else {
            ++scrollCountX;
         }
      } else if(dx < 0) {
         if(scrollCountX >= 0) {
            scrollCountX = -1;
         } else {
            --scrollCountX;
         }
      } else {
         scrollCountX = 0;
      }

      if(dy > 0) {
         if(scrollCountY <= 0) {
            scrollCountY = 1;
         } else {
            ++scrollCountY;
         }
      } else if(dy < 0) {
         if(scrollCountY >= 0) {
            scrollCountY = -1;
         } else {
            --scrollCountY;
         }
      } else {
         scrollCountY = 0;
      }

      // 2048 is a quarter unit in 13-bit fixed point. On the tenth right call in a row, stepX
      // becomes 2048 * 5 = 10240.
      int stepX = 2048 * dx;
      int stepY = 2048 * dy;
      // after ten steps in the same direction move five times as fast
      if(Math.abs(scrollCountX) >= 10) {
         stepX *= 5;
      }

      if(Math.abs(scrollCountY) >= 10) {
         stepY *= 5;
      }

      for(int i = 0; i < this.sprites.length; ++i) {
         if(this.sprites[i].physics instanceof Body) {
            Body body = (Body)this.sprites[i].physics;
            body.readOrigin(scratchPoint);
            body.setTransform(new Vec2(scratchPoint.x + stepX, scratchPoint.y + stepY), body.getAngle());
         }
      }

   }

   /**
    * Destroys any existing bodies first, then creates the pivot, base, wheel, axle and hub bodies
    * before the slider and joints. Game.creatingBodies stays true throughout, and the camera snaps
    * to the new position at the end.
    */
   public final void layoutSprites(int x, int y) {
      this.originX = x;
      this.originY = y;
      if(this.mainBody != null) {
         for(int i = 0; i < this.sprites.length; ++i) {
            if(this.sprites[i].physics instanceof Body) {
               Game.destroyBody(this.sprites[i]);
            }
         }
      }

      Game.creatingBodies = true;
      Game.createBody(this.sprites, this.pivotSprite, x, y);
      this.mainBody = (Body)this.pivotSprite.physics;
      Game.createBody(this.sprites, this.baseSprite, x, y);
      Game.createBody(this.sprites, this.wheelSprite, x, y);
      this.leftBody = (Body)this.wheelSprite.physics;
      Game.createBody(this.sprites, this.axleSprite, x, y);
      Game.createBody(this.sprites, this.hubSprite, x, y);
      this.rightBody = (Body)this.hubSprite.physics;
      Game.createSlider(this.sprites, this.leftSprite, x, y);
      this.springSlider = (SliderConstraint)this.leftSprite.physics;
      Game.createJoint(this.sprites, this.rightSprite, x, y);
      this.springJoint = (RopeConstraint)this.rightSprite.physics;
      Game.createJoint(this.sprites, this.frameSprite, x, y);
      this.rightJoint = (RopeConstraint)this.frameSprite.physics;
      Game.createJoint(this.sprites, this.tailSprite, x, y);
      this.leftJoint = (RopeConstraint)this.tailSprite.physics;
      this.leftTrack = this.getBody(this.cursorSprite);
      this.rightTrack = this.getBody(this.markerSprite);
      // The panel and trail bodies are created, but their bodies are not kept in fields.
      this.getBody(this.panelSprite);
      this.centerTrack = this.getBody(this.badgeSprite);
      this.getBody(this.trailSprite);
      this.ringTrack = this.getBody(this.flagSprite);
      this.ringJointE = this.getJoint(27);
      this.ringJointD = this.getJoint(28);
      this.ringJointB = this.getJoint(29);
      this.ringJointC = this.getJoint(30);
      this.ringJointF = this.getJoint(31);
      this.ringJointG = this.getJoint(32);
      this.ringJointA = this.getJoint(33);
      this.ringSlider = this.getSlider(34);
      this.syncCamera();
      Game.creatingBodies = false;
   }

   /**
    * Uses originX and originY, so it only works after layoutSprites has set them.
    */
   private Body getBody(Actor actor) {
      Game.createBody(this.sprites, actor, this.originX, this.originY);
      return (Body)actor.physics;
   }

   private SliderConstraint getSlider(int index) {
      return this.getSliderOf(this.sprites[index]);
   }

   private SliderConstraint getSliderOf(Actor actor) {
      Game.createSlider(this.sprites, actor, this.originX, this.originY);
      return (SliderConstraint)actor.physics;
   }

   private RopeConstraint getJoint(int index) {
      return this.getJointOf(this.sprites[index]);
   }

   private RopeConstraint getJointOf(Actor actor) {
      Game.createJoint(this.sprites, actor, this.originX, this.originY);
      return (RopeConstraint)actor.physics;
   }

   /**
    * Sets the smoothed values straight to the target so the camera does not glide in. Resetting
    * lastSway keeps the first updateSway from seeing a jump.
    */
   private void syncCamera() {
      this.updateTargets();
      Body body = (Body)this.pivotSprite.physics;
      Vec2 center = body.getCenter();
      smoothX = targetX;
      // 20480 is 2.5 units above the body center, with pitchOffset already zeroed.
      smoothY = targetY = center.y + 20480;
      pitchOffset = 0;
      lastSway = body.getAngle();
   }

   /**
    * Returns without changes when there is no pivot body. At vx = 3.0 (24576), scaled is 98304 and
    * lead is 16384, which is 2.0. At vx = 12.0 the lead would be 8.0, so it is clamped to 4.0.
    */
   private void updateTargets() {
      if(this.pivotSprite == null || this.pivotSprite.physics == null) {
         return;
      }

      Body body = (Body)this.pivotSprite.physics;
      Vec2 center = body.getCenter();
      Vec2 velocity = body.getVelocity();
      // look ahead by velocity.x * 4 / 6 in 13-bit fixed point, clamped to 4.0
      int scaled = (int)((long)velocity.x*32768 + 4096 >> 13);
      int lead = (int)(((long)scaled << 13 << 1)/49152 + 1L) >> 1;
      if(Math.abs(lead) > 32768) {
         lead = velocity.x > 0?32768:-32768;
      }

      targetX = center.x + lead;
      // During any active event other than 16, the lead is cut to three quarters.
      if(Game.activeEvent >= 0 && Game.activeEvent != 16) {
         targetX = center.x + lead*3/4;
      }

      // Level 31 never gets the rising bias. -43690 is about -5.33 units.
      if(this.isClear() && 31 != Game.levelId && velocity.y < 0) {
         pitchOffset -= 4096;
         if(Math.abs(pitchOffset) > 43690) {
            pitchOffset = -43690;
         }

         pitchHold = 0;
      } else if(pitchHold > 0) {
         --pitchHold;
      } else {
         pitchHold = 0;
         pitchOffset += 4096;
         if(pitchOffset >= 0) {
            pitchOffset = 0;
         }
      }

      targetY = center.y + 20480 + pitchOffset;
   }

   /**
    * Looks at the current target first so getViewBounds returns the view for it. params[1] picks
    * the edge to test, 0 to 3, and the target moves by an eighteenth of how far the actor lies
    * past that edge. The selection is cleared, so each request applies once.
    */
   private static void applyRecenter() {
      if(Actor.selectedActor == null) {
         return;
      }

      Actor selected = Actor.selectedActor;
      Game.world.camera.lookAt(targetX, targetY, Util.toFixed(18));
      Game.getViewBounds(Actor.cameraBox);
      if(selected.params[1] == 3 && selected.y > Actor.cameraBox[1]) {
         int shift = Util.toFixed((selected.y - Actor.cameraBox[1])/18);
         targetY += shift;
      }

      int shift;
      if(selected.params[1] == 2 && selected.y < Actor.cameraBox[3]) {
         shift = Util.toFixed((selected.y - Actor.cameraBox[3])/18);
         targetY += shift;
      }

      if(selected.params[1] == 1 && selected.x < Actor.cameraBox[2]) {
         shift = Util.toFixed((selected.x - Actor.cameraBox[2])/18);
         targetX += shift;
      }

      if(selected.params[1] == 0 && selected.x > Actor.cameraBox[0]) {
         shift = Util.toFixed((selected.x - Actor.cameraBox[0])/18);
         targetX += shift;
      }

      Actor.selectedActor = null;
   }

   /**
    * Target X is chased by a third of the gap, at least 1638 (about 0.2). A gap of 30000 gives a
    * step of 10000, and a gap of 3000 still steps 1638.
    */
   public final void updateCamera() {
      int previousTargetY = targetY;
      this.updateTargets();
      applyRecenter();
      int deltaY = targetY - smoothY;
      // the vertical target changed direction: hold it for a few frames
      if(deltaY > 0 && lastDeltaY < 0 || deltaY < 0 && lastDeltaY > 0) {
         ++flipCount;
         // For up to four reversals the target is pinned to the previous frame's value. The fifth
         // clears the count and lets it through.
         heldTargetY = previousTargetY;
         if(flipCount < 5) {
            targetY = heldTargetY;
         } else {
            heldTargetY = 0;
            flipCount = 0;
         }
      }

      lastDeltaY = targetY - smoothY;
      int stepX = Math.abs((targetX - smoothX)/3);
      if(stepX < 1638) {
         stepX = 1638;
      }

      smoothX = Util.approach(smoothX, stepX, targetX);
      // Vertical chasing uses a fifth of the gap. When falling or rising faster than 16.0 (131072)
      // it uses a third instead, with the 1638 minimum applied only in that case.
      int stepY = Math.abs((targetY - smoothY)/5);
      if(((Body)this.pivotSprite.physics).getVelocity().y > 131072 && (stepY = Math.abs((targetY - smoothY)/3)) < 1638) {
         stepY = 1638;
      }

      smoothY = Util.approach(smoothY, stepY, targetY);
      // Game.cameraOffset values go through the same toFixed / 18 conversion that dragTo uses for
      // screen coordinates.
      int offsetX = Util.toFixed(Game.cameraOffsetX) / 18;
      int offsetY = Util.toFixed(Game.cameraOffsetY) / 18;
      Game.world.camera.lookAt(smoothX + offsetX, smoothY + offsetY, Util.toFixed(18));
   }

   /**
    * Re-applies the existing smoothed point without updating targets.
    */
   public static void centerCamera() {
      int offsetX = Util.toFixed(Game.cameraOffsetX) / 18;
      int offsetY = Util.toFixed(Game.cameraOffsetY) / 18;
      Game.world.camera.lookAt(smoothX + offsetX, smoothY + offsetY, Util.toFixed(18));
   }

   /**
    * Clamped at 100, so 95 + 6 gives 100.
    */
   public static void addEnergy(int amount) {
      energy += amount;
      if(energy > 100) {
         energy = 100;
      }

   }

   private static void spendEnergy(int amount) {
      energy -= amount;
      if(energy < 0) {
         energy = 0;
      }

   }

   /**
    * Animation 55 frames follow Game.tickCount, so the shadow animates even while paused bodies do
    * not move.
    */
   private void drawShadow() {
      Game.toScreen(((Body)this.pivotSprite.physics).getPosition());
      int angle = Util.normalizeAngle(((Body)this.pivotSprite.physics).getAngle());
      int cos = Game.sin(Game.angle90 - angle);
      int sin = Game.sin(angle);
      int screenX = Game.screenX;
      int screenY = Game.screenY;
      int step = Game.tickCount % Game.getFrameCount(Game.animations[55], 0);
      int frame = Game.getFrame(Game.animations[55], 0, step);
      int resolved = Actor.resolveFrame(Game.animations[55], 0, frame);
      // draw offset rotated by the body angle
      int offsetX = -28*sin - 16*cos + 4096 >> 13;
      int offsetY = -28*cos + 16*sin + 4096 >> 13;
      Util.drawRotated(Game.animations[55], resolved, Game.graphics, screenX + offsetX, screenY - offsetY, cos, sin, 13);
   }

   /**
    * Draws the pivot once with frame 105 plus the row 6 choice and that choice's rest offset. It
    * then restores params 6 and 7 and resets the frame to the body frame set in initSprites.
    */
   private void drawLayerBehind() {
      int choice = levelChoices[1][0];
      this.pivotSprite.params[4] = (short)(105 + levelChoices[6][0]);
      this.pivotSprite.params[5] = 0;
      this.pivotSprite.variant = 0;
      int savedX = this.pivotSprite.params[6];
      int savedY = this.pivotSprite.params[7];
      this.pivotSprite.params[6] = restOffsets[choice*2];
      this.pivotSprite.params[7] = restOffsets[choice*2 + 1];
      this.pivotSprite.draw(3);
      this.pivotSprite.params[6] = (short)savedX;
      this.pivotSprite.params[7] = (short)savedY;
      this.pivotSprite.params[4] = (short)(89 + levelChoices[1][0]);
      this.pivotSprite.params[5] = 0;
      this.pivotSprite.variant = levelChoices[1][1];
   }

   /**
    * Skipped when the row 5 choice is negative. Otherwise it draws frame 109 plus that choice at
    * offset (-3, 3) and restores the pivot the same way.
    */
   private void drawLayerInFront() {
      if(levelChoices[5][0] < 0) {
         return;
      }

      this.pivotSprite.params[4] = (short)(109 + levelChoices[5][0]);
      this.pivotSprite.params[5] = 0;
      this.pivotSprite.variant = levelChoices[5][0];
      int savedX = this.pivotSprite.params[6];
      int savedY = this.pivotSprite.params[7];
      this.pivotSprite.params[6] = -3;
      this.pivotSprite.params[7] = 3;
      this.pivotSprite.draw(3);
      this.pivotSprite.params[6] = (short)savedX;
      this.pivotSprite.params[7] = (short)savedY;
      this.pivotSprite.params[4] = (short)(89 + levelChoices[1][0]);
      this.pivotSprite.params[5] = 0;
      this.pivotSprite.variant = levelChoices[1][1];
   }

   /**
    * Poses every body at its authored layout around the given offset and draws once with the boost
    * timer and bonus slot suppressed. It then restores every saved position and angle. Both loops
    * must visit bodies in the same order so the saved rows line up.
    */
   public final void previewMovement(int offsetX, int offsetY) {
      Vec2 position = new Vec2();
      int saved = 0;

      for(int i = 0; i < this.sprites.length; ++i) {
         if(this.sprites[i].physics instanceof Body) {
            Body body = (Body)this.sprites[i].physics;
            body.readPosition(position);
            savedPositions[saved][0] = position.x;
            savedPositions[saved][1] = position.y;
            savedPositions[saved][2] = body.getAngle();
            Game.screenToWorld(this.sprites[i].x - this.pivotSprite.x + offsetX, -this.sprites[i].y + this.pivotSprite.y + offsetY, position);
            body.setTransform(position, 0);
            ++saved;
         }
      }

      int slot = this.selectedSlot;
      int boost = Game.boostTimer;
      Game.boostTimer = 0;
      this.selectedSlot = -1;
      previewing = true;
      this.updateSprites();
      previewing = false;
      Game.boostTimer = boost;
      this.selectedSlot = slot;
      int restored = 0;

      for(int i = 0; i < this.sprites.length; ++i) {
         if(this.sprites[i].physics instanceof Body) {
            position.x = savedPositions[restored][0];
            position.y = savedPositions[restored][1];
            ((Body)this.sprites[i].physics).setTransform(position, savedPositions[restored][2]);
            ++restored;
         }
      }

   }

   /**
    * Draw order sets the layering: hub and wheel first, then base and axle, then the pivot with
    * its behind and front layers under shake. highlight is on only for the first two.
    */
   public final void updateSprites() {
      highlight = false;
      if(Game.levelId == 39) {
         highlight = Actor.lockMode;
      }

      if(Game.levelId == 29) {
         highlight = previewing;
      }

      this.hubSprite.draw(3);
      this.wheelSprite.draw(3);
      highlight = false;
      this.baseSprite.draw(3);
      this.axleSprite.draw(3);
      Actor.shakeEnabled = true;
      this.drawLayerBehind();
      this.pivotSprite.draw(3);
      this.drawLayerInFront();
      Actor.shakeEnabled = false;
      // With no bonus running the part sprites draw normally. Otherwise the cursor is drawn
      // rotated with the body at offset (3, -8) and the bonus is checked.
      if(this.selectedSlot == -1) {
         this.cursorSprite.draw(3);
         this.markerSprite.draw(3);
         this.trailSprite.draw(3);
         this.flagSprite.draw(3);
         this.panelSprite.draw(3);
         this.badgeSprite.draw(3);
      } else {
         Game.toScreen(((Body)this.pivotSprite.physics).getPosition());
         int angle = Util.normalizeAngle(((Body)this.pivotSprite.physics).getAngle());
         int cos = Game.sin(Game.angle90 - angle);
         int sin = Game.sin(angle);
         int screenX = Game.screenX;
         int screenY = Game.screenY;
         int frame = Actor.resolveFrame(Game.animations[this.cursorSprite.animIndex], this.cursorSprite.sequence, this.cursorSprite.frameIndex);
         // draw offset rotated by the body angle
         int offsetX = -8*sin - -3*cos + 4096 >> 13;
         int offsetY = -8*cos + -3*sin + 4096 >> 13;
         Util.drawRotated(Game.animations[this.cursorSprite.animIndex], frame, Game.graphics, screenX + offsetX, screenY - offsetY, cos, sin, 13);
         this.cursorSprite.drawn = true;
         if(Game.levelId == 27) {
            this.cursorSprite.advance();
         }

         // A finished cursor awards that slot's amount, for example 90 for slot 1, and adds 6
         // energy. Touching anything before that cancels the bonus, with a crash torque if crashes
         // are on.
         if(this.cursorSprite.finished) {
            Game.awardBonus(this.selectedSlot, slotTable[this.selectedSlot*2 + 1]);
            this.selectedSlot = -1;
            addEnergy(6);
            Game.playSound(30);
         } else if(!this.isClear()) {
            this.selectedSlot = -1;
            if(Game.crashEnabled()) {
               this.mainBody.applyTorque(10000);
            }
         }
      }

      // The pulse and boost timers count down here, once per drawn frame, and the shadow shows
      // while either is running.
      if(pulseTimer > 0 || Game.boostTimer > 0) {
         this.drawShadow();
         if(pulseTimer > 0) {
            --pulseTimer;
         }

         if(Game.boostTimer > 0) {
            --Game.boostTimer;
         }
      }

      this.updateEffects();
      Actor.drawBlockers();
   }

   /**
    * Keeps contacts whose shapeB is not a sensor, whose actor type is not 10 and whose first
    * manifold has points. Only shapeB is checked.
    */
   private static void collectHits(Body body) {
      hitList.clear();
      if(body.contacts == null) {
         return;
      }

      for(ContactEdge edge = body.contacts; edge != null; edge = edge.next) {
         Contact contact = edge.contact;
         if(!contact.shapeB.isSensor && ((Actor)contact.shapeB.userData).type != 10 && contact.manifoldCount > 0 && ((Manifold)contact.getManifolds().get(0)).pointCount > 0) {
            hitList.add(edge);
         }
      }

   }

   /**
    * Checks polygon, polygon-circle and circle contacts and returns true at the first touching
    * pair where neither shape is a sensor.
    */
   private static boolean hasBlockingContact(Body body) {
      if(body.contacts == null) {
         return false;
      }

      for(ContactEdge edge = body.contacts; edge != null; edge = edge.next) {
         PolygonContact polygon;
         if(edge.contact instanceof PolygonContact && !(polygon = (PolygonContact)edge.contact).shapeA.isSensor && !polygon.shapeB.isSensor && polygon != null && polygon.manifold != null && polygon.manifold.pointCount > 0) {
            return true;
         }

         PolyCircleContact mixed;
         if(edge.contact instanceof PolyCircleContact && !(mixed = (PolyCircleContact)edge.contact).shapeA.isSensor && !mixed.shapeB.isSensor && mixed != null && mixed.manifold != null && mixed.manifold.pointCount > 0) {
            return true;
         }

         CircleContact circle;
         if(edge.contact instanceof CircleContact && !(circle = (CircleContact)edge.contact).shapeA.isSensor && !circle.shapeB.isSensor && circle != null && circle.manifold != null && circle.manifold.pointCount > 0) {
            return true;
         }
      }

      return false;
   }

   /**
    * Both tracks are scanned even after a hit, so every touching contact spawns its effect before
    * the result is returned.
    */
   private boolean resolveHits() {
      boolean hit = false;
      collectHits(this.leftTrack);
      if(hitList.size() > 0) {
         hit = true;

         for(int i = 0; i < hitList.size(); ++i) {
            ContactEdge edge = (ContactEdge)hitList.get(i);
            Actor.spawnFromHit(this.leftTrack, edge.contact);
         }
      }

      collectHits(this.rightTrack);
      if(hitList.size() > 0) {
         hit = true;

         for(int i = 0; i < hitList.size(); ++i) {
            ContactEdge edge = (ContactEdge)hitList.get(i);
            Actor.spawnFromHit(this.rightTrack, edge.contact);
         }
      }

      return hit;
   }

   /**
    * Destroys the joints at sprite indices 31, 32 and 34 and nulls their physics, so a repeat call
    * skips them.
    */
   public final void releaseJoints() {
      if(this.sprites[31].physics != null) {
         Game.world.destroyJoint((Joint)this.sprites[31].physics);
         this.sprites[31].physics = null;
      }

      if(this.sprites[32].physics != null) {
         Game.world.destroyJoint((Joint)this.sprites[32].physics);
         this.sprites[32].physics = null;
      }

      if(this.sprites[34].physics != null) {
         Game.world.destroyJoint((Joint)this.sprites[34].physics);
         this.sprites[34].physics = null;
      }

   }

   /**
    * Only when both wheels touch are the lean joints given a large holding torque with zero speed.
    */
   public final void settleIfGrounded() {
      if(hasBlockingContact(this.rightBody) && hasBlockingContact(this.leftBody)) {
         this.leftJoint.motorSpeed = 0;
         this.leftJoint.maxTorque = 40960000;
         this.rightJoint.motorSpeed = 0;
         this.rightJoint.maxTorque = 40960000;
      }

   }

   /**
    * Offers a random slot only when the cooldown is over and key 6 was pressed this frame.
    * Otherwise it returns -1.
    */
   private static int pickSlot() {
      if(cooldown > 0) {
         return -1;
      } else {
         return Game.wasKeyPressed(6)?Game.randomBetween(0, slotTable.length/2):-1;
      }
   }

   public static void resetState() {
      swayState = 0;
      airState = 1;
      pendingAction = false;
   }

   /**
    * Case 0 picks a direction from the angular velocity. In cases 1 and 2, turning a full
    * swayLimit from swayRef records a flip in that direction. A swing of at least swayThreshold
    * the other way between frames moves swayRef to the last angle and switches state.
    */
   private void updateSway() {
      Body body = (Body)this.pivotSprite.physics;
      int angle = body.getAngle();
      switch(swayState) {
      case 0:
         if(body.angularVelocity >= 0) {
            swayState = 2;
         } else {
            swayState = 1;
         }

         swayRef = lastSway;
         break;
      case 1:
         if(angle - swayRef <= -swayLimit) {
            Game.recordFlip(-swayLimit);
         } else if(angle - lastSway >= swayThreshold) {
            swayRef = lastSway;
            swayState = 2;
         }
         break;
      case 2:
         if(angle - swayRef >= swayLimit) {
            Game.recordFlip(swayLimit);
         } else if(angle - lastSway <= -swayThreshold) {
            swayRef = lastSway;
            swayState = 1;
         }
      }

      lastSway = angle;
   }

   /**
    * Leaving the ground starts airTime at one frameDelta. Reaching 1000 moves to state 3. Landing
    * from state 2 or 3 calls finishAttempt, but only a landing from state 3 records the air time.
    */
   private void updateAirTime() {
      boolean clear = this.isClear();
      switch(airState) {
      case 1:
         if(clear) {
            airState = 2;
            Game.airTime = (long)Game.frameDelta;
         }
         break;
      case 2:
         if(!clear) {
            airState = 1;
            this.finishAttempt();
         } else {
            Game.airTime += (long)Game.frameDelta;
            if(Game.airTime >= 1000L) {
               airState = 3;
            }
         }
         break;
      case 3:
         Game.airTime += (long)Game.frameDelta;
         if(!clear) {
            Game.recordAirTime(Game.airTime);
            airState = 1;
            this.finishAttempt();
         }
      }

   }

   /**
    * If exactly one wheel touches, the bonus is the Game.atan2 angle of the absolute wheel gap as
    * a percentage of a quarter turn, so half a quarter turn gives 50. The bonus is at least 10 and
    * is added to the score only in game mode 3.
    */
   private void finishAttempt() {
      if(!pendingAction) {
         return;
      }

      Game.endStunt();
      pendingAction = false;
      collectHits(this.rightBody);
      boolean rightHit = hitList.size() > 0;
      collectHits(this.leftBody);
      boolean leftHit = hitList.size() > 0;
      int bonus = 0;
      if(rightHit ^ leftHit) {
         Vec2 gap = this.leftBody.getPosition();
         gap.subtract(this.rightBody.getPosition());
         if(gap.x < 0) {
            gap.x = -gap.x;
         }

         if(gap.y < 0) {
            gap.y = -gap.y;
         }

         bonus = Game.atan2(Util.toInt(gap.x), Util.toInt(gap.y))*100/Game.angle90;
      }

      if(bonus < 10) {
         bonus = 10;
      }

      if(Game.gameMode == 3) {
         Game.score += bonus;
      }

   }

   /**
    * In 13-bit fixed point, power 2 gives the square, so 16384 (2.0) becomes 32768 (4.0). A power
    * of 1 or less returns the value unchanged.
    */
   private static int fixedPow(int value, int power) {
      int result = value;

      for(int i = 1; i < power; ++i) {
         result = (int)((long)value*value + 4096 >> 13);
      }

      return result;
   }

   /**
    * Shifts each body's location directly by the pivot's offset from the target. Relative layout
    * and angles are kept, and no transform call is made.
    */
   public final void dragTo(int x, int y) {
      int fixedX = Util.toFixed(x) / 18;
      int fixedY = Util.toFixed(y) / 18;
      Body pivot = (Body)this.pivotSprite.physics;
      int dx = fixedX - pivot.location.x;
      int dy = fixedY - pivot.location.y;
      if(this.mainBody != null) {
         for(int i = 0; i < this.sprites.length; ++i) {
            if(this.sprites[i].physics instanceof Body) {
               Body body = (Body)this.sprites[i].physics;
               body.location.x += dx;
               body.location.y += dy;
            }
         }
      }

   }

   /**
    * Requires canPulse, item timer 5 at zero and at least 30 energy. It then spends the energy,
    * starts a 3-frame pulse and a 50-frame boost, and applies the first push at once.
    */
   private void tryPulse() {
      if(!canPulse) {
         return;
      }

      if(Game.itemTimers[5] != 0) {
         return;
      }

      if(energy >= 30) {
         spendEnergy(30);
         pulseTimer = 3;
         Game.boostTimer = 50;
         applyPulse();
         Game.playSound(13);
      }
   }

   /**
    * Runs every frame while pulseTimer is above zero, so one pulse pushes for three frames. It
    * sets the spin to 20.0 and adds 10.0 of speed along the body angle. With a boosted speed of
    * 20.0 (163840), x and y scale by 131072 / 163840, giving 16.0 overall.
    */
   private static void applyPulse() {
      if(pulseTimer <= 0) {
         return;
      }

      Game.scene.mainBody.angularVelocity = 163840;
      int angle = Game.scene.mainBody.getAngle();
      int cos = Util.cos(angle);
      int pushX = (int)((long)81920*cos + 4096 >> 13);
      int sin = Util.sin(angle);
      int pushY = (int)((long)81920*sin + 4096 >> 13);
      Vec2 velocity = Game.scene.mainBody.getVelocity();
      Vec2 boosted = new Vec2(velocity.x + pushX, velocity.y + pushY);
      int speed = boosted.length();
      // rescale the boosted velocity to 16.0 when faster, to 12.0 when slower
      if(speed > 131072) {
         int scaledX = (int)((long)boosted.x*131072 + 4096 >> 13);
         boosted.x = (int)(((long)scaledX << 13 << 1)/speed + 1L) >> 1;
         int scaledY = (int)((long)boosted.y*131072 + 4096 >> 13);
         boosted.y = (int)(((long)scaledY << 13 << 1)/speed + 1L) >> 1;
      }

      if(speed < 98304) {
         int scaledX = (int)((long)boosted.x*98304 + 4096 >> 13);
         boosted.x = (int)(((long)scaledX << 13 << 1)/speed + 1L) >> 1;
         int scaledY = (int)((long)boosted.y*98304 + 4096 >> 13);
         boosted.y = (int)(((long)scaledY << 13 << 1)/speed + 1L) >> 1;
      }

      Game.scene.setVelocities(boosted);
   }

   /**
    * Landing sounds 27 and 33 play once, on the first touching frame after being airborne, and the
    * pending sound is then cleared.
    */
   public final void update() {
      boolean touching = !this.isClear();
      if(!wasTouching && touching) {
         if(Game.pendingSound == 27) {
            Game.playSound(27);
         }

         if(Game.pendingSound == 33) {
            Game.playSound(33);
         }

         Game.pendingSound = -1;
      }

      wasTouching = touching;
      mainVelocity = this.mainBody.getVelocity();
      applyPulse();
      this.updateSway();
      this.updateAirTime();
      boolean inputLocked = Game.isInputLocked();
      // A hit on a track body ends the round with 5 and 10 when crashes are on. The rest of the
      // frame's control is skipped in that case.
      if(this.resolveHits() && Game.crashEnabled()) {
         Game.endRound(5, 10);
      } else {
         if(cooldown > 0) {
            --cooldown;
         }

         if(this.selectedSlot == -1 && this.isClear() && !inputLocked) {
            this.selectedSlot = pickSlot();
            if(this.selectedSlot != -1) {
               this.cursorSprite.sequence = -1;
               int animation = slotTable[this.selectedSlot * 2];
               this.cursorSprite.startAnimation(43, animation);
            }
         }

         if(Game.wasKeyPressed(5) && !inputLocked) {
            this.tryPulse();
         }

         boolean leanBack = Game.isKeyDown(keySlots[Game.controlScheme][0]);
         boolean leanForward = Game.isKeyDown(keySlots[Game.controlScheme][1]);
         // Holding both lean keys cancels both. Locked input clears all four controls but still
         // runs the physics upkeep below.
         if(leanBack && leanForward) {
            leanForward = false;
            leanBack = false;
         }

         boolean accelerate = Game.isKeyDown(keySlots[Game.controlScheme][2]);
         boolean brake = Game.isKeyDown(keySlots[Game.controlScheme][3]);
         if(inputLocked) {
            brake = false;
            accelerate = false;
            leanForward = false;
            leanBack = false;
         }

         // Damping depends on the surface under the hub. Type 11 gives 5.0 moving forward and 3.0
         // backward. Type 15 fades with speed, so 109600 gives (409600 - 109600) / 30 = 10000,
         // drops to 0 above 409600, and is 2457 when moving backward.
         Body partner = findPartner(this.rightBody);
         if(partner != null) {
            int partnerType = ((Actor)partner.fixture.userData).type;
            Vec2 velocity = ((Body)this.pivotSprite.physics).getVelocity();
            switch(partnerType) {
            case 11:
               if(velocity.x > 0) {
                  this.mainBody.linearDamping = 40960;
               } else {
                  this.mainBody.linearDamping = 24576;
               }
               break;
            case 15:
               int speed = velocity.speed();
               if(speed > 409600) {
                  this.mainBody.linearDamping = 0;
               } else {
                  this.mainBody.linearDamping = (409600 - speed)/30;
               }

               if(velocity.x < 0) {
                  this.mainBody.linearDamping = 2457;
               }
               break;
            default:
               this.mainBody.linearDamping = 0;
            }
         } else {
            this.mainBody.linearDamping = 0;
         }

         Body hub = (Body)this.hubSprite.physics;
         int hubSpin = hub.angularVelocity;
         // Leaning forward while the hub spins negative and something is touching slows every body
         // to 70% of the main velocity each frame.
         if(hubSpin < 0 && leanForward && !this.isClear()) {
            this.scaleVelocities(70);
         }

         if(!leanForward && !leanBack) {
            this.leftJoint.motorSpeed = 0;
            this.leftJoint.maxTorque = 0;
            this.rightJoint.motorSpeed = 0;
            this.rightJoint.maxTorque = 0;
         }

         if(Game.wasKeyPressed(keySlots[Game.controlScheme][0])) {
            Game.playSound(18 + Util.randomInt(0, 3));
         }

         if(Game.wasKeyPressed(keySlots[Game.controlScheme][1])) {
            Game.playSound(14);
         }

         // Spring torque limit is 8192000 plus 2000 times the squared angle, scaled by tuning[5]
         // percent. The motor chases 40% of the gap to the rest angle.
         int stiffness = 8192000 + Math.abs(2000*fixedPow(this.springJoint.getAngle(), 2));
         this.springJoint.maxTorque = stiffness/100*Game.tuning[5];
         this.springJoint.motorSpeed = (this.springJoint.getRestAngle() - this.springJoint.getAngle())*4/10;
         int leanSpeed = (int)((long)36864*Game.angle180 + 4096 >> 13);
         // Leaning back drives at twice the forward speed in the opposite direction. Both scale by
         // tuning[2] percent.
         this.leftJoint.motorSpeed = leanSpeed*Game.tuning[2]/100*(leanForward?1:(leanBack?-2:0));
         if(leanForward || leanBack) {
            this.leftJoint.maxTorque = Util.toFixed(5000*Game.tuning[1]/100);
         } else {
            this.leftJoint.maxTorque = 0;
         }

         stiffness = 16384000 + Math.abs(4000*fixedPow(this.springSlider.getTranslation(), 2));
         this.springSlider.maxForce = stiffness/100*Game.tuning[5];
         this.springSlider.motorSpeed -= 10*this.springSlider.getTranslation();
         this.springSlider.motorSpeed = this.springSlider.motorSpeed*4/10;
         int baseTorque = Util.toFixed(8000*Game.tuning[3]/100);
         int maxTorque = Util.toFixed(8000*Game.tuning[3]/100);
         int torqueRange = maxTorque - baseTorque;
         int quarterTurn = Game.angle180/4;
         // Spin is main body angular velocity; headroom is how far below a quarter turn it is,
         // never negative.
         int spin = this.mainBody.angularVelocity;
         int headroom = quarterTurn - Math.abs(spin);
         if(headroom < 0) {
            headroom = 0;
         }

         // extra torque grows as the spin falls below a quarter turn
         int scaled = (int)((long)headroom*torqueRange + 4096 >> 13);
         int extra = (int)(((long)scaled << 13 << 1)/quarterTurn + 1L) >> 1;
         int torque = (baseTorque + extra)/100*Game.tuning[3];
         if(torque > maxTorque) {
            torque = maxTorque;
         }

         if(!accelerate && !brake) {
            torque = 0;
         } else if(brake) {
            torque = -torque;
         }

         // Torque against the current spin jumps to full maxTorque and is then quadrupled. On the
         // ground, forward torque keeps three quarters and reverse torque an eighth. For example,
         // braking while spinning positive on the ground gives -4M / 8 = -M/2.
         if(torque < 0 && spin > 0) {
            torque = -maxTorque;
         }

         if(torque > 0 && spin < 0) {
            torque = maxTorque;
         }

         if(torque*spin < 0) {
            torque *= 4;
         }

         if(!this.isClear()) {
            if(torque > 0) {
               torque = torque*3/4;
            } else {
               torque /= 8;
            }
         }

         this.mainBody.applyTorque(torque);
         this.mainBody.angularDamping = 0;
         // Coasting in the air adds strong angular damping of 90.0, which stops the vehicle
         // tumbling.
         if(torque == 0 && this.isClear()) {
            this.mainBody.angularDamping = 737280;
         }

         if(torque > 0) {
            this.ringSlider.maxForce = 327680;
            this.ringSlider.motorSpeed = 81920;
            this.ringSlider.motorEnabled = true;
         } else if(torque < 0) {
            this.ringSlider.maxForce = 327680;
            this.ringSlider.motorSpeed = -81920;
            this.ringSlider.motorEnabled = true;
         } else {
            this.ringSlider.motorEnabled = false;
         }

         this.ringJointA.motorEnabled = true;
         this.ringJointB.motorEnabled = true;
         this.ringJointC.motorEnabled = true;
         this.ringJointD.motorEnabled = true;
         this.ringJointE.motorEnabled = true;
         this.ringJointG.motorEnabled = true;
         // When coasting, each ring joint motor pulls toward its rest angle at 40% of the error
         // with a fixed torque limit.
         if(torque == 0) {
            this.ringJointA.maxTorque = 8192000;
            this.ringJointA.motorSpeed = (this.ringJointA.getRestAngle() - this.ringJointA.getAngle())*4/10;
            this.ringJointA.motorEnabled = true;
            this.ringJointB.maxTorque = 8192000;
            this.ringJointB.motorSpeed = (this.ringJointB.getRestAngle() - this.ringJointB.getAngle())*4/10;
            this.ringJointB.motorEnabled = true;
            this.ringJointC.maxTorque = 8192000;
            this.ringJointC.motorSpeed = (this.ringJointC.getRestAngle() - this.ringJointC.getAngle())*4/10;
            this.ringJointC.motorEnabled = true;
            this.ringJointD.maxTorque = 8192000;
            this.ringJointD.motorSpeed = (this.ringJointD.getRestAngle() - this.ringJointD.getAngle())*4/10;
            this.ringJointD.motorEnabled = true;
            this.ringJointE.maxTorque = 8192000;
            this.ringJointE.motorSpeed = (this.ringJointE.getRestAngle() - this.ringJointE.getAngle())*4/10;
            this.ringJointE.motorEnabled = true;
            this.ringJointF.maxTorque = 8192000;
            this.ringJointF.motorSpeed = (this.ringJointF.getRestAngle() - this.ringJointF.getAngle())*4/10;
            this.ringJointF.motorEnabled = true;
            this.ringJointG.maxTorque = 8192000;
            this.ringJointG.motorSpeed = (this.ringJointG.getRestAngle() - this.ringJointG.getAngle())*4/10;
            this.ringJointG.motorEnabled = true;
         } else {
            this.ringJointA.motorEnabled = false;
            this.ringJointB.motorEnabled = false;
            this.ringJointC.motorEnabled = false;
            this.ringJointD.motorEnabled = false;
            this.ringJointE.motorEnabled = false;
            this.ringJointF.motorEnabled = false;
            this.ringJointG.motorEnabled = false;
         }
      }
   }

   /**
    * Looks only at the body's first contact edge, and only a touching polygon-circle contact
    * counts. It returns the body on the other side, or null.
    */
   private static Body findPartner(Body body) {
      Body partner = null;
      if(body != null && body.contacts != null) {
         if(!(body.contacts.contact instanceof PolyCircleContact)) {
            return null;
         }

         PolyCircleContact contact = (PolyCircleContact)body.contacts.contact;
         if(contact != null && contact.manifold != null && contact.manifold.pointCount > 0) {
            if(contact.shapeA.body.equals(body)) {
               partner = contact.shapeB.body;
            } else if(contact.shapeB.body.equals(body)) {
               partner = contact.shapeA.body;
            }
         }
      }

      return partner;
   }

   /**
    * Unloads images from 136 on, then loads one image per part row at its base index plus the
    * choice. The flags are bit 0 plus bit variant + 4, so variant 2 gives 1 | 64 = 65.
    */
   public static void loadPartImages() {
      Game.unloadImagesFrom(136);
      Game.loadImage(137 + levelChoices[0][0]);
      Game.setImageFlags(137 + levelChoices[0][0], 1 | 1 << levelChoices[0][1] + 4);
      Game.loadImage(183 + levelChoices[1][0]);
      Game.setImageFlags(183 + levelChoices[1][0], 1 | 1 << levelChoices[1][1] + 4);
      Game.loadImage(197 + levelChoices[2][0]);
      Game.setImageFlags(197 + levelChoices[2][0], 1 | 1 << levelChoices[2][1] + 4);
      Game.loadImage(198 + levelChoices[3][0]);
      Game.setImageFlags(198 + levelChoices[3][0], 1 | 1 << levelChoices[3][1] + 4);
      Game.loadImage(189 + levelChoices[4][0]);
      Game.setImageFlags(189 + levelChoices[4][0], 1 | 1 << levelChoices[4][1] + 4);
      Game.loadImage(199 + levelChoices[6][0]);
      Game.setImageFlags(199 + levelChoices[6][0], 1 | 1 << levelChoices[6][1] + 4);
      Game.loadImage(203 + levelChoices[5][0]);
      Game.setImageFlags(203 + levelChoices[5][0], 1 | 1 << levelChoices[5][1] + 4);
   }

   /**
    * Wheel and hub share image 95 plus the row 4 choice but use frames 0 and 1 of it.
    */
   private void initSprites() {
      this.pivotSprite.params[4] = (short)(89 + levelChoices[1][0]);
      this.pivotSprite.params[5] = 0;
      this.pivotSprite.variant = levelChoices[1][1];
      this.baseSprite.params[4] = (short)(103 + levelChoices[2][0]);
      this.baseSprite.params[5] = 0;
      this.baseSprite.variant = levelChoices[2][1];
      this.axleSprite.params[4] = (short)(104 + levelChoices[3][0]);
      this.axleSprite.params[5] = 0;
      this.axleSprite.variant = levelChoices[3][1];
      this.wheelSprite.params[4] = (short)(95 + levelChoices[4][0]);
      this.wheelSprite.params[5] = 0;
      this.wheelSprite.variant = levelChoices[4][1];
      this.hubSprite.params[4] = (short)(95 + levelChoices[4][0]);
      this.hubSprite.params[5] = 1;
      this.hubSprite.variant = levelChoices[4][1];
   }

   public static void initEffects() {
      leftEffects.setup(Game.animations[51], 0, 50, false);
      leftEffects.setIntensity(5, false);
      leftEffects.setVelocityRange(0, -1, 1, 1);
      rightEffects.setup(Game.animations[51], 0, 50, false);
      rightEffects.setIntensity(5, false);
      rightEffects.setSizeRange(6, 8);
      rightEffects.setLifetime(0, 800, 0, 1, 4000);
      rightEffects.setVelocityRange(0, -1, 1, 1);
      centerEffects.setup(Game.animations[51], 1, 50, true);
      centerEffects.setIntensity(5, false);
      centerEffects.setSizeRange(3, 3);
      centerEffects.setAngleRange(0, 0);
      centerEffects.setLifetime(0, 100, 0, 0, 4000);
      centerEffects.setVelocityRange(0, -1, 1, 1);
   }

   /**
    * Runs only on level 27 with effects enabled. Intensities reset each frame. Below the deadzone,
    * half the deadzone speed gives 3 * 0.5, truncated to 1.
    */
   private void updateEffects() {
      if(Game.levelId != 27) {
         return;
      }

      if(!effectsEnabled) {
         return;
      }

      int speed = this.mainBody.getVelocity().speed();
      rightEffects.setIntensity(5, false);
      leftEffects.setIntensity(5, false);
      centerEffects.setIntensity(2, false);
      if(Math.abs(speed) < balanceDeadzone) {
         int intensity = 3*Math.abs(speed)/balanceDeadzone;
         rightEffects.setIntensity(intensity, false);
         leftEffects.setIntensity(intensity, false);
         centerEffects.setIntensity(2, false);
      }

      if(turbo) {
         rightEffects.setIntensity(2, false);
         leftEffects.setIntensity(2, false);
         centerEffects.setIntensity(1, false);
      }

      // ParticleEmitter.emittedCount is cleared before any emitter renders this frame.
      int active = 1;
      ParticleEmitter.emittedCount = 0;
      GameScene.InfoBox left = this.leftInfo;
      fillInfo(this.leftBody, left);
      switch(left.kind) {
      case 8:
         leftEffects.setLifetime(0, 300, 0, 1, 4000);
         leftEffects.setSizeRange(2, 4);
         leftEffects.style = 0;
         if(turbo) {
            leftEffects.style = 4;
         }
         break;
      case 11:
         if(left.facing) {
            leftEffects.setSizeRange(2, 4);
         } else {
            leftEffects.setSizeRange(6, 8);
         }

         leftEffects.setLifetime(0, 800, 0, 1, 4000);
         leftEffects.style = 2;
         if(turbo) {
            leftEffects.style = 4;
         }
         break;
      case 12:
         if(left.facing) {
            leftEffects.setSizeRange(2, 4);
         } else {
            leftEffects.setSizeRange(6, 8);
         }

         leftEffects.setLifetime(0, 800, 0, 1, 4000);
         leftEffects.style = 2;
         if(turbo) {
            leftEffects.style = 4;
         }
         break;
      default:
         active = 0;
      }

      // Facing (positive spin) sprays at angles below the contact angle, otherwise above. Under
      // distance 10 the speed scales with it, so distance 4 gives 80 to 200.
      if(active != 0) {
         if(left.facing) {
            if(left.distance < 10) {
               leftEffects.setAngleRange(left.angle - 70, left.angle - 35);
               leftEffects.setSpeedRange(left.distance*20, left.distance*50);
            } else {
               leftEffects.setAngleRange(left.angle - 90, left.angle - 60);
               leftEffects.setSpeedRange(200, 800);
            }
         } else if(left.distance < 10) {
            leftEffects.setAngleRange(left.angle + 35, left.angle + 80);
            leftEffects.setSpeedRange(left.distance*20, left.distance*50);
         } else {
            leftEffects.setAngleRange(left.angle + 60, left.angle + 90);
            leftEffects.setSpeedRange(200, 800);
         }

         leftEffects.setOrigin(left.point);
         leftEffects.render(Game.graphics, 0, 0);
         if(left.kind == 11 || left.kind == 12) {
            if(Math.abs(speed) < balanceDeadzone) {
               centerEffects.style = 2;
               if(turbo) {
                  centerEffects.style = 4;
               }
            } else {
               centerEffects.style = 3;
               if(turbo) {
                  centerEffects.style = 5;
               }
            }

            centerEffects.setAngleRange(left.angle, left.angle);
            centerEffects.setVelocityRange(-5, -1, 10, 1);
            centerEffects.setLifetime(0, 400, 0, 0, 4000);
            centerEffects.setSpeedRange(0, 300);
            centerEffects.setOrigin(this.leftInfo.point);
            if(this.leftInfo.point != null) {
               Game.toScreen(this.leftInfo.point);
               centerEffects.render(Game.graphics, Game.screenX, Game.screenY);
            }
         }
      }

      active = 1;
      GameScene.InfoBox right = this.rightInfo;
      fillInfo(this.rightBody, right);
      switch(right.kind) {
      case 8:
      case 15:
         rightEffects.style = 0;
         if(turbo) {
            rightEffects.style = 4;
         }
         break;
      case 11:
         rightEffects.style = 2;
         if(turbo) {
            rightEffects.style = 4;
         }
         break;
      case 12:
         rightEffects.style = 4;
         break;
      default:
         active = 0;
      }

      if(active != 0) {
         if(right.facing) {
            if(right.distance < 10) {
               rightEffects.setAngleRange(right.angle - 70, right.angle - 35);
               rightEffects.setSpeedRange(right.distance*20, right.distance*50);
            } else {
               rightEffects.setAngleRange(right.angle - 90, right.angle - 60);
               rightEffects.setSpeedRange(200, 800);
            }
         } else if(right.distance < 10) {
            rightEffects.setAngleRange(right.angle + 35, right.angle + 80);
            rightEffects.setSpeedRange(right.distance*20, right.distance*50);
         } else {
            rightEffects.setAngleRange(right.angle + 60, right.angle + 90);
            rightEffects.setSpeedRange(200, 800);
         }

         rightEffects.setOrigin(right.point);
         rightEffects.render(Game.graphics, 0, 0);
         if(right.kind == 11 || right.kind == 12) {
            centerEffects.style = 3;
            if(turbo) {
               centerEffects.style = 5;
            }

            centerEffects.setAngleRange(right.angle, right.angle);
            centerEffects.setVelocityRange(-5, -1, 10, 1);
            centerEffects.setLifetime(0, 400, 0, 0, 4000);
            centerEffects.setSpeedRange(0, 300);
            centerEffects.setOrigin(this.rightInfo.point);
            if(this.rightInfo.point != null) {
               Game.toScreen(this.rightInfo.point);
               centerEffects.render(Game.graphics, Game.screenX, Game.screenY);
            }
         }
      }

      // The center spray follows the left wheel when it spins positive, otherwise the right. Kind
      // 11 adds nothing here.
      GameScene.InfoBox focus;
      if(this.leftInfo.facing) {
         focus = this.leftInfo;
      } else {
         focus = this.rightInfo;
      }

      switch(focus.kind) {
      case 8:
         if(Math.abs(speed) < balanceDeadzone) {
            centerEffects.style = 0;
            if(turbo) {
               centerEffects.style = 4;
            }
         } else {
            centerEffects.style = 1;
            if(turbo) {
               centerEffects.style = 5;
            }
         }

         centerEffects.setVelocityRange(0, -1, 1, 1);
         centerEffects.setLifetime(0, 100, 0, 0, 4000);
         centerEffects.setSpeedRange(0, 100);
         centerEffects.setOrigin(focus.point);
         centerEffects.render(Game.graphics, 0, 0);
         break;
      case 11:
         return;
      case 12:
         centerEffects.style = 4;
      }

   }

   /**
    * Clears point first, and fills the box only when the spin exceeds 3 and the first contact is a
    * touching polygon-circle contact. kind, angle, distance and facing otherwise keep their last
    * values.
    */
   private static void fillInfo(Body body, GameScene.InfoBox info) {
      info.point = null;
      if(body != null && body.contacts != null) {
         int spin = body.angularVelocity;
         if(Math.abs(spin) > 3) {
            int offsetX = 0;
            int offsetY = 0;
            Body other = body;
            if(!(body.contacts.contact instanceof PolyCircleContact)) {
               return;
            }

            PolyCircleContact contact = (PolyCircleContact)body.contacts.contact;
            if(contact != null && contact.manifold != null && contact.manifold.pointCount > 0) {
               if(contact.shapeA.body.equals(body)) {
                  offsetX = contact.manifold.points[0].pointBX;
                  offsetY = contact.manifold.points[0].pointBY;
                  other = contact.shapeB.body;
               } else if(contact.shapeB.body.equals(body)) {
                  offsetX = contact.manifold.points[0].pointAX;
                  offsetY = contact.manifold.points[0].pointAY;
                  other = contact.shapeA.body;
               }

               // point is the other body's position plus the manifold point on its side. offset
               // stores that point relative to this body.
               info.kind = ((Actor)other.fixture.userData).type;
               info.point = other.getPosition();
               info.point.x += offsetX;
               info.point.y += offsetY;
               info.point.subtractTo(info.offset, body.getPosition());
               int normalX = contact.manifold.normal.x*100;
               int normalY = contact.manifold.normal.y*100;
               // angle of the contact normal in degrees
               int angle = Game.atan2(-normalX + 4096 >> 13, normalY + 4096 >> 13)*360 >> 13;
               Game.atan2(normalX + 4096 >> 13, normalY + 4096 >> 13);
               // The angle is turned 90 degrees toward the spin direction. distance is how far the
               // spin is above 3.
               int distance = Math.abs(spin - 3);
               if(spin < 0) {
                  angle -= 90;
               } else {
                  angle += 90;
               }

               info.angle = angle;
               info.distance = distance;
               info.facing = spin > 0;
            }
         }
      }

   }

   /**
    * Contact snapshot for one wheel, read by updateEffects to aim and size the particle sprays.
    */
   private static final class InfoBox {
      public Vec2 point;

      public Vec2 offset = new Vec2();

      public int kind;

      public int angle;

      public int distance;

      public boolean facing;

      private InfoBox() {
         super();
      }
   }
}

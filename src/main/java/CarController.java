/**
 * Builds a car out of GameEntity parts, then drives it, draws it and aims a smoothed camera at it
 * each frame. bindParts takes the parts from an array by fixed index. layoutParts places them in
 * GameWorld and caches the Body, Spring and Vehicle targets that later calls read.
 * updateCarPhysics turns input, contacts and ground state into torque, throttle, suspension and
 * spring settings, and it also tracks landings, spins, air time, airborne events and boost.
 * updateParts draws the parts, and updateCamera moves smoothX/smoothY toward a target taken from
 * the chassis. Nearly all tracking state is static, so every instance shares it, and layoutParts
 * must run after bindParts and before any method that reads the cached bodies or springs.
 */
public final class CarController {
   /**
    * Index of a pair in eventTable while an airborne event runs, or -1 when none runs.
    * updateCarPhysics sets it, and updateParts clears it when the event ends or the car lands.
    */
   public int selectedEvent = -1;
   /**
    * Shared scratch vector for nudgeBodies. Its contents are valid only inside one call.
    */
   static Loader tempVector = new Loader();
   /**
    * Holds (x, y) pairs selected by upgradeLevels[1][0] * 2. Its 12 entries give six levels.
    * bindParts adds the pair to both front wheel parts.
    */
   public static final short[] steerOffsets;
   private int layoutX;
   private int layoutY;
   static final float trackUnit = MathUtil.fixed(800) / 6.0F / 36.0F;
   public static final float maxCameraStep = MathUtil.fixed(4);
   /**
    * Equals 480/800 of maxCameraStep and is the most negative value cameraBounce may reach.
    */
   public static final float maxTilt = maxCameraStep * 480.0F / 800.0F;
   public static final float cameraLagStep = MathUtil.fixed(6);
   /**
    * Holds the point the camera heads for. updateCameraFollow recomputes it each frame, and
    * clampCameraToSelected and the flip damping in updateCamera may then adjust it.
    */
   public static float cameraTargetX;
   public static float cameraTargetY;
   /**
    * Holds the camera position actually drawn. It moves toward cameraTargetX/Y by a limited step
    * each updateCamera call.
    */
   public static float smoothX;
   public static float smoothY;
   public static final float cameraGap = MathUtil.fixed(4);
   /**
    * Holds a vertical offset that is always zero or negative. It drops by bounceStep per frame
    * while the car descends in the air and climbs back to 0 otherwise.
    */
   public static float cameraBounce;
   public static final float bounceStep = MathUtil.fixed(0.5F);
   public static final float cameraOffsetY = MathUtil.fixed(2.5F);
   /**
    * Counts frames during which cameraBounce is held before it recovers. A descending airborne
    * frame resets it to 0.
    */
   public static int bounceCooldown;
   public static final float cameraHeightLimit = MathUtil.fixed(16);
   /**
    * Holds the signed vertical gap from the previous updateCamera call. Only its sign matters,
    * because it is used to spot direction flips.
    */
   public static float prevCameraDelta;
   /**
    * Counts vertical direction flips. It resets only when it reaches 5, so flips that are not
    * consecutive also add up.
    */
   public static int bounceCount;
   public static float lastCameraY;
   /**
    * Holds (x, y) pairs per upgradeLevels[1][0]. applyCarVisual writes them into params[6..7] only
    * while the overlay is drawn.
    */
   public static final short[] rearOffsets = new short[]{-14, 12, -16, 12, -14, 12, -14, 10, -14, 10, -14, 12};
   /**
    * Gives one slot of x, y and angle for each Body-backed part saved by previewMovement, so at
    * most 16 such parts fit.
    */
   private static float[][] savedPositions = new float[16][3];
   /**
    * Is set only while the right rear part and right wheel part dispatch in updateParts, and is
    * cleared before the left parts dispatch.
    */
   public static boolean forceBrakeFlag;
   /**
    * Is true only during the updateParts call that previewMovement makes.
    */
   public static boolean simulatingFlag;
   public GameEntity chassis;
   public GameEntity leftWheelPart;
   public GameEntity rightWheelPart;
   public GameEntity leftRearPart;
   public GameEntity rightRearPart;
   public GameEntity steeringPart;
   public GameEntity throttlePart;
   public GameEntity brakePart;
   public GameEntity hudPart;
   public Spring frontSuspension;
   public Spring rearSuspension;
   public Spring leftSpring;
   public Vehicle engineSound;
   public Body carBody;
   public Body frontWheelBody;
   public Body rearWheelBody;
   public GameEntity stabilizerA;
   public Body leftTrackBody;
   public GameEntity stabilizerB;
   public GameEntity gaugePart;
   public GameEntity rudderPart;
   public Body rightTrackBody;
   public GameEntity hornPart;
   public GameEntity exhaustPart;
   public Body spinnerBody;
   public Body hoodBody;
   Spring tireSpringA;
   Spring tireSpringB;
   Spring tireSpringC;
   Spring tireSpringD;
   Spring tireSpringE;
   Spring tireSpringF;
   Spring tireSpringG;
   public Vehicle tireSound;
   /**
    * Holds the result list of collectContacts. Each call clears it first, so a caller must read
    * its size before the next call.
    */
   private static ContactList contactBuffer;
   public GameEntity[] parts;
   /**
    * Holds (model, value) pairs. The model goes to stabilizerA.setModel when an event starts, and
    * the value goes to GameWorld.startEvent when its animation ends.
    */
   public static int[] eventTable;
   /**
    * Equals 5 degrees in radians. A frame-to-frame angle change of this size against the tracked
    * direction counts as a reversal.
    */
   private static final float maxAngleDelta;
   /**
    * Equals 2π, the rotation that counts as a full spin in updateSpinState.
    */
   private static final float fullTurn;
   private static byte spinState;
   public static float previousAngle;
   public static float angleReference;
   public static byte airState;
   /**
    * Is set outside this class. awardScore scores only while it is true and clears it, so there is
    * at most one award per activation.
    */
   public static boolean roundActive;
   public static boolean boostUnlocked;
   /**
    * Counts frames of boost. activateBoost sets it to 3, applyBoostForce pushes on each physics
    * frame while it is positive, and updateParts counts it down.
    */
   public static int boostTimer;
   /**
    * Holds the boost meter, kept between 0 and 100 by addBoost and useBoost. One boost costs 30.
    */
   public static int boostCharge;
   /**
    * Counts frames during which pickEventIndex returns -1. resetPosition sets it to 8, and
    * updateCarPhysics counts it down.
    */
   public static int eventCooldown;
   /**
    * Holds the previous frame's ground state, so updateCarPhysics can act on the
    * airborne-to-grounded edge only.
    */
   public static boolean wasGrounded;
   public static Vec2 currentPosition;
   /**
    * Lets each tilt sound play once per press. A flag clears when its sound plays and is set again
    * once the held input is released.
    */
   static boolean tiltForwardSoundArmed;
   static boolean tiltBackSoundArmed;
   public static final int[][] spawnTable;
   /**
    * Has one row per upgrade slot. Column 0 offsets model or option numbers and column 1 sets
    * facing or an option bit. Only rows 0 to 6 are read here.
    */
   public static int[][] upgradeLevels;
   private static SoundChannel leftSkidSound;
   private static SoundChannel rightSkidSound;
   private static SoundChannel engineLoopSound;
   /**
    * Holds one row per GameWorld.keyScheme. updateCarPhysics reads index 0 as back tilt, 1 as
    * forward tilt, 2 as drive and 3 as reverse.
    */
   private static final int controlKeys[][];
   /**
    * Holds codes per scheme that GameWorld.isHeld checks as alternates for drive (index 0) and
    * reverse (index 1).
    */
   private static final int secondaryKeys[][];
   /**
    * These are signed counts of consecutive nudgeBodies frames in each direction. The sign gives
    * the direction.
    */
   static int heldCountY;
   static int heldCountX;

   static {
      steerOffsets = new short[]{0, 0, 0, 0, -2, 0, -2, 0, -2, 0, 2, 0};
      eventTable = new int[]{8, 95, 9, 90, 10, 85, 11, 80, 16, 95, 17, 90, 18, 85, 19, 80};
      maxAngleDelta = MathUtil.pi() / 180.0F * 5.0F;
      fullTurn = MathUtil.pi() * 2.0F;
      spinState = 0;
      previousAngle = 0.0F;
      angleReference = 0.0F;
      airState = 1;
      roundActive = false;
      boostUnlocked = false;
      boostTimer = 0;
      boostCharge = 0;
      eventCooldown = 0;
      wasGrounded = true;
      currentPosition = null;
      tiltForwardSoundArmed = true;
      tiltBackSoundArmed = true;
      spawnTable = new int[][]{{1, 9, 1, 127}, {10, 45, 1, 154}, {55, 18, 1, 289}, {73, 36, 1, 343}, {109, 18, 1, 451}};
      upgradeLevels = new int[12][2];
      leftSkidSound = new SoundChannel();
      rightSkidSound = new SoundChannel();
      engineLoopSound = new SoundChannel();
      controlKeys = new int[][]{{1, 2, 3, 4}, {4, 3, 1, 2}};
      secondaryKeys = new int[][]{{30, 31}, {30, 31}};
      heldCountX = 0;
      heldCountY = 0;
   }

   public CarController() {
      new Vec2();
      new Vec2();
   }

   /**
    * The array must reach index 34, because layoutParts and releaseSounds read parts up to there.
    * The offset is added each call, so binding twice shifts the front wheels twice.
    */
   public final void bindParts(GameEntity[] parts) {
      this.parts = parts;
      this.chassis = parts[2];
      this.leftWheelPart = parts[0];
      this.rightWheelPart = parts[7];
      this.leftRearPart = parts[11];
      this.rightRearPart = parts[9];
      this.steeringPart = parts[5];
      this.throttlePart = parts[6];
      this.brakePart = parts[14];
      this.hudPart = parts[13];
      this.stabilizerA = this.parts[17];
      this.stabilizerB = this.parts[15];
      this.gaugePart = this.parts[19];
      this.rudderPart = this.parts[21];
      this.hornPart = this.parts[23];
      this.exhaustPart = this.parts[25];
      int level = upgradeLevels[1][0];
      // Example: level 2 reads steerOffsets[4] and [5], which are -2 and 0, so both front wheel
      // parts move 2 units in x.
      short offsetX = steerOffsets[level * 2];
      short offsetY = steerOffsets[level * 2 + 1];
      this.rightWheelPart.posX += offsetX;
      this.rightWheelPart.posY += offsetY;
      this.leftWheelPart.posX += offsetX;
      this.leftWheelPart.posY += offsetY;
   }

   public final void resetPosition() {
      // For 8 frames after a reset no airborne event can be picked.
      eventCooldown = 8;
      GameEntity spawn = GameWorld.entities[GameEntity.checkpointSlot];
      // If the checkpoint slot holds something other than type 44, the car is laid out at a fixed
      // spot, and boost, visuals and body positions are left as they were.
      if (spawn.objectType != 44) {
         this.layoutParts(320, 80);
      } else {
         this.layoutParts(spawn.posX - 60, spawn.posY - 160);
         // The meter is refilled to exactly one boost's cost.
         boostCharge = 30;
         GameWorld.boostMeter = boostCharge;
         this.setPartVisuals();
         this.resetBodyOffsets();
      }
   }

   /**
    * Is true only when none of the rear wheel, front wheel or chassis has a joint contact that
    * hasContact accepts.
    */
   private boolean isAirborne() {
      return !hasContact(this.rearWheelBody) && !hasContact(this.frontWheelBody) && !hasContact(this.carBody);
   }

   /**
    * Resets the world, clock and pilot before placing the car, and unpauses only after that, so
    * the round starts with the car already in position.
    */
   public final void restartRound() {
      GameWorld.resetWorld();
      Clock.reset();
      Pilot.reset();
      this.resetPosition();
      GameWorld.setPaused(false);
      GameWorld.startRound();
   }

   /**
    * Acts only after layoutParts has cached carBody. It then zeroes the position vector of every
    * Body-backed part.
    */
   private void resetBodyOffsets() {
      Vec2 zero = new Vec2(0.0F, 0.0F);
      if (this.carBody != null) {
         for(int index = 0; index < this.parts.length; ++index) {
            if (this.parts[index].target instanceof Body) {
               ((Body)this.parts[index].target).setPosition(zero);
            }
         }
      }

   }

   /**
    * Reads the chassis position and scales it by percent. Every Body part then receives that same
    * vector, not a scaled copy of its own. Example: percent 70 turns x = 10 into 7.
    */
   private void scaleBodies(int percent) {
      Vec2 position = this.carBody.getPosition();
      position.x = position.x * percent / 100.0F;
      position.y = position.y * percent / 100.0F;
      if (this.carBody != null) {
         for(int index = 0; index < this.parts.length; ++index) {
            if (this.parts[index].target instanceof Body) {
               ((Body)this.parts[index].target).setPosition(position);
            }
         }
      }

   }

   /**
    * Gives every Body-backed part the same position vector. Nothing happens before layoutParts has
    * run.
    */
   public final void shiftBodies(Vec2 position) {
      if (this.carBody != null) {
         for(int index = 0; index < this.parts.length; ++index) {
            if (this.parts[index].target instanceof Body) {
               ((Body)this.parts[index].target).setPosition(position);
            }
         }
      }

   }

   public final Vec2 getCarPosition() {
      return this.carBody.getPosition();
   }

   /**
    * Stiffens both suspensions back to fixed(5000) with no damping. It then stops each body and
    * poses it at its layout offset from the chassis, relative to the camera, at angle 0.
    */
   public final void resetPhysics() {
      this.frontSuspension.damping = 0.0F;
      this.frontSuspension.stiffness = MathUtil.fixed(5000);
      this.rearSuspension.damping = 0.0F;
      this.rearSuspension.stiffness = MathUtil.fixed(5000);
      GameWorld.focusOn(this.carBody.getFocus());
      Vec2 screenPoint = new Vec2();

      for(int index = 0; index < this.parts.length; ++index) {
         if (this.parts[index].target instanceof Body) {
            Body body = (Body)this.parts[index].target;
            body.speed = 0.0F;
            body.setPosition(new Vec2());
            // The offset is the part position minus the chassis position, with y negated. Example:
            // a part at posX 340 with the chassis at 320 and cameraX 100 gives x 120 before
            // toScreen.
            GameWorld.toScreen(this.parts[index].posX - this.chassis.posX + GameWorld.cameraX, -this.parts[index].posY + this.chassis.posY + GameWorld.cameraY, screenPoint);
            body.setPose(screenPoint, MathUtil.angleOf(0));
         }
      }

   }

   /**
    * A call with no input clears both counters. A new direction restarts its count at +1 or -1,
    * and the same direction extends it. Every Body moves by the same step and keeps its angle.
    */
   public final void nudgeBodies(int dx, int dy) {
      if (dx == 0 && dy == 0) {
         heldCountY = heldCountX = 0;
      } else {
         if (dx > 0) {
            if (heldCountX <= 0) {
               heldCountX = 1;
            } else {
               ++heldCountX;
            }
         } else if (dx < 0) {
            if (heldCountX >= 0) {
               heldCountX = -1;
            } else {
               --heldCountX;
            }
         } else {
            heldCountX = 0;
         }

         if (dy > 0) {
            if (heldCountY <= 0) {
               heldCountY = 1;
            } else {
               ++heldCountY;
            }
         } else if (dy < 0) {
            if (heldCountY >= 0) {
               heldCountY = -1;
            } else {
               --heldCountY;
            }
         } else {
            heldCountY = 0;
         }

         // Example: with dx = 1 the step is fixed(0.25). On the tenth frame held, heldCountX
         // reaches 10 and the step becomes fixed(1.25).
         float stepX = MathUtil.fixed(0.25F) * dx;
         float stepY = MathUtil.fixed(0.25F) * dy;
         // holding a direction for ten frames speeds the movement up
         if (Math.abs(heldCountX) >= 10) {
            stepX *= 5.0F;
         }

         if (Math.abs(heldCountY) >= 10) {
            stepY *= 5.0F;
         }

         for(int index = 0; index < this.parts.length; ++index) {
            if (this.parts[index].target instanceof Body) {
               Body body = (Body)this.parts[index].target;
               // tempVector is shared, so its value is read straight back before the next body
               // overwrites it.
               body.copyPositionTo(tempVector);
               body.setPose(new Vec2(tempVector.x + stepX, tempVector.y + stepY), body.getAngle());
            }
         }

      }
   }

   public final void layoutParts(int layoutX, int layoutY) {
      this.layoutX = layoutX;
      this.layoutY = layoutY;
      // A layout done before has bound bodies in the world, and they are unbound before the parts
      // are placed again.
      if (this.carBody != null) {
         for(int index = 0; index < this.parts.length; ++index) {
            if (this.parts[index].target instanceof Body) {
               GameWorld.unbindEntity(this.parts[index]);
            }
         }
      }

      // The chassis goes first so carBody is set. The wheel bodies follow, then the vehicle and
      // the springs.
      GameWorld.placeEntity(this.parts, this.chassis, layoutX, layoutY);
      this.carBody = (Body)this.chassis.target;
      GameWorld.placeEntity(this.parts, this.leftWheelPart, layoutX, layoutY);
      GameWorld.placeEntity(this.parts, this.rightWheelPart, layoutX, layoutY);
      this.frontWheelBody = (Body)this.rightWheelPart.target;
      GameWorld.placeEntity(this.parts, this.leftRearPart, layoutX, layoutY);
      GameWorld.placeEntity(this.parts, this.rightRearPart, layoutX, layoutY);
      this.rearWheelBody = (Body)this.rightRearPart.target;
      GameWorld.placeVehicle(this.parts, this.steeringPart, layoutX, layoutY);
      this.engineSound = (Vehicle)this.steeringPart.target;
      GameWorld.placeSpring(this.parts, this.throttlePart, layoutX, layoutY);
      this.leftSpring = (Spring)this.throttlePart.target;
      GameWorld.placeSpring(this.parts, this.brakePart, layoutX, layoutY);
      this.rearSuspension = (Spring)this.brakePart.target;
      GameWorld.placeSpring(this.parts, this.hudPart, layoutX, layoutY);
      this.frontSuspension = (Spring)this.hudPart.target;
      // Only some of the bound bodies are kept in fields. bindBody still places the others in the
      // world.
      this.leftTrackBody = bindBody(this.stabilizerA);
      this.rightTrackBody = bindBody(this.stabilizerB);
      bindBody(this.gaugePart);
      this.spinnerBody = bindBody(this.rudderPart);
      bindBody(this.hornPart);
      this.hoodBody = bindBody(this.exhaustPart);
      // Parts 27 to 34 are bound by index. Their letter names do not follow index order: A is 33,
      // B 28, C 29, D 30, E 27, F 31 and G 32.
      this.tireSpringE = bindSpring(27);
      this.tireSpringB = bindSpring(28);
      this.tireSpringC = bindSpring(29);
      this.tireSpringD = bindSpring(30);
      this.tireSpringF = bindSpring(31);
      this.tireSpringG = bindSpring(32);
      this.tireSpringA = bindSpring(33);
      this.tireSound = bindSound(34);
      // Runs last, because it reads the chassis body placed above.
      this.initCameraState();
   }

   private Body bindBody(GameEntity part) {
      GameWorld.placeEntity(this.parts, part, this.layoutX, this.layoutY);
      return (Body)part.target;
   }

   private Vehicle bindSound(int index) {
      return this.bindSoundPart(this.parts[index]);
   }

   private Vehicle bindSoundPart(GameEntity part) {
      GameWorld.placeVehicle(this.parts, part, this.layoutX, this.layoutY);
      return (Vehicle)part.target;
   }

   private Spring bindSpring(int index) {
      return this.bindSpringPart(this.parts[index]);
   }

   private Spring bindSpringPart(GameEntity part) {
      GameWorld.placeSpring(this.parts, part, this.layoutX, this.layoutY);
      return (Spring)part.target;
   }

   /**
    * Snaps the smoothed camera onto its target so no glide from the old spot follows. The target Y
    * is recomputed without bounce, and previousAngle is seeded so the first spin delta starts from
    * the real angle.
    */
   private void initCameraState() {
      this.updateCameraFollow();
      Body body = (Body)this.chassis.target;
      Vec2 center = body.getCenter();
      smoothX = cameraTargetX;
      cameraTargetY = center.y + cameraOffsetY;
      smoothY = cameraTargetY;
      cameraBounce = 0.0F;
      previousAngle = body.getAngle();
   }

   /**
    * Does nothing until the chassis is bound. The horizontal lead is position.x * maxCameraStep /
    * cameraLagStep, clamped to ±maxCameraStep by the sign of position.x.
    */
   private void updateCameraFollow() {
      if (this.chassis != null && this.chassis.target != null) {
         Body body = (Body)this.chassis.target;
         Vec2 center = body.getCenter();
         Vec2 position = body.getPosition();
         float scaled = position.x * maxCameraStep;
         float lead = scaled / cameraLagStep;
         if (Math.abs(lead) > maxCameraStep) {
            lead = position.x > 0.0F ? maxCameraStep : -maxCameraStep;
         }

         cameraTargetX = center.x + lead;
         // When steerMode is 0 or more and is not 16, only three quarters of the lead is used.
         if (GameWorld.steerMode >= 0 && GameWorld.steerMode != 16) {
            cameraTargetX = center.x + lead * 3.0F / 4.0F;
         }

         // While airborne with position.y below 0, and lastKey not 31, the bounce sinks by
         // bounceStep per frame. Its magnitude is capped at maxTilt.
         if (this.isAirborne() && 31 != GameWorld.lastKey && position.y < 0.0F) {
            cameraBounce -= bounceStep;
            if (Math.abs(cameraBounce) > maxTilt) {
               cameraBounce = -maxTilt;
            }

            bounceCooldown = 0;
         } else if (bounceCooldown > 0) {
            --bounceCooldown;
         } else {
            bounceCooldown = 0;
            cameraBounce += bounceStep;
            if (cameraBounce >= 0.0F) {
               cameraBounce = 0.0F;
            }
         }

         cameraTargetY = center.y + cameraOffsetY + cameraBounce;
      }
   }

   /**
    * Acts once per selection and then clears selectedEntity. setCameraBounds fills scratchRect,
    * and the entity's overshoot past the chosen side, divided by 36 and passed through
    * MathUtil.fixed, is added to the target.
    */
   private static void clampCameraToSelected() {
      if (GameEntity.selectedEntity != null) {
         GameEntity selected = GameEntity.selectedEntity;
         GameWorld.effects.marker.draw(cameraTargetX, cameraTargetY, MathUtil.fixed(36.0F));
         GameWorld.setCameraBounds(GameEntity.scratchRect);
         // params[1] tells which side of the bounds the selected entity is checked against
         if (selected.params[1] == 3 && selected.posY > GameEntity.scratchRect[1]) {
            // Example: with posY 400 and scratchRect[1] 364, fixed(1.0) is added to cameraTargetY.
            float shift = MathUtil.fixed((selected.posY - GameEntity.scratchRect[1]) / 36.0F);
            cameraTargetY += shift;
         }

         if (selected.params[1] == 2 && selected.posY < GameEntity.scratchRect[3]) {
            float shift = MathUtil.fixed((selected.posY - GameEntity.scratchRect[3]) / 36.0F);
            cameraTargetY += shift;
         }

         if (selected.params[1] == 1 && selected.posX < GameEntity.scratchRect[2]) {
            float shift = MathUtil.fixed((selected.posX - GameEntity.scratchRect[2]) / 36.0F);
            cameraTargetX += shift;
         }

         if (selected.params[1] == 0 && selected.posX > GameEntity.scratchRect[0]) {
            float shift = MathUtil.fixed((selected.posX - GameEntity.scratchRect[0]) / 36.0F);
            cameraTargetX += shift;
         }

         GameEntity.selectedEntity = null;
      }
   }

   /**
    * The order is follow target, then selection push, then flip damping, then smoothing.
    * previousTargetY is captured first because the damping may restore it.
    */
   public final void updateCamera() {
      float previousTargetY = cameraTargetY;
      this.updateCameraFollow();
      clampCameraToSelected();
      float delta = cameraTargetY - smoothY;
      // the vertical direction flipped: hold the old target for a few frames to damp jitter
      if (delta > 0.0F && prevCameraDelta < 0.0F || delta < 0.0F && prevCameraDelta > 0.0F) {
         ++bounceCount;
         lastCameraY = previousTargetY;
         // For the first four flips the target is held at the previous target. The fifth flip
         // clears the counter and lets the new target through.
         if (bounceCount < 5) {
            cameraTargetY = lastCameraY;
         } else {
            lastCameraY = 0.0F;
            bounceCount = 0;
         }
      }

      // This is stored after any hold, so the next frame compares against the gap actually used.
      prevCameraDelta = cameraTargetY - smoothY;
      // The horizontal step is a third of the gap, never below fixed(0.2), so small gaps still
      // close.
      float stepX = Math.abs((cameraTargetX - smoothX) / 3.0F);
      if (stepX < MathUtil.fixed(0.2F)) {
         stepX = MathUtil.fixed(0.2F);
      }

      smoothX = Geometry.approach(smoothX, stepX, cameraTargetX);
      // Below cameraHeightLimit the vertical step is a fifth of the gap, with no floor. Above it
      // the step is a third with a floor of fixed(0.2). Either step is doubled when applied. Example: a
      // gap of 1.0 moves 0.4 below the limit and about 0.67 above it.
      float stepY = Math.abs((cameraTargetY - smoothY) / 5.0F);
      Vec2 position = ((Body)this.chassis.target).getPosition();
      if (position.y > cameraHeightLimit && (stepY = Math.abs((cameraTargetY - smoothY) / 3.0F)) < MathUtil.fixed(0.2F)) {
         stepY = MathUtil.fixed(0.2F);
      }

      smoothY = Geometry.approach(smoothY, stepY * 2.0F, cameraTargetY);
      // The world shadow offsets are converted the same way as other world units, with
      // MathUtil.fixed and a division by 36.
      float shadowX = MathUtil.fixed((float)GameWorld.shadowX) / 36.0F;
      float shadowY = MathUtil.fixed((float)GameWorld.shadowY) / 36.0F;
      GameWorld.effects.marker.draw(smoothX + shadowX, smoothY + shadowY, MathUtil.fixed(36.0F));
   }

   /**
    * Redraws the marker at the current smoothed position without moving it.
    */
   public static void followCamera() {
      float shadowX = MathUtil.fixed((float)GameWorld.shadowX) / 36.0F;
      float shadowY = MathUtil.fixed((float)GameWorld.shadowY) / 36.0F;
      GameWorld.effects.marker.draw(smoothX + shadowX, smoothY + shadowY, MathUtil.fixed(36.0F));
   }

   /**
    * Caps the meter at 100. Example: 90 + 30 gives 100.
    */
   public static void addBoost(int amount) {
      boostCharge += amount;
      if (boostCharge > 100) {
         boostCharge = 100;
      }

   }

   /**
    * Floors the meter at 0.
    */
   private static void useBoost(int amount) {
      boostCharge -= amount;
      if (boostCharge < 0) {
         boostCharge = 0;
      }

   }

   /**
    * Draws animation 55 rotated with the chassis at the camera point. The frame comes from
    * frameCounter modulo the animation length, so it loops.
    */
   private void drawIndicator() {
      GameWorld.focusOn(((Body)this.chassis.target).getFocus());
      int angleIndex = Geometry.toIndex(((Body)this.chassis.target).getAngle());
      int cos = GameWorld.normalizeAngle(GameWorld.angleCount - angleIndex);
      int sin = GameWorld.normalizeAngle(angleIndex);
      int screenX = GameWorld.cameraX;
      int screenY = GameWorld.cameraY;
      int frameIndex = GameWorld.frameCounter % GameWorld.lengthOf(GameWorld.animations[55], 0);
      int frame = GameWorld.frameAt(GameWorld.animations[55], 0, frameIndex);
      int cell = GameEntity.computeFrame(GameWorld.animations[55], 0, frame);
      // rotate the sprite offset by the chassis angle in 13-bit fixed point, rounded
      int offsetX = -56 * sin - 28 * cos + 4096 >> 13;
      // Example: if the pair were sin 0 and cos 8192, which is 1.0 in 13 bits, the arithmetic
      // shift gives offsetX -28 and offsetY -56.
      int offsetY = -56 * cos + 28 * sin + 4096 >> 13;
      Geometry.drawSprite(GameWorld.animations[55], cell, GameWorld.cellTable, screenX + offsetX, screenY - offsetY, cos, sin, 13);
   }

   /**
    * Temporarily swaps params[4..7] and facing to draw the overlay, then restores them. The values
    * written back at the end must match the chassis values set in setPartVisuals.
    */
   private void applyCarVisual() {
      // The chosen level also selects the rearOffsets pair.
      int level = upgradeLevels[1][0];
      this.chassis.params[4] = (short)(106 + upgradeLevels[6][0]);
      this.chassis.params[5] = 0;
      this.chassis.facing = 0;
      short savedX = this.chassis.params[6];
      short savedY = this.chassis.params[7];
      this.chassis.params[6] = rearOffsets[level * 2];
      this.chassis.params[7] = rearOffsets[level * 2 + 1];
      // Draws the overlay with model 106 plus upgradeLevels[6][0] while the temporary params are
      // in place.
      this.chassis.dispatchEvent(3);
      this.chassis.params[6] = savedX;
      this.chassis.params[7] = savedY;
      // These values equal those written by setPartVisuals, so the chassis draws normally
      // afterwards.
      this.chassis.params[4] = (short)(90 + upgradeLevels[1][0]);
      this.chassis.params[5] = 0;
      this.chassis.facing = upgradeLevels[1][1];
   }

   private void applyOpponentVisual() {
      // A negative level in row 5 skips this overlay.
      if (upgradeLevels[5][0] >= 0) {
         this.chassis.params[4] = (short)(110 + upgradeLevels[5][0]);
         this.chassis.params[5] = 0;
         this.chassis.facing = upgradeLevels[5][0];
         short savedX = this.chassis.params[6];
         short savedY = this.chassis.params[7];
         // This overlay uses a fixed offset of (-3, 3) instead of a table entry.
         this.chassis.params[6] = -3;
         this.chassis.params[7] = 3;
         this.chassis.dispatchEvent(3);
         this.chassis.params[6] = savedX;
         this.chassis.params[7] = savedY;
         this.chassis.params[4] = (short)(90 + upgradeLevels[1][0]);
         this.chassis.params[5] = 0;
         this.chassis.facing = upgradeLevels[1][1];
      }
   }

   /**
    * Saves each Body's position and angle, poses it at its layout offset from (offsetX, offsetY),
    * draws everything once with no event or flash, and restores every saved pose. Both loops visit
    * the parts in the same order, so the slots line up.
    */
   public final void previewMovement(int offsetX, int offsetY) {
      Vec2 position = new Vec2();
      int saved = 0;

      for(int index = 0; index < this.parts.length; ++index) {
         if (this.parts[index].target instanceof Body) {
            Body body = (Body)this.parts[index].target;
            body.copyPositionTo(position);
            savedPositions[saved][0] = position.x;
            savedPositions[saved][1] = position.y;
            savedPositions[saved][2] = body.getAngle();
            GameWorld.toScreen(this.parts[index].posX - this.chassis.posX + offsetX, -this.parts[index].posY + this.chassis.posY + offsetY, position);
            body.setPose(position, MathUtil.angleOf(0));
            ++saved;
         }
      }

      // The selected event and the flash timer are restored after the draw, so the preview does
      // not advance them.
      int previousEvent = this.selectedEvent;
      int previousFlash = GameWorld.flashTimer;
      GameWorld.flashTimer = 0;
      this.selectedEvent = -1;
      simulatingFlag = true;
      this.updateParts();
      simulatingFlag = false;
      GameWorld.flashTimer = previousFlash;
      this.selectedEvent = previousEvent;
      saved = 0;

      for(int index = 0; index < this.parts.length; ++index) {
         if (this.parts[index].target instanceof Body) {
            position.x = savedPositions[saved][0];
            position.y = savedPositions[saved][1];
            ((Body)this.parts[index].target).setPose(position, savedPositions[saved][2]);
            ++saved;
         }
      }

   }

   /**
    * Draws the car in a fixed order: wheels, chassis with overlays, then the remaining parts, or
    * the event sprite while an event runs. It finishes with indicator and target pointers.
    */
   public final void updateParts() {
      forceBrakeFlag = false;
      // Only lastKey 39 or 29 can set the flag, and it is then copied from reverseSpin or
      // simulatingFlag.
      if (GameWorld.lastKey == 39) {
         forceBrakeFlag = GameEntity.reverseSpin;
      }

      if (GameWorld.lastKey == 29) {
         forceBrakeFlag = simulatingFlag;
      }

      this.rightRearPart.dispatchEvent(3);
      this.rightWheelPart.dispatchEvent(3);
      forceBrakeFlag = false;
      this.leftWheelPart.dispatchEvent(3);
      this.leftRearPart.dispatchEvent(3);
      // Shake is enabled only around the chassis and its two overlays.
      GameEntity.shakeEnabled = true;
      this.applyCarVisual();
      this.chassis.dispatchEvent(3);
      this.applyOpponentVisual();
      GameEntity.shakeEnabled = false;
      if (this.selectedEvent == -1) {
         this.stabilizerA.dispatchEvent(3);
         this.stabilizerB.dispatchEvent(3);
         this.hornPart.dispatchEvent(3);
         this.exhaustPart.dispatchEvent(3);
         this.gaugePart.dispatchEvent(3);
         this.rudderPart.dispatchEvent(3);
      } else {
         // While an event runs, stabilizerA is drawn by hand at (-8, -3), rotated with the chassis
         // in 13-bit fixed point. Its animation steps only on frames where lastKey is 27.
         GameWorld.focusOn(((Body)this.chassis.target).getFocus());
         int angleIndex = Geometry.toIndex(((Body)this.chassis.target).getAngle());
         int cos = GameWorld.normalizeAngle(GameWorld.angleCount - angleIndex);
         int sin = GameWorld.normalizeAngle(angleIndex);
         int screenX = GameWorld.cameraX;
         int screenY = GameWorld.cameraY;
         int cell = GameEntity.computeFrame(GameWorld.animations[this.stabilizerA.modelIndex], this.stabilizerA.anim, this.stabilizerA.previousFrame);
         int offsetX = -8 * sin - -3 * cos + 4096 >> 13;
         int offsetY = -8 * cos + -3 * sin + 4096 >> 13;
         Geometry.drawSprite(GameWorld.animations[this.stabilizerA.modelIndex], cell, GameWorld.cellTable, screenX + offsetX, screenY - offsetY, cos, sin, 13);
         this.stabilizerA.dirty = true;
         if (GameWorld.lastKey == 27) {
            this.stabilizerA.stepAnimation();
         }

         // When the animation finishes, the event starts with its table value and the player gains
         // 6 boost. Landing first cancels it, and GameWorld.isTriggered then sets steering 10000.
         if (this.stabilizerA.animationEnded) {
            GameWorld.startEvent(this.selectedEvent, eventTable[this.selectedEvent * 2 + 1]);
            this.selectedEvent = -1;
            addBoost(6);
            GameWorld.playSound(30);
         } else if (!this.isAirborne()) {
            this.selectedEvent = -1;
            if (GameWorld.isTriggered()) {
               this.carBody.setSteering(10000.0F);
            }
         }
      }

      // The indicator draws while either timer runs, and each timer counts down by one here.
      if (boostTimer > 0 || GameWorld.flashTimer > 0) {
         this.drawIndicator();
         if (boostTimer > 0) {
            --boostTimer;
         }

         if (GameWorld.flashTimer > 0) {
            --GameWorld.flashTimer;
         }
      }

      GameEntity.drawTargetPointers();
   }

   /**
    * Keeps only edges whose other body is active and not of object type 10, with a positive
    * impulse and a first chunk set holding at least one item. The buffer ends empty when there are
    * no contacts.
    */
   private static void collectContacts(Body body) {
      contactBuffer.clear();
      if (body.contacts != null) {
         for(ContactEdge edge = body.contacts; edge != null; edge = edge.next) {
            Contact contact = edge.contact;
            if (!contact.bodyB.inactive && ((GameEntity)contact.bodyB.userData).objectType != 10 && contact.impulse > 0 && ((ChunkSet)contact.getChunkList().get(0)).count > 0) {
               contactBuffer.add(edge);
            }
         }

      }
   }

   /**
    * Counts only Wheel, Hinge and Slider contacts with both bodies active and a non-empty chunk
    * set, and ignores every other contact type.
    */
   private static boolean hasContact(Body body) {
      if (body.contacts == null) {
         return false;
      } else {
         for(ContactEdge edge = body.contacts; edge != null; edge = edge.next) {
            Wheel wheel;
            if (edge.contact instanceof Wheel && !(wheel = (Wheel)edge.contact).bodyA.inactive && !wheel.bodyB.inactive && wheel != null && wheel.chunks != null && wheel.chunks.count > 0) {
               return true;
            }

            Hinge hinge;
            if (edge.contact instanceof Hinge && !(hinge = (Hinge)edge.contact).bodyA.inactive && !hinge.bodyB.inactive && hinge != null && hinge.chunks != null && hinge.chunks.count > 0) {
               return true;
            }

            Slider slider;
            if (edge.contact instanceof Slider && !(slider = (Slider)edge.contact).bodyA.inactive && !slider.bodyB.inactive && slider != null && slider.chunks != null && slider.chunks.count > 0) {
               return true;
            }
         }

         return false;
      }
   }

   /**
    * Checks both tracks without stopping early, so effects spawn for the contacts of each. Returns
    * true if either track has one.
    */
   private boolean checkWheelContacts() {
      boolean found = false;
      collectContacts(this.leftTrackBody);
      if (contactBuffer.size() > 0) {
         found = true;

         for(int index = 0; index < contactBuffer.size(); ++index) {
            GameEntity.spawnContactEffect(this.leftTrackBody, ((ContactEdge)contactBuffer.get(index)).contact);
         }
      }

      collectContacts(this.rightTrackBody);
      if (contactBuffer.size() > 0) {
         found = true;

         for(int index = 0; index < contactBuffer.size(); ++index) {
            GameEntity.spawnContactEffect(this.rightTrackBody, ((ContactEdge)contactBuffer.get(index)).contact);
         }
      }

      return found;
   }

   /**
    * Removes the effects held by parts 31, 32 and 34 and nulls each target, so a repeat call skips
    * them.
    */
   public final void releaseSounds() {
      if (this.parts[31].target != null) {
         GameWorld.effects.remove((Effect)this.parts[31].target);
         this.parts[31].target = null;
      }

      if (this.parts[32].target != null) {
         GameWorld.effects.remove((Effect)this.parts[32].target);
         this.parts[32].target = null;
      }

      if (this.parts[34].target != null) {
         GameWorld.effects.remove((Effect)this.parts[34].target);
         this.parts[34].target = null;
      }

   }

   /**
    * Restores firm suspension only while both wheels touch.
    */
   public final void stopSuspension() {
      if (hasContact(this.rearWheelBody) && hasContact(this.frontWheelBody)) {
         this.frontSuspension.damping = 0.0F;
         this.frontSuspension.stiffness = MathUtil.fixed(5000);
         this.rearSuspension.damping = 0.0F;
         this.rearSuspension.stiffness = MathUtil.fixed(5000);
      }

   }

   private static int pickEventIndex() {
      if (eventCooldown > 0) {
         return -1;
      } else {
         // Returns -1 unless input 6 was pressed or code 35 is held. Otherwise it picks a random
         // pair index in eventTable.
         return GameWorld.wasPressed(6) || GameWorld.isHeld(35) ? GameWorld.randomBetween(0, eventTable.length / 2) : -1;
      }
   }

   /**
    * Resets only spin, air and round tracking. Camera, boost and cooldown state stay as they are.
    */
   public static void resetState() {
      spinState = 0;
      airState = 1;
      roundActive = false;
   }

   /**
    * spinState 0 picks a direction from the sign of speed. States 1 and 2 track negative and
    * positive rotation. A reversal of at least maxAngleDelta switches direction and moves
    * angleReference to the last angle.
    */
   private void updateSpinState() {
      Body body = (Body)this.chassis.target;
      float angle = body.getAngle();
      // State 0 lasts one frame. It takes its direction from the sign of speed and sets
      // angleReference from previousAngle.
      switch(spinState) {
      case 0:
         if (body.speed >= 0.0F) {
            spinState = 2;
         } else {
            spinState = 1;
         }

         angleReference = previousAngle;
         break;
      case 1:
         // angleReference is not moved here, so shakeCamera repeats on every frame the angle stays
         // a full turn past it. Example: reference 0 and an angle of 6.3 exceed 2π.
         if (angle - angleReference <= -fullTurn) {
            GameWorld.shakeCamera(-fullTurn);
         } else if (angle - previousAngle >= maxAngleDelta) {
            angleReference = previousAngle;
            spinState = 2;
         }
         break;
      case 2:
         if (angle - angleReference >= fullTurn) {
            GameWorld.shakeCamera(fullTurn);
         } else if (angle - previousAngle <= -maxAngleDelta) {
            angleReference = previousAngle;
            spinState = 1;
         }
      }

      // The angle is stored for the next frame's delta. initCameraState seeds the same field.
      previousAngle = angle;
   }

   /**
    * airState 1 means grounded, 2 means airborne for under 1000 frameDelta units, and 3 means
    * airborne longer. Only a landing from state 3 commits the time. Both kinds of landing call
    * awardScore.
    */
   private void updateAirTime() {
      boolean airborne = this.isAirborne();
      switch(airState) {
      case 1:
         if (airborne) {
            airState = 2;
            // Timing starts at one frameDelta on the first airborne frame.
            GameWorld.elapsedTime = GameWorld.frameDelta;
         }
         break;
      case 2:
         if (!airborne) {
            airState = 1;
            this.awardScore();
            // Landing before the threshold returns, so the time is not added to.
            return;
         }

         GameWorld.elapsedTime += GameWorld.frameDelta;
         // Example: with frameDelta 50 the threshold is reached on the twentieth airborne frame.
         if (GameWorld.elapsedTime >= 1000L) {
            airState = 3;
         }
         break;
      case 3:
         // The landing frame's delta is added before the time is committed.
         GameWorld.elapsedTime += GameWorld.frameDelta;
         if (!airborne) {
            GameWorld.commitTime(GameWorld.elapsedTime);
            airState = 1;
            this.awardScore();
         }
      }

   }

   /**
    * Scores once per activation of roundActive. With exactly one wheel touching, points come from
    * the wheel gap, and the total is raised to at least 10. Only game mode 3 adds it to the score.
    */
   private void awardScore() {
      if (roundActive) {
         GameWorld.clearBounce();
         roundActive = false;
         collectContacts(this.rearWheelBody);
         boolean rearTouching = contactBuffer.size() > 0;
         collectContacts(this.frontWheelBody);
         boolean frontTouching = contactBuffer.size() > 0;
         int points = 0;
         // only one wheel on the ground: score by the distance between the wheels
         if (frontTouching ^ rearTouching) {
            Vec2 gap = this.frontWheelBody.getFocus();
            gap.subtract(this.rearWheelBody.getFocus());
            if (gap.x < 0.0F) {
               gap.x = -gap.x;
            }

            if (gap.y < 0.0F) {
               gap.y = -gap.y;
            }

            // The absolute gap is rounded to ints and scored, then scaled by 100 / angleCount.
            // Example: with angleCount 64, a scoreFor result of 16 gives 25 points.
            points = 100 * GameWorld.scoreFor(Geometry.roundToInt(gap.x), Geometry.roundToInt(gap.y)) / GameWorld.angleCount;
         }

         if (points < 10) {
            points = 10;
         }

         if (GameWorld.gameMode == 3) {
            GameWorld.score += points;
         }

      }
   }

   /**
    * This class calls it with exponent 2, which yields base * base.
    */
   private static float powerOf(float base, int exponent) {
      float result = base;

      for(int step = 1; step < exponent; ++step) {
         result = base * base;
      }

      return result;
   }

   /**
    * Converts a world point by MathUtil.fixed and division by 36. Every Body offset moves by the
    * same shift, so the chassis offset lands on the point and the other bodies keep their relative
    * offsets. Example: x = 72 becomes fixed(72) / 36.
    */
   public final void moveBodies(int x, int y) {
      float targetX = MathUtil.fixed((float)x) / 36.0F;
      float targetY = MathUtil.fixed((float)y) / 36.0F;
      Body chassisBody = (Body)this.chassis.target;
      float shiftX = targetX - chassisBody.offset.x;
      float shiftY = targetY - chassisBody.offset.y;
      if (this.carBody != null) {
         for(int index = 0; index < this.parts.length; ++index) {
            if (this.parts[index].target instanceof Body) {
               Body body = (Body)this.parts[index].target;
               body.offset.x += shiftX;
               body.offset.y += shiftY;
            }
         }
      }

   }

   private void activateBoost() {
      // Boost needs the unlock, flags[5] equal to 0 and at least 30 charge. It spends 30, pushes
      // on this frame and keeps the indicator flashing for 50 updateParts calls.
      if (boostUnlocked && GameWorld.flags[5] == 0) {
         if (boostCharge >= 30) {
            useBoost(30);
            boostTimer = 3;
            GameWorld.flashTimer = 50;
            applyBoostForce();
            GameWorld.playSound(13);
         }

      }
   }

   /**
    * While boostTimer is positive, sets the player vehicle's speed to fixed(20) and builds a
    * vector from its position plus smallTextSize along its angle. That vector's length is clamped
    * before it is applied as an impulse.
    */
   private static void applyBoostForce() {
      if (boostTimer > 0) {
         GameWorld.playerVehicle.body.speed = MathUtil.fixed(20);
         float angle = GameWorld.playerVehicle.body.getAngle();
         float pushX = GameEntity.smallTextSize * MathUtil.cos(angle);
         float pushY = GameEntity.smallTextSize * MathUtil.sin(angle);
         Vec2 position = GameWorld.playerVehicle.body.getPosition();
         Vec2 impulse = new Vec2(position.x + pushX, position.y + pushY);
         float length = impulse.length();
         // keep the resulting vector length between the two limits
         if (length > GameEntity.iconSize) {
            // Example: a length twice iconSize is scaled by one half, down to iconSize.
            impulse.x = impulse.x * GameEntity.iconSize / length;
            impulse.y = impulse.y * GameEntity.iconSize / length;
         }

         if (length < GameEntity.labelSize) {
            impulse.x = impulse.x * GameEntity.labelSize / length;
            impulse.y = impulse.y * GameEntity.labelSize / length;
         }

         GameWorld.playerVehicle.applyImpulse(impulse);
      }
   }

   public final void updateCarPhysics() {
      boolean grounded = !this.isAirborne();
      // On the frame the car lands, a pending 27 or 33 plays that sound. The pending event is
      // cleared on every landing.
      if (!wasGrounded && grounded) {
         if (GameWorld.pendingEvent == 27) {
            GameWorld.playSound(27);
         }

         if (GameWorld.pendingEvent == 33) {
            GameWorld.playSound(33);
         }

         GameWorld.pendingEvent = -1;
      }

      wasGrounded = grounded;
      // Stores the chassis position vector for other code to read.
      currentPosition = this.carBody.getPosition();
      // The boost push and spin and air tracking run every frame, before any check that can end
      // the frame early.
      applyBoostForce();
      this.updateSpinState();
      this.updateAirTime();
      boolean paused = GameWorld.isPaused();
      // When a track contact is found while GameWorld.isTriggered, the menu opens and the rest of
      // this frame is skipped, so torque, throttle and springs keep last frame's values.
      if (this.checkWheelContacts() && GameWorld.isTriggered()) {
         GameWorld.openMenu(5, 10);
      } else {
         if (eventCooldown > 0) {
            --eventCooldown;
         }

         // An event starts only when none is running, the car is airborne and the game is not
         // paused. stabilizerA's anim is reset before its model is set.
         if (this.selectedEvent == -1 && this.isAirborne() && !paused) {
            this.selectedEvent = pickEventIndex();
            if (this.selectedEvent != -1) {
               this.stabilizerA.anim = -1;
               int model = eventTable[this.selectedEvent * 2];
               this.stabilizerA.setModel(43, model);
            }
         }

         if ((GameWorld.wasPressed(5) || GameWorld.isHeld(34)) && !paused) {
            this.activateBoost();
         }

         // The key-scheme codes are read with isDown and the alternate codes with isHeld. Either
         // source enables the action.
         boolean backKey = GameWorld.isDown(controlKeys[GameWorld.keyScheme][0]);
         boolean forwardKey = GameWorld.isDown(controlKeys[GameWorld.keyScheme][1]);
         boolean tiltBack = backKey | GameWorld.isHeld(32);
         boolean tiltForward = forwardKey | GameWorld.isHeld(33);
         // opposite tilt inputs cancel each other
         if (tiltBack && tiltForward) {
            tiltForward = false;
            tiltBack = false;
         }

         boolean driveKey = GameWorld.isDown(controlKeys[GameWorld.keyScheme][2]);
         boolean reverseKey = GameWorld.isDown(controlKeys[GameWorld.keyScheme][3]);
         boolean driveForward = driveKey | GameWorld.isHeld(secondaryKeys[GameWorld.keyScheme][0]);
         boolean driveBackward = reverseKey | GameWorld.isHeld(secondaryKeys[GameWorld.keyScheme][1]);
         // Pausing clears every input, so torque drops to 0 below.
         if (paused) {
            driveBackward = false;
            driveForward = false;
            tiltForward = false;
            tiltBack = false;
         }

         // The surface is the object type of the anchor of the body hinged to the rear wheel. Type
         // 11 gives throttle fixed(5) when chassis x is above 0 and fixed(3) otherwise.
         Body linked = findLinkedBody(this.rearWheelBody);
         if (linked != null) {
            int surfaceType = ((GameEntity)linked.anchor.userData).objectType;
            Vec2 chassisPosition = ((Body)this.chassis.target).getPosition();
            switch(surfaceType) {
            case 11:
               if (chassisPosition.x > 0.0F) {
                  this.carBody.throttle = MathUtil.fixed(5);
               } else {
                  this.carBody.throttle = MathUtil.fixed(3);
               }
               break;
            case 15:
               // Type 15 gives throttle (fixed(50) - distance) / 3, which falls to 0 past
               // fixed(50). When chassis x is below 0 the throttle becomes fixed(3) regardless of
               // distance.
               float distance = chassisPosition.magnitude();
               if (distance > MathUtil.fixed(50)) {
                  this.carBody.throttle = 0.0F;
               } else {
                  this.carBody.throttle = (MathUtil.fixed(50) - distance) / 3.0F;
               }

               if (chassisPosition.x < 0.0F) {
                  this.carBody.throttle = MathUtil.fixed(3);
               }
               break;
            default:
               this.carBody.throttle = 0.0F;
            }
         } else {
            this.carBody.throttle = 0.0F;
         }

         float rearSpin = ((Body)this.rightRearPart.target).speed;
         // While the rear spins negative and the car is grounded with forward tilt, the chassis
         // position is rescaled to 70 percent on every such frame.
         if (rearSpin < 0.0F && tiltForward && !this.isAirborne()) {
            this.scaleBodies(70);
         }

         // With no tilt input both suspensions go slack. The front is then set again below.
         if (!tiltForward && !tiltBack) {
            this.frontSuspension.damping = 0.0F;
            this.frontSuspension.stiffness = 0.0F;
            this.rearSuspension.damping = 0.0F;
            this.rearSuspension.stiffness = 0.0F;
         }

         if (GameWorld.isHeld(32)) {
            if (tiltBackSoundArmed) {
               // Plays one of the sounds 18 + Geometry.randomInt(0, 3).
               GameWorld.playSound(18 + Geometry.randomInt(0, 3));
               tiltBackSoundArmed = false;
            }
         } else {
            tiltBackSoundArmed = true;
         }

         if (GameWorld.isHeld(33)) {
            if (tiltForwardSoundArmed) {
               GameWorld.playSound(14);
               tiltForwardSoundArmed = false;
            }
         } else {
            tiltForwardSoundArmed = true;
         }

         // Stiffness grows with the square of the current length and is scaled by tuning[5] as a
         // percent. Damping is 0.4 times (rest length minus current length). Example: length 0.5
         // adds 500 to fixed(1000).
         float springStiffness = MathUtil.fixed(1000.0F) + Math.abs(2000.0F * powerOf(this.leftSpring.currentLength(), 2));
         this.leftSpring.stiffness = springStiffness / 100.0F * GameWorld.tuning[5];
         this.leftSpring.damping = (this.leftSpring.restLength() - this.leftSpring.currentLength()) * 4.0F / 10.0F;
         // The sign follows the tilt input: forward gives ×1, back gives ×-2 and neither gives 0.
         // Example: with tuning[2] of 100, back tilt gives -2 * fixed(4.5) * π.
         this.frontSuspension.damping = MathUtil.fixed(4.5F) * MathUtil.pi() * GameWorld.tuning[2] / 100.0F * (tiltForward ? 1 : (tiltBack ? -2 : 0));
         if (!tiltForward && !tiltBack) {
            this.frontSuspension.stiffness = 0.0F;
         } else {
            this.frontSuspension.stiffness = MathUtil.fixed(5000 * GameWorld.tuning[1] / 100);
         }

         float engineRate = MathUtil.fixed(2000.0F) + Math.abs(4000.0F * powerOf(this.engineSound.getVolume(), 2));
         this.engineSound.rate = engineRate / 100.0F * GameWorld.tuning[5];
         this.engineSound.gain = (this.engineSound.gain - 10.0F * this.engineSound.getVolume()) * 4.0F / 10.0F;
         // Both bounds come from the same expression, so torqueRange is 0 and torque is minTorque
         // / 100 * tuning[3], capped at maxTorque. Example: with tuning[3] of 100 the torque is
         // fixed(8000).
         float minTorque = MathUtil.fixed(8000 * GameWorld.tuning[3] / 100);
         float maxTorque = MathUtil.fixed(8000 * GameWorld.tuning[3] / 100);
         float torqueRange = maxTorque - minTorque;
         float spinLimit = MathUtil.pi() / 4.0F;
         float spin = this.carBody.speed;
         float spinMargin = spinLimit - Math.abs(spin);
         if (spinMargin < 0.0F) {
            spinMargin = 0.0F;
         }

         float torque = (minTorque + spinMargin * torqueRange / spinLimit) / 100.0F * GameWorld.tuning[3];
         if (torque > maxTorque) {
            torque = maxTorque;
         }

         // When both drive inputs are on, reverse wins, because driveBackward is checked after the
         // no-input case.
         if (!driveForward && !driveBackward) {
            torque = 0.0F;
         } else if (driveBackward) {
            torque = -torque;
         }

         // Torque that opposes the spin is set to the full maxTorque in its own direction.
         // Example: spin 0.3 with reverse gives -maxTorque, then ×4 below, then ÷8 on the ground,
         // which is -maxTorque/2.
         if (torque < 0.0F && spin > 0.0F) {
            torque = -maxTorque;
         }

         if (torque > 0.0F && spin < 0.0F) {
            torque = maxTorque;
         }

         // working against the current spin gets extra force
         if (torque * spin < 0.0F) {
            torque *= 4.0F;
         }

         // On the ground, forward torque keeps three quarters and zero or reverse torque is
         // divided by 8.
         if (!this.isAirborne()) {
            if (torque > 0.0F) {
               torque = torque * 3.0F / 4.0F;
            } else {
               torque /= 8.0F;
            }
         }

         this.carBody.setSteering(torque);
         this.carBody.brake = 0.0F;
         // With no torque in the air a brake of fixed(90) holds the wheels. Otherwise the brake
         // stays 0.
         if (torque == 0.0F && this.isAirborne()) {
            this.carBody.brake = MathUtil.fixed(90);
         }

         // The tire sound's gain sign follows the torque sign, and the sound is inactive at zero
         // torque.
         if (torque > 0.0F) {
            this.tireSound.rate = MathUtil.fixed(200);
            this.tireSound.gain = MathUtil.fixed(10);
            this.tireSound.active = true;
         } else if (torque < 0.0F) {
            this.tireSound.rate = MathUtil.fixed(200);
            this.tireSound.gain = MathUtil.fixed(-10);
            this.tireSound.active = true;
         } else {
            this.tireSound.active = false;
         }

         // Six springs are enabled here. F is enabled only in the zero-torque branch, and any
         // torque then disables all seven.
         this.tireSpringA.enabled = true;
         this.tireSpringC.enabled = true;
         this.tireSpringD.enabled = true;
         this.tireSpringB.enabled = true;
         this.tireSpringE.enabled = true;
         this.tireSpringG.enabled = true;
         if (torque == 0.0F) {
            // At zero torque each spring gets stiffness fixed(1000) and damping of 0.4 times (rest
            // length minus current length), so the tires settle.
            this.tireSpringA.stiffness = MathUtil.fixed(1000);
            this.tireSpringA.damping = (this.tireSpringA.restLength() - this.tireSpringA.currentLength()) * 4.0F / 10.0F;
            this.tireSpringA.enabled = true;
            this.tireSpringC.stiffness = MathUtil.fixed(1000);
            this.tireSpringC.damping = (this.tireSpringC.restLength() - this.tireSpringC.currentLength()) * 4.0F / 10.0F;
            this.tireSpringC.enabled = true;
            this.tireSpringD.stiffness = MathUtil.fixed(1000);
            this.tireSpringD.damping = (this.tireSpringD.restLength() - this.tireSpringD.currentLength()) * 4.0F / 10.0F;
            this.tireSpringD.enabled = true;
            this.tireSpringB.stiffness = MathUtil.fixed(1000);
            this.tireSpringB.damping = (this.tireSpringB.restLength() - this.tireSpringB.currentLength()) * 4.0F / 10.0F;
            this.tireSpringB.enabled = true;
            this.tireSpringE.stiffness = MathUtil.fixed(1000);
            this.tireSpringE.damping = (this.tireSpringE.restLength() - this.tireSpringE.currentLength()) * 4.0F / 10.0F;
            this.tireSpringE.enabled = true;
            this.tireSpringF.stiffness = MathUtil.fixed(1000);
            this.tireSpringF.damping = (this.tireSpringF.restLength() - this.tireSpringF.currentLength()) * 4.0F / 10.0F;
            this.tireSpringF.enabled = true;
            this.tireSpringG.stiffness = MathUtil.fixed(1000);
            this.tireSpringG.damping = (this.tireSpringG.restLength() - this.tireSpringG.currentLength()) * 4.0F / 10.0F;
            this.tireSpringG.enabled = true;
         } else {
            this.tireSpringA.enabled = false;
            this.tireSpringC.enabled = false;
            this.tireSpringD.enabled = false;
            this.tireSpringB.enabled = false;
            this.tireSpringE.enabled = false;
            this.tireSpringF.enabled = false;
            this.tireSpringG.enabled = false;
         }

      }
   }

   /**
    * Looks only at the body's first contact edge. That edge must be a Hinge with a non-empty chunk
    * set, and the result is the partner on its other side. Every other case gives null.
    */
   private static Body findLinkedBody(Body body) {
      Body linked = null;
      if (body == null || body.contacts == null) {
         return null;
      } else if (!(body.contacts.contact instanceof Hinge)) {
         return null;
      } else {
         Hinge hinge = (Hinge)body.contacts.contact;
         if (hinge != null && hinge.chunks != null && hinge.chunks.count > 0) {
            if (hinge.bodyA.partner.equals(body)) {
               linked = hinge.bodyB.partner;
            } else if (hinge.bodyB.partner.equals(body)) {
               linked = hinge.bodyA.partner;
            }
         }

         return linked;
      }
   }

   /**
    * Clears group 147 and then sets one option per upgrade row: base plus level, valued 1 | 1 <<
    * (column 1 + 4). Example: row 0 holding {2, 1} sets option 150 to 33.
    */
   public static void applyUpgradeOptions() {
      GameWorld.clearOptions(147);
      int option = 148 + upgradeLevels[0][0];
      GameWorld.selectOption(option);
      GameWorld.setOption(option, 1 | 1 << upgradeLevels[0][1] + 4);
      option = 195 + upgradeLevels[1][0];
      GameWorld.selectOption(option);
      GameWorld.setOption(option, 1 | 1 << upgradeLevels[1][1] + 4);
      option = 209 + upgradeLevels[2][0];
      GameWorld.selectOption(option);
      GameWorld.setOption(option, 1 | 1 << upgradeLevels[2][1] + 4);
      option = 210 + upgradeLevels[3][0];
      GameWorld.selectOption(option);
      GameWorld.setOption(option, 1 | 1 << upgradeLevels[3][1] + 4);
      option = 201 + upgradeLevels[4][0];
      GameWorld.selectOption(option);
      GameWorld.setOption(option, 1 | 1 << upgradeLevels[4][1] + 4);
      option = 211 + upgradeLevels[6][0];
      GameWorld.selectOption(option);
      GameWorld.setOption(option, 1 | 1 << upgradeLevels[6][1] + 4);
      option = 215 + upgradeLevels[5][0];
      GameWorld.selectOption(option);
      GameWorld.setOption(option, 1 | 1 << upgradeLevels[5][1] + 4);
   }

   /**
    * Sets params[4] to a base number plus the level for each wheel part and the chassis. The right
    * rear shares row 4 with the right wheel but uses params[5] of 1.
    */
   private void setPartVisuals() {
      this.chassis.params[4] = (short)(90 + upgradeLevels[1][0]);
      this.chassis.params[5] = 0;
      this.chassis.facing = upgradeLevels[1][1];
      this.leftWheelPart.params[4] = (short)(104 + upgradeLevels[2][0]);
      this.leftWheelPart.params[5] = 0;
      this.leftWheelPart.facing = upgradeLevels[2][1];
      this.leftRearPart.params[4] = (short)(105 + upgradeLevels[3][0]);
      this.leftRearPart.params[5] = 0;
      this.leftRearPart.facing = upgradeLevels[3][1];
      this.rightWheelPart.params[4] = (short)(96 + upgradeLevels[4][0]);
      this.rightWheelPart.params[5] = 0;
      this.rightWheelPart.facing = upgradeLevels[4][1];
      this.rightRearPart.params[4] = (short)(96 + upgradeLevels[4][0]);
      this.rightRearPart.params[5] = 1;
      this.rightRearPart.facing = upgradeLevels[4][1];
   }

   /**
    * Starts both skid channels and the engine channel from animations[51]. Only the engine channel
    * passes true in the last argument, and its volume starts at 0.
    */
   public static void initSounds() {
      leftSkidSound.play(GameWorld.animations[51], 0, 50, false);
      rightSkidSound.play(GameWorld.animations[51], 0, 50, false);
      engineLoopSound.play(GameWorld.animations[51], 1, 50, true);
      engineLoopSound.setVolume(0, 0);
   }

   static {
      // This second static block also runs at class initialization, so contactBuffer exists before
      // any method uses it.
      contactBuffer = new ContactList();
   }
}

/**
 * Joint between two wheels, in fixed-point integers with 13 fraction bits, that pins an anchor on
 * each body together and can also drive their relative angular velocity with a torque-capped motor
 * and hold their relative angle between two bounds. initVelocity must run first each step: it
 * fills effectiveMass, motorMass and limitState, and it warm-starts the velocities from the
 * impulses kept in the fields. solveVelocity then applies iterative velocity impulses.
 * solvePosition corrects positions and angles directly and returns true once both errors are
 * within tolerance. The static scratch vectors and matrices are shared by every instance.
 */
public final class RopeConstraint extends BaseBody {

  /**
   * Anchor on body A; each solver subtracts the vector copyPositionTo gives from it and rotates
   * the result by the body's rotation to get the world-space arm.
   */
  public Vec2 localAnchorA = new Vec2();
  public Vec2 localAnchorB;

  /**
   * Accumulated anchor impulse, stored divided by dt: solveVelocity adds increments scaled by
   * invDt, and every place that applies it multiplies by dt again.
   */
  public Vec2 pivotImpulse;

  /**
   * Accumulated motor impulse in the same per-dt units, clamped to plus or minus maxTorque in
   * solveVelocity.
   */
  public int motorImpulse;
  /**
   * Accumulated limit impulse: kept at or above zero at the lower bound, at or below zero at the
   * upper bound, and unclamped when the bounds coincide.
   */
  public int limitImpulse;
  /**
   * Position-pass counterpart of limitImpulse with the same sign rules; initVelocity zeroes it
   * each step.
   */
  public int sliderImpulse;

  /**
   * Inverse of the 2x2 anchor mass matrix K, built in initVelocity and reused unchanged by every
   * solveVelocity iteration of that step.
   */
  public Mat2 effectiveMass;

  /**
   * Reciprocal of the summed inverse inertias, used as the angular effective mass by both the
   * motor and the limit.
   */
  public int motorMass;

  public boolean motorEnabled;
  public int maxTorque;

  public int motorSpeed;

  public boolean limitEnabled;

  public int referenceAngle;
  public int lowerAngle;
  public int upperAngle;
  // 1: between the bounds, 2: at the lower bound, 3: at the upper bound, 4: bounds (nearly) equal
  public int limitState;

  /**
   * Shared by all instances; each method writes the scratch objects it uses before reading them,
   * so no value carries between calls.
   */
  static Vec2 scratchPointA = new Vec2();
  static Vec2 scratchPointB = new Vec2();

  static Vec2 scratchRelA = new Vec2();
  static Vec2 scratchRelB = new Vec2();

  static Vec2 scratchRotA = new Vec2();
  static Vec2 scratchRotB = new Vec2();

  static Mat2 scratchMatA = new Mat2();
  static Mat2 scratchMatB = new Mat2();
  static Mat2 scratchMatC = new Mat2();

  static Vec2 scratchVecA = new Vec2();
  static Vec2 scratchVecB = new Vec2();
  static Vec2 scratchVecC = new Vec2();
  static Vec2 scratchVecD = new Vec2();
  static Vec2 scratchVecE = new Vec2();
  static Vec2 scratchVecF = new Vec2();
  static Vec2 scratchVecG = new Vec2();
  static Vec2 scratchVecH = new Vec2();
  static Vec2 scratchVecI = new Vec2();
  static Vec2 scratchVecJ = new Vec2();
  static Vec2 scratchVecK = new Vec2();
  static Vec2 scratchVecL = new Vec2();
  static Vec2 scratchVecM = new Vec2();
  static Vec2 scratchVecN = new Vec2();
  static Vec2 scratchVecO = new Vec2();
  static Vec2 scratchVecP = new Vec2();
  static Vec2 scratchVecQ = new Vec2();
  static Vec2 scratchVecR = new Vec2();
  static Vec2 scratchVecS = new Vec2();
  static Vec2 scratchVecT = new Vec2();
  static Vec2 scratchVecU = new Vec2();
  static Vec2 scratchVecV = new Vec2();

  static Mat2 scratchMatD = new Mat2();
  static Mat2 scratchMatE = new Mat2();
  static Mat2 scratchMatF = new Mat2();
  static Mat2 scratchMatG = new Mat2();

  /**
   * Takes the anchors, reference angle, bounds and motor settings from the chassis; all
   * accumulated impulses start at zero.
   */
  public RopeConstraint(final Chassis chassis) {
    super(chassis);

    chassis.anchorA.copyTo(localAnchorA);

    localAnchorB = new Vec2();
    chassis.anchorB.copyTo(localAnchorB);

    referenceAngle = chassis.referenceAngle;

    pivotImpulse = new Vec2(0, 0);
    motorImpulse = 0;
    limitImpulse = 0;
    sliderImpulse = 0;

    effectiveMass = new Mat2();

    lowerAngle = chassis.lowerAngle;
    upperAngle = chassis.upperAngle;

    maxTorque = chassis.maxTorque;
    motorSpeed = chassis.motorSpeed;

    limitEnabled = chassis.limitEnabled;
    motorEnabled = chassis.motorEnabled;
  }

  /**
   * Prepares one step: recomputes the anchor arms and effective masses from the current pose,
   * picks the limit state, and then either warm-starts both bodies with the stored impulses or
   * clears those impulses.
   */
  @Override
  public final void initVelocity(final StepContext step) {

    final Wheel wheelA = bodyA;
    final Wheel wheelB = bodyB;

    wheelA.copyPositionTo(scratchRotA);
    // Arm from the body's position vector to the anchor, rotated into world space; solveVelocity
    // and solvePosition rebuild the same arm in their own scratch vectors.
    localAnchorA.subtractInto(scratchPointA, scratchRotA);
    Mat2.multiplyInto(scratchRelA, wheelA.transform.rotation, scratchPointA);

    wheelB.copyPositionTo(scratchRotB);
    localAnchorB.subtractInto(scratchPointB, scratchRotB);
    Mat2.multiplyInto(scratchRelB, wheelB.transform.rotation, scratchPointB);

    final int invMassA = wheelA.invMass;
    final int invMassB = wheelB.invMass;
    final int invInertiaA = wheelA.invInertia;
    final int invInertiaB = wheelB.invInertia;

    final Mat2 R = scratchMatA;

    R.m11 = invMassA + invMassB;
    R.m21 = 0;
    R.m12 = 0;
    R.m22 = invMassA + invMassB;

    final Mat2 Ka = scratchMatB;

    // Each (a * (long) b + 4096 >> 13) is a rounded fixed-point product with 8192 as 1.0, since +
    // binds before >>; for example 8192 * 4096 gives 4096, one times a half. Widening to long
    // stops the intermediate product from overflowing.
    Ka.m11 = (int) (invInertiaA * (long) scratchRelA.y + 4096 >> 13);
    Ka.m11 = (int) (Ka.m11 * (long) scratchRelA.y + 4096 >> 13);

    Ka.m21 = (int) (-invInertiaA * (long) scratchRelA.x + 4096 >> 13);
    Ka.m21 = (int) (Ka.m21 * (long) scratchRelA.y + 4096 >> 13);

    Ka.m12 = (int) (-invInertiaA * (long) scratchRelA.x + 4096 >> 13);
    Ka.m12 = (int) (Ka.m12 * (long) scratchRelA.y + 4096 >> 13);

    Ka.m22 = (int) (invInertiaA * (long) scratchRelA.x + 4096 >> 13);
    Ka.m22 = (int) (Ka.m22 * (long) scratchRelA.x + 4096 >> 13);

    final Mat2 Kb = scratchMatC;

    Kb.m11 = (int) (invInertiaB * (long) scratchRelB.y + 4096 >> 13);
    Kb.m11 = (int) (Kb.m11 * (long) scratchRelB.y + 4096 >> 13);

    Kb.m21 = (int) (-invInertiaB * (long) scratchRelB.x + 4096 >> 13);
    Kb.m21 = (int) (Kb.m21 * (long) scratchRelB.y + 4096 >> 13);

    Kb.m12 = (int) (-invInertiaB * (long) scratchRelB.x + 4096 >> 13);
    Kb.m12 = (int) (Kb.m12 * (long) scratchRelB.y + 4096 >> 13);

    Kb.m22 = (int) (invInertiaB * (long) scratchRelB.x + 4096 >> 13);
    Kb.m22 = (int) (Kb.m22 * (long) scratchRelB.x + 4096 >> 13);

    R.add(Ka).add(Kb).invertInto(effectiveMass);

    // Rounded fixed-point 1 / (invInertiaA + invInertiaB): the numerator is 1.0 shifted by 13 bits
    // and by one extra bit, so that the +1 and the final >> 1 round half up. For example, a sum of
    // 16384 (2.0) gives 8192, then 8193 >> 1 = 4096, which is 0.5.
    motorMass = (int) (((long) 8192 << 13 << 1) / (invInertiaA + invInertiaB) + 1L) >> 1;

    // Without the motor, its stored impulse must not be warm-started.
    if (!motorEnabled) {
      motorImpulse = 0;
    }

    if (limitEnabled) {
      int C = wheelB.wheelState.angle - wheelA.wheelState.angle;

      C -= referenceAngle;

      // The threshold is 2 * angularTolerance (16384 is 2.0); bounds closer than that are treated
      // as one fixed angle. The lower and upper branches clear limitImpulse only on entering the
      // state, so an impulse built up while resting on a bound is kept for warm starting.
      if (Math.abs(upperAngle - lowerAngle) < (int) ((long) 16384 * Limits.angularTolerance + 4096 >> 13)) {
        limitState = 4;
      } else if (C <= lowerAngle) {
        if (limitState != 2) {
          limitImpulse = 0;
        }
        limitState = 2;
      } else if (C >= upperAngle) {
        if (limitState != 3) {
          limitImpulse = 0;
        }
        limitState = 3;
      } else {
        limitState = 1;
        limitImpulse = 0;
      }
    } else {
      // A disabled limit must add nothing to the warm start.
      limitImpulse = 0;
    }

    if (Config.warmStart) {
      // Apply the accumulated impulses, scaled by the time step.
      wheelA.linearVelocity.x -= (int) ((long) (int) (step.dt * (long) invMassA + 4096 >> 13) * pivotImpulse.x + 4096 >> 13);
      wheelA.linearVelocity.y -= (int) ((long) (int) (step.dt * (long) invMassA + 4096 >> 13) * pivotImpulse.y + 4096 >> 13);
      // Body A loses and body B gains the same motor and limit impulse, so the pair exchanges
      // angular momentum.
      wheelA.angularVelocity -= (int) ((long) (int) (step.dt * (long) invInertiaA + 4096 >> 13) * (Vec2.cross(scratchRelA, pivotImpulse) + motorImpulse + limitImpulse) + 4096 >> 13);

      wheelB.linearVelocity.x += (int) ((long) (int) (step.dt * (long) invMassB + 4096 >> 13) * pivotImpulse.x + 4096 >> 13);
      wheelB.linearVelocity.y += (int) ((long) (int) (step.dt * (long) invMassB + 4096 >> 13) * pivotImpulse.y + 4096 >> 13);
      wheelB.angularVelocity += (int) ((long) (int) (step.dt * (long) invInertiaB + 4096 >> 13) * (Vec2.cross(scratchRelB, pivotImpulse) + motorImpulse + limitImpulse) + 4096 >> 13);
    } else {
      pivotImpulse.setZero();
      motorImpulse = 0;
      limitImpulse = 0;
    }

    // sliderImpulse accumulates only within one position pass, so each step starts it from zero.
    sliderImpulse = 0;
  }

  /**
   * One velocity iteration: removes relative anchor velocity through effectiveMass, then applies
   * the motor, then the limit, and each part sees the angular velocities the part before it left.
   */
  @Override
  public final void solveVelocity(final StepContext step) {

    final Wheel wheelA = bodyA;
    final Wheel wheelB = bodyB;

    wheelA.copyPositionTo(scratchVecJ);
    localAnchorA.subtractInto(scratchVecA, scratchVecJ);
    Mat2.multiplyInto(scratchVecG, wheelA.transform.rotation, scratchVecA);

    wheelB.copyPositionTo(scratchVecK);
    localAnchorB.subtractInto(scratchVecB, scratchVecK);
    Mat2.multiplyInto(scratchVecH, wheelB.transform.rotation, scratchVecB);

    // Relative anchor velocity Cdot = vB + wB × rB - vA - wA × rA.
    Vec2.crossScalarVector(scratchVecE, wheelB.angularVelocity, scratchVecH);
    Vec2.crossScalarVector(scratchVecF, wheelA.angularVelocity, scratchVecG);

    wheelB.linearVelocity.addInto(scratchVecC, scratchVecE.subtract(wheelA.linearVelocity).subtract(scratchVecF));

    Mat2.multiplyInto(scratchVecI, effectiveMass, scratchVecC);
    // The increment is -K⁻¹·Cdot, kept divided by dt (times invDt) to match pivotImpulse; the
    // scaling by dt below turns it back into the impulse actually applied.
    scratchVecI.scale(-step.invDt);

    pivotImpulse.add(scratchVecI);

    scratchVecI.scaleInto(scratchVecD, step.dt);
    wheelA.linearVelocity.x -= (int) (wheelA.invMass * (long) scratchVecD.x + 4096 >> 13);
    wheelA.linearVelocity.y -= (int) (wheelA.invMass * (long) scratchVecD.y + 4096 >> 13);

    wheelA.angularVelocity -= (int) (wheelA.invInertia * (long) Vec2.cross(scratchVecG, scratchVecD) + 4096 >> 13);

    wheelB.linearVelocity.x += (int) (wheelB.invMass * (long) scratchVecD.x + 4096 >> 13);
    wheelB.linearVelocity.y += (int) (wheelB.invMass * (long) scratchVecD.y + 4096 >> 13);

    wheelB.angularVelocity += (int) (wheelB.invInertia * (long) Vec2.cross(scratchVecH, scratchVecD) + 4096 >> 13);

    // The motor is skipped when the bounds coincide, because there the limit alone fixes the
    // angle.
    if (motorEnabled && limitState != 4) {
      final int C = wheelB.angularVelocity - wheelA.angularVelocity - motorSpeed;
      final int impulse = (int) ((long) (int) (-step.invDt * (long) motorMass + 4096 >> 13) * C + 4096 >> 13);

      final int oldMotorImpulse = motorImpulse;

      // Only the change in the clamped total is applied: if motorImpulse already equals maxTorque
      // and impulse is positive, change is 0 and the velocities stay as they are.
      motorImpulse = MathUtil.max(-maxTorque, Math.min(motorImpulse + impulse, maxTorque));

      final int change = motorImpulse - oldMotorImpulse;
      wheelA.angularVelocity -= (int) ((long) (int) (step.dt * (long) change + 4096 >> 13) * wheelA.invInertia + 4096 >> 13);
      wheelB.angularVelocity += (int) ((long) (int) (step.dt * (long) change + 4096 >> 13) * wheelB.invInertia + 4096 >> 13);
    }

    if (limitEnabled && limitState != 1) {
      int C = wheelB.angularVelocity - wheelA.angularVelocity;

      int impulse = (int) (-step.invDt * (long) motorMass + 4096 >> 13);
      impulse = (int) (impulse * (long) C + 4096 >> 13);

      // With coinciding bounds the limit acts as an equality and accumulates freely. At a bound
      // the total may only push away from it: at the lower bound, limitImpulse 100 plus impulse
      // -300 clamps to 0, so only -100 is applied.
      if (limitState == 4) {
        limitImpulse += impulse;
      } else if (limitState == 2) {
        final int oldImpulse = limitImpulse;
        limitImpulse = MathUtil.max(limitImpulse + impulse, 0);
        impulse = limitImpulse - oldImpulse;
      } else if (limitState == 3) {
        final int oldImpulse = limitImpulse;
        limitImpulse = Math.min(limitImpulse + impulse, 0);
        impulse = limitImpulse - oldImpulse;

      }

      wheelA.angularVelocity -= (int) ((long) (int) (step.dt * (long) impulse + 4096 >> 13) * wheelA.invInertia + 4096 >> 13);
      wheelB.angularVelocity += (int) ((long) (int) (step.dt * (long) impulse + 4096 >> 13) * wheelB.invInertia + 4096 >> 13);
    }
  }

  /**
   * Corrects the pose directly, without velocities. It first closes the gap between the world
   * anchors by solving K·V = -gap with the current arms, then pushes the relative angle back
   * toward an active bound. The limit state it uses is the one initVelocity chose; the result is
   * true when both errors are within their tolerances.
   */
  @Override
  public final boolean solvePosition() {

    final Wheel wheelA = bodyA;
    final Wheel wheelB = bodyB;

    wheelA.copyPositionTo(scratchVecT);
    localAnchorA.subtractInto(scratchVecL, scratchVecT);
    Mat2.multiplyInto(scratchVecR, wheelA.transform.rotation, scratchVecL);

    wheelB.copyPositionTo(scratchVecU);
    localAnchorB.subtractInto(scratchVecM, scratchVecU);
    Mat2.multiplyInto(scratchVecS, wheelB.transform.rotation, scratchVecM);

    wheelA.wheelState.position.addInto(scratchVecO, scratchVecR);
    wheelB.wheelState.position.addInto(scratchVecP, scratchVecS);

    // Gap from anchor A to anchor B in world space; its length is the linear error tested on
    // return.
    scratchVecP.subtractInto(scratchVecN, scratchVecO);

    final int linearError = scratchVecN.length();

    final int invMassA = wheelA.invMass;
    final int invMassB = wheelB.invMass;
    final int invInertiaA = wheelA.invInertia;
    final int invInertiaB = wheelB.invInertia;

    final Mat2 R = scratchMatE;

    R.m11 = invMassA + invMassB;
    R.m21 = 0;
    R.m12 = 0;
    R.m22 = invMassA + invMassB;

    final Mat2 Ka = scratchMatF;

    Ka.m11 = (int) (invInertiaA * (long) scratchVecR.y + 4096 >> 13);
    Ka.m11 = (int) (Ka.m11 * (long) scratchVecR.y + 4096 >> 13);

    Ka.m21 = (int) (-invInertiaA * (long) scratchVecR.x + 4096 >> 13);
    Ka.m21 = (int) (Ka.m21 * (long) scratchVecR.y + 4096 >> 13);

    Ka.m12 = (int) (-invInertiaA * (long) scratchVecR.x + 4096 >> 13);
    Ka.m12 = (int) (Ka.m12 * (long) scratchVecR.y + 4096 >> 13);

    Ka.m22 = (int) (invInertiaA * (long) scratchVecR.x + 4096 >> 13);
    Ka.m22 = (int) (Ka.m22 * (long) scratchVecR.x + 4096 >> 13);

    final Mat2 Kb = scratchMatG;

    Kb.m11 = (int) (invInertiaB * (long) scratchVecS.y + 4096 >> 13);
    Kb.m11 = (int) (Kb.m11 * (long) scratchVecS.y + 4096 >> 13);

    Kb.m21 = (int) (-invInertiaB * (long) scratchVecS.x + 4096 >> 13);
    Kb.m21 = (int) (Kb.m21 * (long) scratchVecS.y + 4096 >> 13);

    Kb.m12 = (int) (-invInertiaB * (long) scratchVecS.x + 4096 >> 13);
    Kb.m12 = (int) (Kb.m12 * (long) scratchVecS.y + 4096 >> 13);

    Kb.m22 = (int) (invInertiaB * (long) scratchVecS.x + 4096 >> 13);
    Kb.m22 = (int) (Kb.m22 * (long) scratchVecS.x + 4096 >> 13);

    // K is rebuilt from the current arms rather than reusing effectiveMass, and solved directly
    // rather than inverted.
    R.add(Ka).add(Kb);

    scratchVecN.negateInto(scratchVecQ);
    R.solve(scratchVecV, scratchVecQ);

    wheelA.wheelState.position.x -= (int) (wheelA.invMass * (long) scratchVecV.x + 4096 >> 13);
    wheelA.wheelState.position.y -= (int) (wheelA.invMass * (long) scratchVecV.y + 4096 >> 13);

    wheelA.wheelState.angle -= (int) (wheelA.invInertia * (long) Vec2.cross(scratchVecR, scratchVecV) + 4096 >> 13);

    wheelB.wheelState.position.x += (int) (wheelB.invMass * (long) scratchVecV.x + 4096 >> 13);
    wheelB.wheelState.position.y += (int) (wheelB.invMass * (long) scratchVecV.y + 4096 >> 13);

    wheelB.wheelState.angle += (int) (wheelB.invInertia * (long) Vec2.cross(scratchVecS, scratchVecV) + 4096 >> 13);

    // Called after each change to position or angle, here and again after the limit correction
    // below.
    wheelA.updateTransform();
    wheelB.updateTransform();

    // Stays 0 when the limit is off or the angle lies between the bounds, so then only the linear
    // error decides the result.
    int angularError = 0;

    if (limitEnabled && limitState != 1) {
      final int C = wheelB.wheelState.angle - wheelA.wheelState.angle - referenceAngle;

      int impulse = 0;

      if (limitState == 4) {
        // Equal bounds: the whole angle error, clamped to plus or minus maxCorrection, is removed
        // in one pass.
        final int clampedC = MathUtil.max(-Limits.maxCorrection, Math.min(C, Limits.maxCorrection));
        impulse = (int) (-motorMass * (long) clampedC + 4096 >> 13);

        angularError = Math.abs(clampedC);
      } else if (limitState == 2) {
        final int tempC = C - lowerAngle;

        angularError = MathUtil.max(0, -tempC);

        // Allows angularTolerance of slop and clamps at -maxCorrection. With lower 0, C -100 and
        // tolerance 20, tempC is -100, the error is 100 and the correction is -80, which gives a
        // positive impulse that raises B's angle and lowers A's.
        impulse = MathUtil.max(-Limits.maxCorrection, Math.min(tempC + Limits.angularTolerance, 0));
        impulse = (int) (-motorMass * (long) impulse + 4096 >> 13);

        final int oldImpulse = sliderImpulse;

        sliderImpulse = MathUtil.max(sliderImpulse + impulse, 0);

        impulse = sliderImpulse - oldImpulse;
      } else if (limitState == 3) {
        final int tempC = C - upperAngle;

        angularError = MathUtil.max(0, tempC);

        // Mirror of the lower case: only an overshoot past upperAngle plus angularTolerance is
        // corrected, which gives a negative impulse, and sliderImpulse stays at or below zero.
        impulse = MathUtil.max(0, Math.min(tempC - Limits.angularTolerance, Limits.maxCorrection));
        impulse = (int) (-motorMass * (long) impulse + 4096 >> 13);

        final int oldImpulse = sliderImpulse;

        sliderImpulse = Math.min(sliderImpulse + impulse, 0);

        impulse = sliderImpulse - oldImpulse;
      }

      wheelA.wheelState.angle -= (int) (wheelA.invInertia * (long) impulse + 4096 >> 13);
      wheelB.wheelState.angle += (int) (wheelB.invInertia * (long) impulse + 4096 >> 13);

      wheelA.updateTransform();
      wheelB.updateTransform();
    }

    return (linearError <= Limits.linearTolerance) && (angularError <= Limits.angularTolerance);
  }

  @Override
  public final int getAngle() {
    // Relative angle of B to A, measured from referenceAngle; this is the same C that initVelocity
    // compares with the bounds.
    return bodyB.wheelState.angle - bodyA.wheelState.angle - referenceAngle;
  }

  @Override
  public final int getJointSpeed() {
    // Relative angular velocity, without motorSpeed subtracted.
    return bodyB.angularVelocity - bodyA.angularVelocity;
  }
}

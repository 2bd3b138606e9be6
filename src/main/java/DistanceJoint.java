/**
 * Couples two existing joints, each a RopeConstraint or HingeJoint whose bodyA is static, so that
 * lengthA plus ratio times lengthB stays at the value measured at construction. The constructor
 * records each joint's static and moving bodies and that rest sum. initVelocity builds a one-row
 * Jacobian over both moving bodies, its rounded inverse effective mass and an optional warm-start
 * impulse. solveVelocity then applies Jacobian-weighted impulses to velocities, and solvePosition
 * pushes centers and angles against the remaining length error. All arithmetic is 13-bit fixed
 * point (8192 is 1.0) with rounded multiplies of the form (a times b plus 4096) shifted right 13.
 */
public final class DistanceJoint extends BaseBody {
   /**
    * Static bodies of the two joints; their rotations carry each rod's local axis into world
    * space.
    */
   public Wheel groundA;
   public Wheel groundB;
   /**
    * Exactly one of linkA and rodA is set, chosen by jointA's type; linkB and rodB follow jointB
    * the same way.
    */
   public RopeConstraint linkA;
   public HingeJoint rodA;
   public RopeConstraint linkB;
   public HingeJoint rodB;
   public Vec2 anchorA;
   public Vec2 anchorB;
   /**
    * Single-row Jacobian rebuilt by every initVelocity call and read by both solvers.
    */
   public Jacobian impulse;
   /**
    * Target of lengthA plus ratio times lengthB, fixed once in the constructor.
    */
   public int restLength;
   public int ratio;
   /**
    * Rounded reciprocal of the effective-mass denominator from initVelocity.
    */
   int massFactor;
   /**
    * Sum of velocity impulses; reapplied as a warm start next step, or zeroed when warm starting
    * is off.
    */
   int accumulated;
   /**
    * Scratch vectors shared by every instance; initVelocity overwrites them on each call.
    */
   static Vec2 tmpA;
   static Vec2 tmpB;
   static Vec2 tmpC;
   static Vec2 tmpD;
   static Vec2 tmpE;
   static Vec2 tmpF;
   static Vec2 tmpG;
   static Vec2 tmpH;
   
   static {
      DistanceJoint.tmpA = new Vec2();
      DistanceJoint.tmpB = new Vec2();
      DistanceJoint.tmpC = new Vec2();
      DistanceJoint.tmpD = new Vec2();
      DistanceJoint.tmpE = new Vec2();
      DistanceJoint.tmpF = new Vec2();
      DistanceJoint.tmpG = new Vec2();
      DistanceJoint.tmpH = new Vec2();
      new Vec2();
      new Vec2();
      new Vec2();
   }
   
   public DistanceJoint(final FixtureDef def) {
      super(def);
      this.impulse = new Jacobian();
      // Each joint must be type 2 or 3 and hang from a static bodyA, since both are cast and
      // measured below.
      MathUtil.assertTrue(def.jointA.type == 2 || def.jointA.type == 3);
      MathUtil.assertTrue(def.jointB.type == 2 || def.jointB.type == 3);
      MathUtil.assertTrue(def.jointA.bodyA.isStatic());
      MathUtil.assertTrue(def.jointB.bodyA.isStatic());
      this.linkA = null;
      this.rodA = null;
      this.linkB = null;
      this.rodB = null;
      // groundA and groundB are the static bodies of the two joints; super.bodyA and bodyB are the
      // moving bodies that receive corrections.
      this.groundA = def.jointA.bodyA;
      super.bodyA = def.jointA.bodyB;
      int lengthA;
      // Type 2 lengths come from getAngle and type 3 lengths from getTranslation; solvePosition
      // repeats this split.
      if(def.jointA.type == 2) {
         this.linkA = (RopeConstraint)def.jointA;
         this.anchorA = this.linkA.localAnchorB;
         lengthA = this.linkA.getAngle();
      } else {
         this.rodA = (HingeJoint)def.jointA;
         this.anchorA = this.rodA.localAnchorB;
         lengthA = this.rodA.getTranslation();
      }
      this.groundB = def.jointB.bodyA;
      super.bodyB = def.jointB.bodyB;
      int lengthB;
      if(def.jointB.type == 2) {
         this.linkB = (RopeConstraint)def.jointB;
         this.anchorB = this.linkB.localAnchorB;
         lengthB = this.linkB.getAngle();
      } else {
         this.rodB = (HingeJoint)def.jointB;
         this.anchorB = this.rodB.localAnchorB;
         lengthB = this.rodB.getTranslation();
      }
      this.ratio = def.ratio;
      // Fixed-point multiply: form the product in long, add 4096 to round, shift by 13. Ratio
      // 16384 (2.0) times lengthB 8192 (1.0) gives 16384.
      this.restLength = lengthA + (int)(this.ratio * (long)lengthB + 4096L >> 13);
      this.accumulated = 0;
   }
   
   public final void initVelocity(final StepContext step) {
      final Wheel groundA = this.groundA;
      final Wheel groundB = this.groundB;
      final Wheel bodyA = super.bodyA;
      final Wheel bodyB = super.bodyB;
      // denom sums the effective mass term by term, with jointB's terms weighted by ratio squared.
      int denom = 0;
      this.impulse.setZero();
      if(this.linkA != null) {
         // A link contributes only angular velocity, with weight -1.0, so it adds invInertia
         // alone.
         this.impulse.angularA = -8192;
         denom += bodyA.invInertia;
      } else {
         // The rod's axis is rotated into world space by the ground body and the anchor's arm from
         // bodyA's center by bodyA; their cross product is the angular term.
         Mat2.multiply(DistanceJoint.tmpC, groundA.transform.rotation, this.rodA.localAxis);
         bodyA.getLocalCenter(DistanceJoint.tmpG);
         this.anchorA.subtractInto(DistanceJoint.tmpA, DistanceJoint.tmpG);
         Mat2.multiply(DistanceJoint.tmpD, bodyA.transform.rotation, DistanceJoint.tmpA);
         final int crossA = Vec2.cross(DistanceJoint.tmpD, DistanceJoint.tmpC);
         // linearA is allocated only when absent, then overwritten in place with the negated world
         // axis.
         if(this.impulse.linearA == null) {
            this.impulse.linearA = new Vec2();
         }
         DistanceJoint.tmpC.negateInto(this.impulse.linearA);
         this.impulse.angularA = -crossA;
         // A rod adds invMass plus invInertia times cross squared; with cross, invMass and
         // invInertia all 8192 that is 16384.
         denom += bodyA.invMass + (int)(bodyA.invInertia * (long)(int)(crossA * (long)crossA + 4096L >> 13) + 4096L >> 13);
      }
      if(this.linkB != null) {
         this.impulse.angularB = -this.ratio;
         // Link B adds ratio squared times invInertia: ratio 16384 (2.0) and invInertia 8192 add
         // 32768 (4.0).
         denom += (int)(this.ratio * (long)(int)(this.ratio * (long)bodyB.invInertia + 4096L >> 13) + 4096L >> 13);
      } else {
         Mat2.multiply(DistanceJoint.tmpE, groundB.transform.rotation, this.rodB.localAxis);
         bodyB.getLocalCenter(DistanceJoint.tmpH);
         this.anchorB.subtractInto(DistanceJoint.tmpB, DistanceJoint.tmpH);
         Mat2.multiply(DistanceJoint.tmpF, bodyB.transform.rotation, DistanceJoint.tmpB);
         final int crossB = Vec2.cross(DistanceJoint.tmpF, DistanceJoint.tmpE);
         this.impulse.linearB = DistanceJoint.tmpE.scale(-this.ratio);
         this.impulse.angularB = (int)(-this.ratio * (long)crossB + 4096L >> 13);
         denom += (int)(this.ratio * (long)(int)(this.ratio * (long)(bodyB.invMass + (int)(bodyB.invInertia * (long)(int)(crossB * (long)crossB + 4096L >> 13) + 4096L >> 13)) + 4096L >> 13) + 4096L >> 13);
      }
      // The reciprocal below needs a positive denominator; denom 16384 (2.0) gives massFactor 4096
      // (0.5).
      MathUtil.assertTrue(denom > 0);
      // rounded reciprocal of denom in 13-bit fixed point
      this.massFactor = (int)(8192L * 8192L * 2L / denom + 1L) >> 1;
      if(Config.warmStarting) {
         // Last step's total impulse, rescaled by dtRatio, is applied before any velocity
         // iteration runs.
         final int scaled = (int)(step.dtRatio * (long)this.accumulated + 4096L >> 13);
         bodyA.linearVelocity.x += (int)(bodyA.invMass * (long)(int)(this.impulse.linearA.x * (long)scaled + 4096L >> 13) + 4096L >> 13);
         bodyA.linearVelocity.y += (int)(bodyA.invMass * (long)(int)(this.impulse.linearA.y * (long)scaled + 4096L >> 13) + 4096L >> 13);
         bodyA.angularVelocity += (int)(bodyA.invInertia * (long)(int)(this.impulse.angularA * (long)scaled + 4096L >> 13) + 4096L >> 13);
         bodyB.linearVelocity.x += (int)(bodyB.invMass * (long)(int)(this.impulse.linearB.x * (long)scaled + 4096L >> 13) + 4096L >> 13);
         bodyB.linearVelocity.y += (int)(bodyB.invMass * (long)(int)(this.impulse.linearB.y * (long)scaled + 4096L >> 13) + 4096L >> 13);
         bodyB.angularVelocity += (int)(bodyB.invInertia * (long)(int)(this.impulse.angularB * (long)scaled + 4096L >> 13) + 4096L >> 13);
      } else {
         this.accumulated = 0;
      }
   }
   
   public final void solveVelocity(final StepContext step) {
      final Wheel bodyA = super.bodyA;
      final Wheel bodyB = super.bodyB;
      // diff is the Jacobian dotted with the current velocities, the rate at which the weighted
      // length sum changes.
      final int diff = this.impulse.dot(bodyA.linearVelocity, bodyA.angularVelocity, bodyB.linearVelocity, bodyB.angularVelocity);
      final int factor = -step.impulseFactor;
      // The impulse that cancels that rate: minus impulseFactor times massFactor times diff.
      final int delta = (int)(factor * (long)(int)(this.massFactor * (long)diff + 4096L >> 13) + 4096L >> 13);
      // Stored before dtRatio scaling, the form initVelocity rescales when warm starting.
      this.accumulated += delta;
      final int scaled = (int)(step.dtRatio * (long)delta + 4096L >> 13);
      bodyA.linearVelocity.x += (int)(bodyA.invMass * (long)(int)(this.impulse.linearA.x * (long)scaled + 4096L >> 13) + 4096L >> 13);
      bodyA.linearVelocity.y += (int)(bodyA.invMass * (long)(int)(this.impulse.linearA.y * (long)scaled + 4096L >> 13) + 4096L >> 13);
      bodyA.angularVelocity += (int)(bodyA.invInertia * (long)(int)(this.impulse.angularA * (long)scaled + 4096L >> 13) + 4096L >> 13);
      bodyB.linearVelocity.x += (int)(bodyB.invMass * (long)(int)(this.impulse.linearB.x * (long)scaled + 4096L >> 13) + 4096L >> 13);
      bodyB.linearVelocity.y += (int)(bodyB.invMass * (long)(int)(this.impulse.linearB.y * (long)scaled + 4096L >> 13) + 4096L >> 13);
      bodyB.angularVelocity += (int)(bodyB.invInertia * (long)(int)(this.impulse.angularB * (long)scaled + 4096L >> 13) + 4096L >> 13);
   }
   
   /**
    * Position pass: measures both lengths again and moves centers and angles by -massFactor times
    * the error along the Jacobian. That Jacobian comes from initVelocity, so initVelocity must run first.
    */
   public final boolean solvePosition() {
      final Wheel bodyA = super.bodyA;
      final Wheel bodyB = super.bodyB;
      // Both lengths are read from the current body states, not from the values measured at
      // construction.
      int lenA = 0;
      if(this.linkA != null) {
         lenA = this.linkA.getAngle();
      } else {
         lenA = this.rodA.getTranslation();
      }
      int lenB = 0;
      if(this.linkB != null) {
         lenB = this.linkB.getAngle();
      } else {
         lenB = this.rodB.getTranslation();
      }
      // Remaining error; restLength 16384 with lenA 8192, ratio 8192 and lenB 4096 gives 4096.
      final int angular = this.restLength - (lenA + (int)(this.ratio * (long)lenB + 4096L >> 13));
      final int mass = -this.massFactor;
      // With massFactor 8192 that error yields s = -4096, spread over both bodies by their
      // Jacobian entries.
      final int s = (int)(mass * (long)angular + 4096L >> 13);
      bodyA.state.center.x += (int)(bodyA.invMass * (long)(int)(this.impulse.linearA.x * (long)s + 4096L >> 13) + 4096L >> 13);
      bodyA.state.center.y += (int)(bodyA.invMass * (long)(int)(this.impulse.linearA.y * (long)s + 4096L >> 13) + 4096L >> 13);
      bodyA.state.angle += (int)(bodyA.invInertia * (long)(int)(this.impulse.angularA * (long)s + 4096L >> 13) + 4096L >> 13);
      bodyB.state.center.x += (int)(bodyB.invMass * (long)(int)(this.impulse.linearB.x * (long)s + 4096L >> 13) + 4096L >> 13);
      bodyB.state.center.y += (int)(bodyB.invMass * (long)(int)(this.impulse.linearB.y * (long)s + 4096L >> 13) + 4096L >> 13);
      bodyB.state.angle += (int)(bodyB.invInertia * (long)(int)(this.impulse.angularB * (long)s + 4096L >> 13) + 4096L >> 13);
      bodyA.synchronize();
      bodyB.synchronize();
      return 0 < Limits.linearSlop;
   }
}

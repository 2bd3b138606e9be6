/**
 * Joint definition of type 3. attach stores the anchor point, seen from each body, and the axis in
 * body-local space, and records the bodies' angle difference at that moment as referenceAngle.
 */
public final class Hinge extends JointDef {
   public Vec2 localAnchorA;
   public Vec2 localAnchorB;
   public Vec2 localAxis;
   public int referenceAngle;
   public boolean locked;
   public int stiffness;
   public int damping;
   public boolean enabled;
   public int minLimit;
   public int maxLimit;
   
   public Hinge() {
      super();
      super.type = 3;
      this.localAnchorA = new Vec2();
      this.localAnchorB = new Vec2();
      this.localAxis = new Vec2();
      this.referenceAngle = 0;
      this.locked = false;
      this.stiffness = 0;
      this.damping = 0;
      this.enabled = false;
      this.minLimit = 0;
      this.maxLimit = 0;
   }
   
   public final void attach(Wheel bodyA, Wheel bodyB, Vec2 anchorPoint, Vec2 axis) {
      super.bodyA = bodyA;
      super.bodyB = bodyB;
      this.localAnchorA = super.bodyA.getLocalPoint(anchorPoint);
      this.localAnchorB = super.bodyB.getLocalPoint(anchorPoint);
      this.localAxis = super.bodyA.getLocalVector(axis);
      this.referenceAngle = super.bodyB.getAngle() - super.bodyA.getAngle();
   }
}

/**
 * Joint definition of type 3. attach stores the points and the anchor vector in body-local space,
 * and records the bodies' angle difference at that moment as restLength.
 */
public final class Hinge extends JointDef {
   public Vec2 startPoint;
   public Vec2 endPoint;
   public Vec2 anchor;
   public int restLength;
   public boolean locked;
   public int stiffness;
   public int damping;
   public boolean enabled;
   public int minLimit;
   public int maxLimit;
   
   public Hinge() {
      super();
      super.type = 3;
      this.startPoint = new Vec2();
      this.endPoint = new Vec2();
      this.anchor = new Vec2();
      this.restLength = 0;
      this.locked = false;
      this.stiffness = 0;
      this.damping = 0;
      this.enabled = false;
      this.minLimit = 0;
      this.maxLimit = 0;
   }
   
   public final void attach(Wheel body0, Wheel body1, Vec2 p0, Vec2 p1) {
      super.bodyA = body0;
      super.bodyB = body1;
      this.startPoint = super.bodyA.getLocalPoint(p0);
      this.endPoint = super.bodyB.getLocalPoint(p0);
      this.anchor = super.bodyA.getLocalVector(p1);
      this.restLength = super.bodyB.getAngle() - super.bodyA.getAngle();
   }
}

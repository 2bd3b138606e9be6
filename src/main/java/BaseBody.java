/**
 * Base of the solver joints, each built from a JointDef. prev and next chain joints into a list;
 * each joint gets its own two JointEdge objects.
 */
public abstract class BaseBody {
   public int type;
   public BaseBody prev;
   public BaseBody next;
   public JointEdge edgeA;
   public JointEdge edgeB;
   public Wheel bodyA;
   public Wheel bodyB;
   public boolean solved;
   public boolean flipped;
   
   public BaseBody(JointDef joint) {
      super();
      this.type = joint.type;
      this.prev = null;
      this.next = null;
      this.edgeA = new JointEdge();
      this.edgeB = new JointEdge();
      this.bodyA = joint.bodyA;
      this.bodyB = joint.bodyB;
      this.flipped = joint.flipped;
      this.solved = false;
   }
   
   /**
    * Maps a definition's type code to its joint class; the definition must be the matching
    * subclass or the cast fails. Unknown codes trip the assertion, and if that returns, null is
    * returned.
    */
   public static BaseBody create(final JointDef joint) {
      BaseBody created = null;
      if(joint.type == 4) {
         created = new Type4Joint((Type4JointDef)joint);
      } else if(joint.type == 6) {
         created = new SpringJoint((SpringJointDef)joint);
      } else if(joint.type == 3) {
         created = new HingeJoint((Hinge)joint);
      } else if(joint.type == 2) {
         created = new RopeConstraint((Chassis)joint);
      } else if(joint.type == 5) {
         created = new Type5Joint((Type5JointDef)joint);
      } else if(joint.type == 7) {
         created = new DistanceJoint((FixtureDef)joint);
      } else {
         MathUtil.assertTrue(false);
      }
      
      return created;
   }
   
   /**
    * Initialize the constraint body given a timestep.
    * @param step the current solver step
    */
   public abstract void initVelocity(StepContext step);
   
   /**
    * Applies one velocity correction for the constraint body.
    * @param step the current solver step
    */
   public abstract void solveVelocity(StepContext step);
   
   /**
    * Corrects the positions and reports whether the remaining error is within tolerance.
    */
   public abstract boolean solvePosition();
}

/**
 * Contact constraint between two shapes of type 4 that keeps a list of contact entries across
 * solver steps. solve snapshots the current entries and hands the list to SolverStep.solveStep. It
 * then pairs each resulting entry with an unclaimed old entry whose key compares equal, so the old
 * entry's tick and version carry over, and marks unpaired entries by setting bit 2 in their key.
 * createPair makes a fresh solver for a shape pair, and createState wraps the entry list in a
 * SolverState.
 */
public final class ContactSolver extends Constraint implements Solvable {
   BodyList bodies;
   static Vec2 tmpVec = new Vec2();

   /**
    * Both shapes must be of type 4; MathUtil.check runs on each.
    */
   private ContactSolver(Shape a, Shape b) {
      super(a, b);
      MathUtil.check(((Shape)super.shapeA).type == 4);
      MathUtil.check(((Shape)super.shapeB).type == 4);
      this.bodies = new BodyList();
      super.stateFlag = 0;
   }

   public ContactSolver() {
      this.bodies = new BodyList();
      super.stateFlag = 0;
   }

   public final ObjectList createState() {
      ObjectList state = new SolverState();
      if(this.bodies != null) {
         state.add(this.bodies);
      }

      return state;
   }

   public final Constraint createPair(Shape a, Shape b) {
      return new ContactSolver(a, b);
   }

   public final void solve(Renderer renderer) {
      Wheel wheelA = super.shapeA.wheel;
      Wheel wheelB = super.shapeB.wheel;
      // The snapshot keeps each entry's tick, version and alpha0, so matching can still read the
      // old values after solveStep has worked on the live list.
      BodyList oldBodies = new BodyList(this.bodies);

      for(int i = 0; i < this.bodies.count; ++i) {
         oldBodies.items[i] = new Sweep(this.bodies.items[i]);
         oldBodies.items[i].tick = this.bodies.items[i].tick;
         oldBodies.items[i].version = this.bodies.items[i].version;
         oldBodies.items[i].alpha0 = this.bodies.items[i].alpha0;
         oldBodies.items[i].localCenter.localCenter.copyTo(this.bodies.items[i].localCenter.localCenter);
      }

      oldBodies.count = this.bodies.count;
      SolverStep.solveStep(this.bodies, (RigidBody)super.shapeA, wheelA.localCenter, (RigidBody)super.shapeB, wheelB.localCenter);
      // Flags for the first two snapshot entries; once an old entry is claimed, no later new entry
      // can take it.
      boolean[] matched = new boolean[]{false, false};
      ProxyRef proxy;
      if(this.bodies.count > 0) {
         // carry state over from the previous contacts that still match
         for(int i = 0; i < this.bodies.count; ++i) {
            Sweep body = this.bodies.items[i];
            // A new entry starts with tick and version 0 and keeps them unless an old entry
            // matches.
            body.tick = 0;
            body.version = 0;
            boolean found = false;
            proxy = new ProxyRef(body.localCenter);

            for(int j = 0; j < oldBodies.count; ++j) {
               if(!matched[j]) {
                  Sweep oldBody = oldBodies.items[j];
                  ProxyRef oldProxy = new ProxyRef(oldBody.localCenter);
                  // Bit 2 is cleared on the old key before the comparison, and it is set below on
                  // new entries that found no partner.
                  oldProxy.localCenter.instanceCount &= ~2;
                  if(oldProxy.localCenter.localCenter(proxy.localCenter)) {
                     matched[j] = true;
                     body.tick = oldBody.tick;
                     body.version = oldBody.version;
                     found = true;
                     break;
                  }
               }
            }

            if(!found) {
               body.localCenter.localCenter.instanceCount |= 2;
            }
         }

         // stateFlag is 1 while any entries remain after the step and 0 when the list is empty.
         super.stateFlag = 1;
      } else {
         super.stateFlag = 0;
      }

      if(renderer != null) {
         // Only old entries that no new entry claimed are visited. Each one has its start point
         // read into tmpVec and transformed with wheelA's localCenter.
         if(oldBodies.count > 0) {
            ContactInfo st = new ContactInfo();
            st.shapeA = super.shapeA;
            st.shapeB = super.shapeB;
            oldBodies.localCenter.copyTo(st.localPos);

            for(int i = 0; i < oldBodies.count; ++i) {
               if(!matched[i]) {
                  Sweep body = oldBodies.items[i];
                  body.getStart(tmpVec);
                  Xf.transform(st.xf, wheelA.localCenter, tmpVec);
                  proxy = new ProxyRef(body.localCenter);
               }
            }
         }

      }
   }
}

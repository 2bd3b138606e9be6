/**
 * Holds two Fixture corners, a normal, a body list and two wheels; a new instance starts with zero
 * contacts.
 */
public final class Collision {
   public Fixture[] corners = new Fixture[2];
   public Vec2 normal;
   public BodyList bodyList;
   public Wheel wheelA;
   public Wheel wheelB;
   public int state;
   public int pairIndex;
   public int contactCount;

   public Collision() {
      for(int i = 0; i < 2; ++i) {
         this.corners[i] = new Fixture();
      }

      this.contactCount = 0;
      this.normal = new Vec2();
      this.bodyList = new BodyList();
   }
}

/**
 * Integer axis-aligned box stored as min and max corners. setMin and setMax write the corners,
 * copyMinTo and copyMaxTo read them into a Vec2, and the copy constructor takes all four values
 * from another box. isNonNegative works through the static scratch vectors, which every instance
 * shares.
 */
public final class Bounds {
   public int minX;
   public int minY;
   public int maxX;
   public int maxY;
   static Vec2 tmpA = new Vec2();
   static Vec2 tmpB = new Vec2();
   static Vec2 tmpC = new Vec2();

   static {
      new Vec2();
      new Vec2();
      new Vec2();
      new Vec2();
      new Vec2();
      new Vec2();
   }

   public final void copyMinTo(Vec2 dest) {
      dest.x = this.minX;
      dest.y = this.minY;
   }

   public final void copyMaxTo(Vec2 dest) {
      dest.x = this.maxX;
      dest.y = this.maxY;
   }

   public final void setMin(int x, int y) {
      this.minX = x;
      this.minY = y;
   }

   public final void setMax(int x, int y) {
      this.maxX = x;
      this.maxY = y;
   }

   public final String toString() {
      String v = "[" + this.minX + " , " + this.minY + "]";
      v = v + "[" + this.maxX + " , " + this.maxY + "]";
      return v;
   }

   public Bounds(Bounds other) {
      this.minX = other.minX;
      this.minY = other.minY;
      this.maxX = other.maxX;
      this.maxY = other.maxY;
   }

   public Bounds() {
   }

   /**
    * Loads max into tmpC and min into tmpB, lets tmpC.subtractInto store the difference in tmpA,
    * and passes only when both components are at least zero. A box whose min equals its max
    * passes.
    */
   public final boolean isNonNegative() {
      this.copyMaxTo(tmpC);
      this.copyMinTo(tmpB);
      tmpC.subtractInto(tmpA, tmpB);
      return tmpA.x >= 0 && tmpA.y >= 0;
   }
}

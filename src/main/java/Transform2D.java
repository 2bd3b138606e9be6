/**
 * Round shape of type 2 with a local center and a radius copied from SpringParams. Its bounding
 * boxes rotate the center by an Xf's rotation, add the Xf's translation and pad by the radius on
 * every side. update fills a Pack with mass, center and inertia. All temporaries are static Vec2
 * fields shared by every instance.
 */
public final class Transform2D extends Shape {
   public int size;
   public Vec2 localPos;
   static Vec2 tmpLocal = new Vec2();

   static {
      new Vec2();
      new Vec2();
      new Vec2();
   }

   static Vec2 tmpA = new Vec2();
   static Vec2 tmpB = new Vec2();
   static Vec2 tmpWorldA = new Vec2();
   static Vec2 tmpWorldB = new Vec2();
   static Vec2 tmpMin = new Vec2();
   static Vec2 tmpMax = new Vec2();
   static Vec2 tmpDelta = new Vec2();
   static Vec2 tmpRef = new Vec2();

   public Transform2D(BaseConfig base) {
      super(base);
      MathUtil.check(base.type == 2);
      SpringParams params = (SpringParams)base;
      super.type = 2;
      this.localPos = new Vec2();
      params.offset.copyTo(this.localPos);
      this.size = params.radius;
   }

   /**
    * extent is the length of localPos minus rulerStart, plus the radius, less Limits.limit.
    */
   public final void computeOffset(Vec2 rulerStart) {
      this.localPos.subtractInto(tmpLocal, rulerStart);
      super.extent = tmpLocal.length() + this.size;
      super.extent -= Limits.limit;
   }

   /**
    * Only the center is transformed; the box is that point plus or minus size on each axis.
    */
   public final void getBounds(Bounds bounds, Xf xf) {
      Mat2.multiply(tmpB, xf.rotation, this.localPos);
      tmpA.x = xf.x + tmpB.x;
      tmpA.y = xf.y + tmpB.y;
      bounds.setMin(tmpA.x - this.size, tmpA.y - this.size);
      bounds.setMax(tmpA.x + this.size, tmpA.y + this.size);
   }

   // Bounds covering the shape at both transforms.
   public final void getBoundsPair(Bounds bounds, Xf xfA, Xf xfB) {
      Mat2.multiply(tmpRef, xfA.rotation, this.localPos);
      tmpWorldA.x = xfA.x + tmpRef.x;
      tmpWorldA.y = xfA.y + tmpRef.y;
      Mat2.multiply(tmpDelta, xfB.rotation, this.localPos);
      tmpWorldB.x = xfB.x + tmpDelta.x;
      tmpWorldB.y = xfB.y + tmpDelta.y;
      Vec2.min(tmpMin, tmpWorldA, tmpWorldB);
      Vec2.max(tmpMax, tmpWorldA, tmpWorldB);
      bounds.setMin(tmpMin.x - this.size, tmpMin.y - this.size);
      bounds.setMax(tmpMax.x + this.size, tmpMax.y + this.size);
   }

   /**
    * Each product is rounded by adding 4096 and shifting right 13. mass is density times
    * Renderer.SCALE_BASE times the squared radius; a radius of 16384 gives a squared value of
    * 32768. Multiplying by 4096 and shifting 13 halves the squared radius. Inertia is mass times
    * half the squared radius plus the squared length of the center offset.
    */
   private void computeMass(Pack mass) {
      int density = super.density;
      int scale = Renderer.SCALE_BASE;
      int len = this.size;
      len = (int)((long)this.size * (long)len + 4096L >> 13);
      scale = (int)((long)scale * (long)len + 4096L >> 13);
      mass.mass = (int)((long)density * (long)scale + 4096L >> 13);
      this.localPos.copyTo(mass.localPos);
      int radiusSq = (int)((long)this.size * (long)this.size + 4096L >> 13);
      int inertiaBase = (int)(4096L * (long)radiusSq + 4096L >> 13);
      mass.inertia = (int)((long)mass.mass * (long)(inertiaBase + Vec2.dot(this.localPos, this.localPos)) + 4096L >> 13);
   }

   public final void update(Pack mass) {
      this.computeMass(mass);
   }
}

/**
 * Callbacks taking a point and an Xf, one with an extra reference vector.
 */
public interface Projector {
   void projectWithRef(Vec2 point, Xf xf, Vec2 reference);

   void project(Vec2 point, Xf xf);
}

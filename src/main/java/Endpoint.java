/**
 * Offset pair, owning Solvable and active flag, as public fields.
 */
public final class Endpoint {
   public int offsetX;
   public int offsetY;
   public Solvable owner;
   public boolean active;
}

/**
 * Subclasses define accept for single values and combine for merging two values into one.
 */
public abstract class Accumulator {
   public abstract Object combine(Object first, Object second);

   public abstract void accept(Object value);
}

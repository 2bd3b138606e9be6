/*
 * Thin wrapper over a Vector that only appends, clears, counts and reads by index.
 */
import java.util.Vector;

public class ObjectList {
   private Vector items;
   
   public ObjectList() {
      this.items = new Vector();
   }
   public ObjectList(int capacity) {
      this.items = new Vector(capacity);
   }
   
   public final void clear() {
      this.items.removeAllElements();
   }
   
   public final void add(Object obj) {
      this.items.addElement(obj);
   }
   
   public final int size() {
      return this.items.size();
   }
   
   /**
    * Indices outside 0 to size() minus 1 make the Vector throw.
    */
   public final Object get(int i) {
      return this.items.elementAt(i);
   }
}

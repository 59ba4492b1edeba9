/*
 * Callback for an item event: source object and an index.
 */
package unnamed;

public interface ItemListener {
   void onItemEvent(Object source, int index);
}

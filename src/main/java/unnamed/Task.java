/*
 * Abstract work unit that subclasses advance one step per call.
 */
package unnamed;

public abstract class Task {
   // 1 = done
   protected int status;

   public abstract void step();
}

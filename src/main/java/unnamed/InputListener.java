/*
 * Callback that receives an InputScreen and a byte state.
 */
package unnamed;

public interface InputListener {
   void onResult(InputScreen s, byte state);
}

/*
 * Throws IllegalStateException carrying the message whenever the given state is false.
 */
package checks;

public final class Guards {
   public static void checkState(String message, boolean state) {
      if (!state) {
         throw new IllegalStateException(message);
      }
   }
}

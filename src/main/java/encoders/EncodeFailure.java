/*
 * Unchecked, so encoders can throw it through signatures that declare only IOException.
 */
package encoders;

/** A value that can't be encoded. */
public final class EncodeFailure extends RuntimeException {
   public EncodeFailure(String message) {
      super(message);
   }
}

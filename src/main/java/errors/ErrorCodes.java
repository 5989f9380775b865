/*
 * Maps an error number to a code and a description by index: 2 gives TIMEOUT and "Timed out.", and
 * numbers outside 0 to 3 throw ArrayIndexOutOfBoundsException.
 */
package errors;

/** Error codes and descriptions reported to the app's UI code, by number. */
public final class ErrorCodes {
   private static final String[] CODES = {"PERMISSION_DENIED", "POSITION_UNAVAILABLE", "TIMEOUT", "SETTINGS_CHECK_FAILED"};
   private static final String[] DESCRIPTIONS = {"Permission denied.", "No position found.", "Timed out.",
         "Location settings could not be checked."};

   public static String code(int number) {
      return CODES[number];
   }

   public static String description(int number) {
      return DESCRIPTIONS[number];
   }
}

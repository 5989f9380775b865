/*
 * Logs under tags prefixed with "dispatch.". Errors always log, while debug formats and logs only
 * when its tag is loggable at DEBUG.
 */
package logging;

import android.util.Log;

public final class Logs {
   public static String tagFor(String name) {
      return "dispatch." + name;
   }

   public static void error(String name, String message, Throwable error) {
      Log.e(tagFor(name), message, error);
   }

   public static void debug(String name, String format, Object arg) {
      String tag = tagFor(name);
      if (Log.isLoggable(tag, Log.DEBUG)) {
         Log.d(tag, String.format(format, arg));
      }
   }
}

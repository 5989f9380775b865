/*
 * Wraps the provider states of a location settings check in a Result, which only this package can
 * construct.
 */
package location;

/** The answer to a location settings check. */
public final class SettingsResponse {
   public final Result result;

   public SettingsResponse(SettingsStates states) {
      this.result = new Result(states);
   }

   public static final class Result {
      public final SettingsStates states;

      Result(SettingsStates states) {
         this.states = states;
      }
   }
}

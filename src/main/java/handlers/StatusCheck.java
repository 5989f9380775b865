/*
 * Reports the state passed to finish, not the stored field, as a success on the stored result.
 */
package handlers;

import calls.CallResult;

/** A check that reports its stored state to the result it was made with. */
public final class StatusCheck {
   public final CallResult result;
   public final Object state;

   public StatusCheck(CallResult result, Object state) {
      this.result = result;
      this.state = state;
   }

   public void finish(Object state) {
      result.success(state);
   }
}

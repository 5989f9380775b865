/*
 * Keeps the call result that a later background result is reported to.
 */
package service;

import calls.CallResult;

/** Hands a background result on to a platform call's result. */
public final class ResultRelay {
   public final CallResult result;

   public ResultRelay(CallResult result) {
      this.result = result;
   }
}

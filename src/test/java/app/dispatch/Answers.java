/*
 * Records each answer to a call in arrival order, so a test checks all the answers with one list
 * comparison.
 */
package app.dispatch;

import java.util.ArrayList;

import calls.CallResult;

/** Plays the app's UI code: records each answer; an error as its code, notImplemented as that word. */
final class Answers extends ArrayList<Object> implements CallResult {
   @Override
   public void success(Object result) {
      add(result);
   }

   @Override
   public void error(String code, String message, Object details) {
      // Only the code is kept, so tests compare error codes, not messages.
      add(code);
   }

   @Override
   public void notImplemented() {
      add("notImplemented");
   }
}

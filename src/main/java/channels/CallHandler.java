/*
 * Answers a platform call by reporting through the given result.
 */
package channels;

import calls.CallResult;
import calls.PlatformCall;

public interface CallHandler {
   void onMethodCall(PlatformCall call, CallResult result);
}

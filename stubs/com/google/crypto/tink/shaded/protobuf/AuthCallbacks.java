// Stand-in for a class of the app's shrunk build that no registry serves: only the member this project
// calls, handing an authorization error to its callback.
package com.google.crypto.tink.shaded.protobuf;

import auth.AuthError;
import auth.AuthResultCallback;

public final class AuthCallbacks {
   public static void deliverError(AuthResultCallback callback, AuthError error) {
      callback.onError(error);
   }
}

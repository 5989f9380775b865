/*
 * Receives the error when an authorization attempt fails.
 */
package auth;

public interface AuthResultCallback {
   void onError(AuthError error);
}

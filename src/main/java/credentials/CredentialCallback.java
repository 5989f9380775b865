/*
 * Receives the result of a credential request as a plain object.
 */
package credentials;

public interface CredentialCallback {
   void onResult(Object result);
}

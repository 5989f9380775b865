/*
 * Names the kinds of authorization error; only a failed authorization so far.
 */
package auth;

public enum ErrorType {
   AUTHORIZE_FAILURE
}

/*
 * Holds what a send returns: the status code, an optional redirect target and the wait before the
 * next send.
 */
package cct;

import java.net.URL;

/** The server's answer to a send: its status code, where it redirects to, and how long to wait. */
public final class SendResponse {
   public final int code;
   public final URL redirect;
   public final long waitMillis;

   public SendResponse(int code, URL redirect, long waitMillis) {
      this.code = code;
      this.redirect = redirect;
      this.waitMillis = waitMillis;
   }
}

/*
 * Bundles one batch with the URL it is posted to and the API key sent with it, which may be null.
 */
package app.dispatch;

import java.net.URL;

import protocol.BatchedRequest;

/** One batch to post, where to and with which API key (may be null). */
public final class HttpRequest {
   public final URL url;
   public final String apiKey;
   public final BatchedRequest body;

   public HttpRequest(URL url, String apiKey, BatchedRequest body) {
      this.url = url;
      this.apiKey = apiKey;
      this.body = body;
   }
}

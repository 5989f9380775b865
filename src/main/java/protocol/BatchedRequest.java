/*
 * Holds the log requests uploaded together, which TransportBackend writes as the logRequest field.
 */
package protocol;

import java.util.List;

/** The log requests sent together in one upload. */
public final class BatchedRequest {
   public final List<?> logRequests;

   public BatchedRequest(List<?> logRequests) {
      this.logRequests = logRequests;
   }
}

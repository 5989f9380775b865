/*
 * Names a backend and the priority its events are sent at.
 */
package transport;

/** Where and at which priority events are sent. */
public final class SendContext {
   public final String backendName;
   public final int priority;

   public SendContext(String backendName, int priority) {
      this.backendName = backendName;
      this.priority = priority;
   }
}

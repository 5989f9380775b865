/*
 * Clears the drop counts and restamps the last upload time, running the work under the store's
 * monitor.
 */
package upload;

import app.dispatch.MultiHandler;
import store.EventStore;

/** Uploads client metrics and resets them once they are sent. */
public final class MetricsUploader {
   public final EventStore eventStore;

   public MetricsUploader(EventStore eventStore) {
      this.eventStore = eventStore;
   }

   /** Empties the drop counts and starts the next window now. */
   public void resetAfterUpload() {
      eventStore.run(new MultiHandler(18, this));
   }
}

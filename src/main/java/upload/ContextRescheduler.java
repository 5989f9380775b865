/*
 * Passes the store's send contexts to a Scheduler by running MultiHandler work through
 * EventStore.run, so the store's monitor is held throughout.
 */
package upload;

import app.dispatch.MultiHandler;
import store.EventStore;
import transport.SendContext;

/** Hands every stored send context back to the scheduler. */
public final class ContextRescheduler {
   public final EventStore eventStore;
   public final Scheduler scheduler;

   public ContextRescheduler(EventStore eventStore, Scheduler scheduler) {
      this.eventStore = eventStore;
      this.scheduler = scheduler;
   }

   public void rescheduleAll() {
      eventStore.run(new MultiHandler(0, this));
   }

   public interface Scheduler {
      void schedule(SendContext context, int attempt, boolean force);
   }
}

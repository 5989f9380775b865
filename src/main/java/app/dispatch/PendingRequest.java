/*
 * Pairs each request with its own task, which starts incomplete.
 */
package app.dispatch;

import tasks.TaskImpl;

/** A request whose completion task completes when the work it waits for is done. */
public final class PendingRequest {
   public final TaskImpl completion = new TaskImpl();
}

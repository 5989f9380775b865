/*
 * Called with a task once it has completed, whatever the outcome.
 */
package tasks;

public interface CompletionListener {
   void onComplete(BackgroundTask task);
}

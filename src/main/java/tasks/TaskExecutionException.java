/*
 * Wraps a task's exception unchecked so that code reading a result can throw it.
 */
package tasks;

/** A task's failure rethrown by code that reads its result. */
public final class TaskExecutionException extends RuntimeException {
   public TaskExecutionException(Exception cause) {
      super(cause);
   }
}

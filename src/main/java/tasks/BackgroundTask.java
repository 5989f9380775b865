/*
 * Reports whether work succeeded, along with its result or its exception.
 */
package tasks;

/** The outcome of work that completes later. */
public interface BackgroundTask {
   boolean succeeded();

   Object result();

   Exception exception();
}

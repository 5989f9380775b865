/*
 * A store whose old events can be deleted and counted.
 */
package store;

public interface CleanupStore {
   /** Deletes the events older than the configured age and returns how many went. */
   int cleanUp();
}

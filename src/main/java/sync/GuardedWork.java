/*
 * Returns one result, computed while EventStore.run holds the store.
 */
package sync;

/** Work that runs while its store is held. */
public interface GuardedWork {
   Object execute();
}

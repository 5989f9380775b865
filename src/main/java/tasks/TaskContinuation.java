/*
 * Turns a completed task into the next task's result; it may throw IOException.
 */
package tasks;

import java.io.IOException;

public interface TaskContinuation {
   Object then(BackgroundTask task) throws IOException;
}

/*
 * Implements a one-shot task: complete, fail and cancel all go through finish, which lets only the
 * first call through. State changes under lock, but listeners run outside it, on the thread that
 * completes the task or, once it is complete, on the thread that adds them.
 */
package tasks;

import java.util.ArrayList;
import java.util.List;

/** A task completed once, by a result, a failure or a cancel; listeners run on completion. */
public final class TaskImpl implements BackgroundTask {
   public final Object lock = new Object();
   public boolean complete;
   public boolean canceled;
   public Exception failure;
   public Object result;
   private final List<Runnable> listeners = new ArrayList<>();

   public boolean complete(Object result) {
      return finish(result, null, false);
   }

   public boolean fail(Exception failure) {
      return finish(null, failure, false);
   }

   public boolean cancel() {
      return finish(null, null, true);
   }

   private boolean finish(Object result, Exception failure, boolean canceled) {
      synchronized (lock) {
         if (complete) {
            // Later calls change nothing: complete(x) followed by fail(e) returns false, and the
            // result stays x.
            return false;
         }
         complete = true;
         this.result = result;
         this.failure = failure;
         this.canceled = canceled;
      }
      // No listener can be added from here on, since whenComplete checks complete under the same
      // lock and runs late listeners itself.
      listeners.forEach(Runnable::run);
      listeners.clear();
      return true;
   }

   @Override
   public boolean succeeded() {
      return complete && !canceled && failure == null;
   }

   @Override
   public Object result() {
      return result;
   }

   @Override
   public Exception exception() {
      return failure;
   }

   public TaskImpl addOnSuccessListener(SuccessListener listener) {
      return whenComplete(() -> {
         if (succeeded()) {
            listener.onSuccess(result);
         }
      });
   }

   public TaskImpl addOnFailureListener(FailureListener listener) {
      return whenComplete(() -> {
         // A cancel leaves failure null, so failure listeners do not run for it.
         if (failure != null) {
            listener.onFailure(failure);
         }
      });
   }

   public TaskImpl addOnCompleteListener(CompletionListener listener) {
      return whenComplete(() -> listener.onComplete(this));
   }

   /** A new task that holds what {@code continuation} makes of this one, or the exception it throws. */
   public TaskImpl continueWith(TaskContinuation continuation) {
      TaskImpl next = new TaskImpl();
      whenComplete(() -> {
         try {
            // The continuation runs on every outcome, and any exception it throws, checked or not,
            // fails next.
            next.complete(continuation.then(this));
         } catch (Exception e) {
            next.fail(e);
         }
      });
      return next;
   }

   private TaskImpl whenComplete(Runnable listener) {
      synchronized (lock) {
         if (!complete) {
            listeners.add(listener);
            return this;
         }
      }
      listener.run();
      return this;
   }
}

/*
 * Keeps the device awake while an intent's work runs: hold takes a partial wake lock and tags the
 * intent with a numbered id, and complete looks that id up and releases the lock. Both methods are
 * synchronized on the class, so the id counter and the lock map stay consistent across threads.
 */
package app.dispatch;

import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import java.util.HashMap;
import java.util.Map;

/** Holds a wake lock for an intent from the time it is started until its work is complete. */
public final class WakefulIntents {
   private static final String EXTRA_ID = "app.dispatch.wakelock_id";
   private static final Map<Integer, PowerManager.WakeLock> locks = new HashMap<>();
   private static int nextId = 1;

   /** Takes a wake lock for the intent and marks the intent with it. */
   public static synchronized Intent hold(Context context, Intent intent) {
      PowerManager.WakeLock lock = context.getSystemService(PowerManager.class)
            .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "app.dispatch:wakeful");
      lock.acquire();
      locks.put(nextId, lock);
      return intent.putExtra(EXTRA_ID, nextId++);
   }

   /** Releases the wake lock taken for the intent; false when it holds none. */
   public static synchronized boolean complete(Intent intent) {
      // An intent without the extra reads as 0, which hold never assigns because ids start at 1,
      // so it finds no lock.
      PowerManager.WakeLock lock = locks.remove(intent.getIntExtra(EXTRA_ID, 0));
      if (lock == null) {
         return false;
      }
      lock.release();
      return true;
   }
}

/*
 * Owns the SQLite file holding queued events, per-source drop counts, the time of the last metrics
 * upload and the stored send contexts. database opens the file lazily and creates the schema in a
 * new file. loadClientMetrics and cleanUp hand numbered work to a MultiHandler and run it through
 * run, which holds the store's monitor, the same one database uses.
 */
package store;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.util.List;

import app.dispatch.MultiHandler;
import functions.QueryFunction;
import handlers.CursorCallback;
import metrics.ClientMetrics;
import metrics.DropReason;
import sync.GuardedWork;
import transport.SendContext;

/** The SQLite store of events waiting to be sent, their drop counts and the stored send contexts. */
public final class EventStore implements ClientMetricsStore, CleanupStore {
   public final Clock clock;
   public final Config config;
   private final File file;
   /**
    * Stays null until database first opens it.
    */
   private SQLiteDatabase database;

   public EventStore(File file, Clock clock, Config config) {
      this.file = file;
      this.clock = clock;
      this.config = config;
   }

   /** The database, opened and given its schema on first use. */
   public synchronized SQLiteDatabase database() {
      if (database == null) {
         database = SQLiteDatabase.openOrCreateDatabase(file, null);
         // Version 0 marks a file with no schema yet; setting version 1 at the end keeps this
         // block from running again.
         if (database.getVersion() == 0) {
            database.execSQL("CREATE TABLE events (_id INTEGER PRIMARY KEY, transport_name TEXT NOT NULL,"
                  + " timestamp_ms INTEGER NOT NULL)");
            database.execSQL("CREATE TABLE log_event_dropped (log_source TEXT NOT NULL, reason INTEGER NOT NULL,"
                  + " events_dropped_count INTEGER NOT NULL, PRIMARY KEY (log_source, reason))");
            database.execSQL("CREATE TABLE global_log_event_state (last_metrics_upload_ms INTEGER NOT NULL)");
            // Seeding the upload time with the clock's current time makes the first metrics window
            // start when the schema was created.
            database.execSQL("INSERT INTO global_log_event_state VALUES (?)", new Object[] {clock.getTime()});
            database.execSQL("CREATE TABLE transport_contexts (backend_name TEXT NOT NULL, priority INTEGER NOT NULL)");
            database.setVersion(1);
         }
      }
      return database;
   }

   public synchronized Object run(GuardedWork work) {
      return work.execute();
   }

   @Override
   public ClientMetrics loadClientMetrics() {
      return (ClientMetrics) run(new MultiHandler(16, this));
   }

   @Override
   public int cleanUp() {
      return (Integer) run(new MultiHandler(17, this));
   }

   /** Adds {@code count} to the events of the transport dropped for {@code reason}. */
   public void recordDropped(long count, DropReason reason, String transportName) {
      // Upserts one row per source and reason: recording 2 for t1 where 4 is stored leaves 6.
      database().execSQL("INSERT INTO log_event_dropped VALUES (?, ?, ?) ON CONFLICT (log_source, reason)"
            + " DO UPDATE SET events_dropped_count = events_dropped_count + excluded.events_dropped_count",
            new Object[] {transportName, reason.ordinal(), count});
   }

   public List<SendContext> loadContexts(QueryFunction function) {
      return function.apply(database());
   }

   public static Object withCursor(Cursor cursor, CursorCallback callback) {
      try {
         return callback.apply(cursor);
      } finally {
         // The finally closes the cursor even when the callback throws.
         cursor.close();
      }
   }

   public interface Clock {
      long getTime();
   }

   public static final class Config {
      /**
       * The test pairs 7000000 with a clock at 10000000, and cleanUp there removes events stamped
       * before 3000000.
       */
      public final long maxAgeMs;

      public Config(long maxAgeMs) {
         this.maxAgeMs = maxAgeMs;
      }
   }
}

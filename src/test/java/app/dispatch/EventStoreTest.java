/*
 * Runs EventStore against a real SQLite file under Robolectric, with a clock that reads the now
 * field, so each test sets the time before the call it checks. Each test seeds tables with SQL,
 * calls one store operation and reads the tables back as joined strings.
 */
package app.dispatch;

import static org.junit.Assert.assertEquals;

import android.database.DatabaseUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import metrics.ClientMetrics;
import store.EventStore;
import tuples.KeyValue;
import upload.ContextRescheduler;
import upload.MetricsUploader;

@RunWith(RobolectricTestRunner.class)
public class EventStoreTest {
   private long now = 10000000;
   /**
    * now is 10000000 when the first sql call creates the schema, so the stored last upload time
    * starts there.
    */
   private final EventStore store = new EventStore(new File(RuntimeEnvironment.getApplication().getFilesDir(), "events.db"),
         () -> now, new EventStore.Config(7000000));

   private void sql(String statement) {
      store.database().execSQL(statement);
   }

   /** The rows of the query's one column r, joined by ";". */
   private String rows(String query) {
      // group_concat gives null when there are no rows, which the reset test relies on.
      return DatabaseUtils.stringForQuery(store.database(), "SELECT group_concat(r, ';') FROM (" + query + ")", null);
   }

   @Test
   public void loadsClientMetricsSinceTheLastUpload() {
      sql("INSERT INTO log_event_dropped VALUES ('a', 0, 3), ('b', 0, 5)");
      // The window then runs from the seeded 10000000 to 12000000.
      now = 12000000;
      ClientMetrics metrics = store.loadClientMetrics();
      Map<Object, Object> sources = new TreeMap<>();
      for (KeyValue source : metrics.sourceMetrics) {
         sources.put(source.key, source.value);
      }
      assertEquals("{a={MESSAGE_TOO_OLD=3}, b={MESSAGE_TOO_OLD=5}}", sources.toString());
      assertEquals("10000000-12000000 ''", metrics.window.startMs + "-" + metrics.window.endMs + " '" + metrics.appNamespace + "'");
   }

   @Test
   public void cleanUpDropsOldEventsAndCountsThem() {
      sql("INSERT INTO log_event_dropped VALUES ('t1', 0, 4)");
      // With now at 10000000 and a max age of 7000000, the three events stamped before 3000000 go,
      // and 3000000 itself stays.
      sql("INSERT INTO events (transport_name, timestamp_ms) VALUES ('t1', 2999999), ('t1', 1), ('t2', 2000000),"
            + " ('t2', 3000000), ('t1', 9000000)");
      assertEquals(3, store.cleanUp());
      assertEquals("t1 9000000;t2 3000000", rows("SELECT transport_name || ' ' || timestamp_ms r FROM events ORDER BY 1"));
      // Deleted events add to the drop counts: t1 had 4 and lost 2, making 6, and t2 lost 1.
      assertEquals("t1 6;t2 1", rows("SELECT log_source || ' ' || events_dropped_count r FROM log_event_dropped ORDER BY 1"));
   }

   @Test
   public void resetAfterUploadEmptiesDropsAndStampsTheTime() {
      sql("INSERT INTO log_event_dropped VALUES ('a', 0, 3), ('b', 0, 5)");
      now = 20000000;
      new MetricsUploader(store).resetAfterUpload();
      assertEquals(null, rows("SELECT log_source r FROM log_event_dropped"));
      // The reset stamps the current clock, 20000000, as the last upload.
      assertEquals("20000000", rows("SELECT last_metrics_upload_ms r FROM global_log_event_state"));
   }

   @Test
   public void rescheduleHandsEveryStoredContextToTheScheduler() {
      List<String> scheduled = new ArrayList<>();
      ContextRescheduler rescheduler = new ContextRescheduler(store,
            (context, attempt, force) -> scheduled.add(context.backendName + " " + context.priority + " " + attempt + " " + force));
      rescheduler.rescheduleAll();
      // An empty table schedules nothing.
      assertEquals(0, scheduled.size());
      sql("INSERT INTO transport_contexts VALUES ('cct', 0), ('backup', 2)");
      rescheduler.rescheduleAll();
      // Contexts arrive in insertion order, each with attempt 1 and force false.
      assertEquals("[cct 0 1 false, backup 2 1 false]", scheduled.toString());
   }
}

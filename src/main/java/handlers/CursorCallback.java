/*
 * Turns the log_event_dropped rows in a cursor into ClientMetrics. It groups the counts by source
 * and reason into drops and copies each source into the builder's list. It then sets the window
 * from the stored last upload time to the clock's current time and builds.
 */
package handlers;

import android.database.Cursor;
import android.database.DatabaseUtils;

import java.util.LinkedHashMap;
import java.util.Map;

import app.dispatch.MetricsBuilder;
import metrics.ClientMetrics;
import metrics.DropReason;
import store.EventStore;
import tuples.KeyValue;

/** Reads the rows of log_event_dropped into client metrics. */
public final class CursorCallback {
   public final EventStore store;
   /** Log source to its drops by reason. */
   public final Map<String, Map<DropReason, Long>> drops;
   public final MetricsBuilder builder;
   public final int kind;

   public CursorCallback(EventStore store, Map<String, Map<DropReason, Long>> drops, MetricsBuilder builder, int kind) {
      this.store = store;
      this.drops = drops;
      this.builder = builder;
      this.kind = kind;
   }

   public Object apply(Cursor cursor) {
      while (cursor.moveToNext()) {
         // Column 1 holds the DropReason ordinal, so a value with no matching constant throws
         // ArrayIndexOutOfBoundsException.
         drops.computeIfAbsent(cursor.getString(0), source -> new LinkedHashMap<>())
               .put(DropReason.values()[cursor.getInt(1)], cursor.getLong(2));
      }
      for (Map.Entry<String, Map<DropReason, Long>> entry : drops.entrySet()) {
         // builder.sourceMetrics must already be a list, and entries already in drops before this
         // call are added too.
         builder.sourceMetrics.add(new KeyValue(entry.getKey(), entry.getValue()));
      }
      long lastUpload = DatabaseUtils.longForQuery(store.database(),
            "SELECT last_metrics_upload_ms FROM global_log_event_state", null);
      builder.window = new ClientMetrics.Window(lastUpload, store.clock.getTime());
      return builder.build();
   }
}

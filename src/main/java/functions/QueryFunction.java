/*
 * Reads every row of transport_contexts into SendContext objects, each with its backend name and
 * priority, for EventStore.loadContexts.
 */
package functions;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import transport.SendContext;

/** Reads the stored send contexts. */
public final class QueryFunction {
   public final int kind;

   public QueryFunction(int kind) {
      this.kind = kind;
   }

   public List<SendContext> apply(SQLiteDatabase database) {
      List<SendContext> contexts = new ArrayList<>();
      // Try-with-resources closes the cursor even when reading a row throws; an empty table yields
      // an empty list.
      try (Cursor cursor = database.rawQuery("SELECT backend_name, priority FROM transport_contexts", null)) {
         while (cursor.moveToNext()) {
            contexts.add(new SendContext(cursor.getString(0), cursor.getInt(1)));
         }
      }
      return contexts;
   }
}

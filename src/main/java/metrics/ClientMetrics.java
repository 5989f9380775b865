/*
 * Holds what a MetricsBuilder carries at build time: a window with start and end in milliseconds,
 * the per-source metrics, the global metrics and the app namespace.
 */
package metrics;

import java.util.List;

import app.dispatch.MetricsBuilder;
import tuples.KeyValue;

/** What the client reports about itself: per log source, its dropped events by reason, for a time window. */
public final class ClientMetrics {
   public final Window window;
   public final List<KeyValue> sourceMetrics;
   public final Object globalMetrics;
   public final String appNamespace;

   public ClientMetrics(MetricsBuilder builder) {
      window = builder.window;
      // The list is taken by reference, so later additions to the builder's list also appear here.
      sourceMetrics = builder.sourceMetrics;
      globalMetrics = builder.globalMetrics;
      appNamespace = builder.appNamespace;
   }

   public static final class Window {
      public final long startMs;
      public final long endMs;

      public Window(long startMs, long endMs) {
         this.startMs = startMs;
         this.endMs = endMs;
      }
   }
}

/*
 * Collects the window, per-source metrics, global metrics and namespace that build turns into a
 * ClientMetrics; callers set these fields first, since build reads them at that moment.
 */
package app.dispatch;

import java.util.List;

import metrics.ClientMetrics;
import tuples.KeyValue;

/** Gathers the parts of a {@link ClientMetrics}. */
public final class MetricsBuilder {
   public final int fields;
   public final boolean frozen;
   public ClientMetrics.Window window;
   public List<KeyValue> sourceMetrics;
   public Object globalMetrics;
   public String appNamespace;

   public MetricsBuilder(int fields, boolean frozen) {
      this.fields = fields;
      this.frozen = frozen;
   }

   public ClientMetrics build() {
      return new ClientMetrics(this);
   }
}

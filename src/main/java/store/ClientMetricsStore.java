/*
 * A store that can load its current client metrics.
 */
package store;

import metrics.ClientMetrics;

public interface ClientMetricsStore {
   ClientMetrics loadClientMetrics();
}

/*
 * Helpers for sizing hash maps and filling them from key-value pairs.
 */
package collections;

import java.util.Map;

import tuples.KeyValue;

public final class MapUtils {
   /** A hash map capacity that holds {@code size} entries without growing. */
   public static int capacityFor(int size) {
      // For example, 2 gives 3, and 12 gives 12 / 0.75 + 1 = 17.
      return size < 3 ? size + 1 : (int) (size / 0.75f + 1.0f);
   }

   public static void putPairs(Map map, KeyValue[] pairs) {
      for (KeyValue pair : pairs) {
         map.put(pair.key, pair.value);
      }
   }
}

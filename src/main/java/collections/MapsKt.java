/*
 * Public map helpers for capacity sizing and building a Map from Pairs, both delegated to
 * package-level implementations.
 */
package collections;

import java.util.Map;

import lazy.Pair;

public final class MapsKt extends MapsBase {
  public static int mapCapacity(int v) {
    return MapSizing.mapCapacity(v);
  }
  
  public static <K, V> Map<K, V> toMap(Iterable<? extends Pair<? extends K, ? extends V>> v) {
    return MapBuilders.toMap(v);
  }
}

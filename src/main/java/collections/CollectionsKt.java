/*
 * Public entry points for building lists, throwing count overflow and size hints, each forwarding
 * to a package-level helper.
 */
package collections;

import java.util.List;

public final class CollectionsKt extends CollectionsBase {
  public static <T> List<T> listOf(T... v) {
    return ListsKt.listOfVararg((T[]) v);
  }
  
  /**
   * Reuses the index-overflow thrower, so callers get an ArithmeticException carrying the index
   * message.
   */
  public static void throwCountOverflow() {
    ListsKt.throwIndexOverflow();
  }
  
  public static <T> int sizeOrDefault(Iterable<? extends T> v1, int v2) {
    return IterablesBase.sizeOrDefault(v1, v2);
  }
}

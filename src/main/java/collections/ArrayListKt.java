/*
 * Turns an object array into a fixed-size List by forwarding to ArraysKt.asList.
 */
package collections;

import java.util.List;

class ArrayListKt {
  public final static <T> List<T> asList(T[] v) {
    return ArraysKt.asList(v);
  }
}

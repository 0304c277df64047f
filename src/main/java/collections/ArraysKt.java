/*
 * Wraps an array with Arrays.asList, giving a fixed-size list backed by the array, so set calls
 * write through to it.
 */
package collections;

import java.util.Arrays;
import java.util.List;

class ArraysKt {
  public static <T> List<T> asList(T[] v) {
    List IfInvalid;
    IfInvalid = Arrays.asList(v);
    return IfInvalid;
  }
}

/*
 * Builds lists from varargs and throws the shared overflow error.
 */
package collections;

import java.util.List;

class ListsKt extends ListsBase {
  public final static <T> List<T> emptyList() {
    return EmptyList.INSTANCE;
  }
  
  public static <T> List<T> listOfVararg(T... v) {
    List IfInvalid;
    // Zero arguments return the EmptyList singleton instead of wrapping an empty array.
    if (v.length > 0) {
      IfInvalid = ArrayListKt.asList((T[]) v);
    } else {
      IfInvalid = ListsKt.emptyList();
    }
    return IfInvalid;
  }
  
  public static void throwIndexOverflow() {
    throw new ArithmeticException("Index overflow has happened.");
  }
}

/*
 * Public char-array single() helper that forwards directly to the inherited ArraysBase
 * implementation.
 */
package collections;

public final class CharArraysKt extends ArraysBase {
  public static char single(char[] v) {
    return ArraysBase.single(v);
  }
}

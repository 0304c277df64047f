/*
 * Shorthand factory that builds a Pair from two values.
 */
package lazy;

public final class Pairs {

  public static final <A, B> Pair<A, B> to(final A first, final B second) {
    return new Pair<>(first, second);
  }

}

/*
 * Immutable two-value holder with value equality. equals compares both slots with the null-safe
 * Intrinsics.areEqual, hashCode combines both slot hashes, and toString prints "(first, second)".
 */
package lazy;

import java.io.Serializable;

import kotlin.jvm.internal.Intrinsics;

public final class Pair<A, B> implements Serializable {

  private final A first;
  private final B second;

  public Pair(final A first, final B second) {
    this.first = first;
    this.second = second;
  }

  public final A getFirst() {
    return first;
  }

  public final B getSecond() {
    return second;
  }

  public final A component1() {
    return first;
  }

  public final B component2() {
    return second;
  }

  @Override
  public boolean equals(final Object other) {
    if (this == other) {
      return true;
    }

    // Generic arguments are erased, so any Pair passes this check; only the stored values decide
    // equality.
    if (!(other instanceof Pair<?, ?>)) {

      return false;
    }

    final Pair<?, ?> otherPair = (Pair<?, ?>) other;

    if (!Intrinsics.areEqual(this.first, otherPair.first) || !Intrinsics.areEqual(this.second, otherPair.second)) {
      return false;
    }

    return true;
  }

  @Override
  public int hashCode() {
    // A null slot hashes as 0. Example: a first hash of 1 and a second hash of 2 give 1*31+2 = 33.
    // Order matters, so (a,b) and (b,a) usually hash differently.
    int result = (this.first != null ? this.first.hashCode() : 0) * 31;
    result += this.second != null ? this.second.hashCode() : 0;
    return result;
  }

  @Override
  public String toString() {
    return "(" + first + ", " + second + ")";
  }

}

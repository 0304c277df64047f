package lazy;

import functions.Function0;

@SuppressWarnings("unused")
public final class Lazies extends LazyBase {

  /**
   * Creates a [Lazy] that computes its value with the given [initializer]
   * on first access. The returned instance synchronizes on itself.
   */
  public static <T> Lazy<T> lazy(final Function0<? extends T> initializer) {
    // The initializer runs at most once, on the first getValue call.
    return LazyFactory.lazy(initializer);
  }

}

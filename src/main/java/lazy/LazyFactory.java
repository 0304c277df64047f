/*
 * Builds SynchronizedLazy instances; mask 2 nulls the lock, so each instance locks on itself.
 */
package lazy;

import functions.Function0;

class LazyFactory {

  public static <T> Lazy<T> lazy(final Function0<? extends T> initializer) {
    return new SynchronizedLazy<>(initializer, null, 2, null);
  }

}

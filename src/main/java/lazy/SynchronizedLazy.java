/*
 * Computes a value on the first getValue call using double-checked locking. After initialization,
 * the volatile read returns without taking the lock.
 */
package lazy;

import java.io.Serializable;

import functions.Function0;
import kotlin.jvm.internal.DefaultConstructorMarker;

final class SynchronizedLazy<T> implements Lazy<T>, Serializable {

  private Function0<? extends T> initializer;

  private volatile Object value;

  private final Object lock;

  public SynchronizedLazy(final Function0<? extends T> initializer, final Object lock) {
    this.initializer = initializer;
    this.value = UninitializedValue.INSTANCE;
    // A null lock makes the instance its own monitor.
    this.lock = (lock == null ? this : lock);
  }

  public SynchronizedLazy(Function0 initializer, Object lock, int mask, DefaultConstructorMarker marker) {
    // Bit 2 in mask discards the passed lock, as LazyFactory does with mask 2.
    this(initializer, (mask & 2) != 0 ? null : lock);
  }

  public boolean isInitialized() {
    return value != UninitializedValue.INSTANCE;
  }

  @SuppressWarnings("unchecked")
  @Override
  public T getValue() {
    Object _v1 = value;
    if (_v1 != UninitializedValue.INSTANCE) {
      return (T) _v1;
    }

    synchronized (lock) {
      Object _v2 = value;
      // Re-checked under the lock because another thread may have finished initialization between
      // the unlocked read and acquiring the lock.
      if (_v2 == UninitializedValue.INSTANCE) {
        _v2 = initializer.invoke();
        value = _v2;
        // Dropping the initializer releases what it references once the value is cached. If invoke
        // throws, value stays uninitialized and a later call retries.
        initializer = null;
      }
      return (T) _v2;
    }
  }

  @Override
  public String toString() {
    // Checks isInitialized first so toString never triggers the computation.
    return (isInitialized() ? String.valueOf(getValue()) : "Lazy value not initialized yet.");
  }

}

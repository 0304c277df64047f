/*
 * A fixed-capacity stack of reusable objects: release pushes an object if there is room, and
 * acquire pops the most recently released one or returns null when the pool is empty.
 */
package app.util;

import androidx.core.util.Pools.Pool;

public class ObjectPool<T>
    implements Pool<T>
{
    private final Object[] mItems;
    private int mSize;

    private boolean contains(T object)
    {
        for (int i = 0; i < mSize; ++i) {
            if (mItems[i] == object) {
                return true;
            }
        }
        return false;
    }

    public ObjectPool(int maxSize)
    {
        if (maxSize > 0) {
            mItems = new Object[maxSize];
        } else {
            throw new IllegalArgumentException("The max pool size must be > 0");
        }
    }

    @Override
    public boolean release(T object)
    {
        // The duplicate check is by identity and scans the whole pool, so each release takes time
        // linear in the pool size.
        if (contains(object)) throw new IllegalStateException("Already in the pool!");

        if (mSize < mItems.length) {
            mItems[mSize] = object;
            ++mSize;
            return true;
        } else {
            return false;
        }
    }

    @Override
    public T acquire()
    {
        if (mSize > 0) {
            --mSize;
            T item = (T) mItems[mSize];
            // Clearing the slot stops the pool from holding a reference to the handed-out object.
            mItems[mSize] = null;
            return item;
        } else {
            return null;
        }
    }
}

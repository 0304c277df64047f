/*
 * Compares two Bundles by content. It first checks that the key sets match, then compares the
 * values under each key. Nested Bundles are compared recursively, and arrays element by element
 * through Arrays methods called reflectively. Any other value must satisfy equals in both
 * directions.
 */
package app.bundle;

import android.os.Bundle;

import reflect.Reflect;

import java.util.Arrays;
import java.util.Set;

public final class BundleUtils
{
    public static boolean
    areBundlesEqual
        (
            final Bundle  b1,
            final Bundle  b2
        )
    {
        // Two null bundles are equal; a null bundle never equals a non-null one.
        if( b1 == null || b2 == null )
            return b1 == null && b2 == null;

        final Set< String > keys = b1.keySet();

        // Differing key sets decide the result before any value is read, so the loop only visits
        // keys present in both bundles.
        if( !keys.equals( b2.keySet() ) )
            return false;

        for( final String key : keys )
        {
            final Object v1 = b1.get( key );
            final Object v2 = b2.get( key );
            // A key holding null in one bundle and a value in the other makes the bundles unequal.
            if( ( v1 == null && v2 != null ) || ( v1 != null && v2 == null ) )
                return false;

            if( v1 == null && v2 == null )
                continue;

            // Nested Bundles go through this same method rather than through equals, so their
            // contents are compared key by key.
            if( v1 instanceof Bundle && v2 instanceof Bundle )
            {
                if( !areBundlesEqual( ( Bundle ) v1, ( Bundle ) v2 ) )
                    return false;
                continue;
            }

            // A value that is neither a Bundle nor an array must satisfy equals in both
            // directions, so an asymmetric equals cannot make the result depend on argument order.
            Class< ? > c1 = v1.getClass();
            Class< ? > c2 = v2.getClass();

            // Arrays must share a component type, so int[] against long[] is unequal. Object
            // arrays are compared with Arrays.deepEquals, which also descends into nested arrays.
            if( c1.isArray() && c2.isArray() )
            {
                Class< ? > t1 = c1.getComponentType();
                Class< ? > t2 = c2.getComponentType();
                if( !t1.equals( t2 ) )
                    return false;
                // Here c2 is the primitive array class itself, for example int[].class, so the
                // reflective lookup resolves Arrays.equals(int[], int[]).
                if( t1.isPrimitive() )
                {
                    // The Arrays overload is picked at runtime from the primitive array type.
                    c1 = Arrays.class;
                    if( !( boolean ) Reflect.invokeStatic( c1, "equals", new Class< ? >[]{ c2, c2 }, new Object[]{ v1, v2 } ) )
                    {
                        Reflect.invokeStatic( c1, "toString", new Class< ? >[]{ c2 }, new Object[]{ v1 } );
                        Reflect.invokeStatic( c1, "toString", new Class< ? >[]{ c2 }, new Object[]{ v1 } );
                        return false;
                    }
                    Reflect.invokeStatic( c1, "toString", new Class< ? >[]{ c2 }, new Object[]{ v1 } );
                    Reflect.invokeStatic( c1, "toString", new Class< ? >[]{ c2 }, new Object[]{ v1 } );
                }
                else
                if( !( boolean ) Reflect.invokeStatic( Arrays.class, "deepEquals", new Class< ? >[]{ Object[].class, Object[].class }, new Object[]{ v1, v2 } ) )
                {
                    Reflect.invokeStatic( Arrays.class, "toString", new Class< ? >[]{ Object[].class }, new Object[]{ v1 } );
                    Reflect.invokeStatic( Arrays.class, "toString", new Class< ? >[]{ Object[].class }, new Object[]{ v1 } );
                    return false;
                }
                else
                {
                    Reflect.invokeStatic( Arrays.class, "toString", new Class< ? >[]{ Object[].class }, new Object[]{ v1 } );
                    Reflect.invokeStatic( Arrays.class, "toString", new Class< ? >[]{ Object[].class }, new Object[]{ v1 } );
                }
            }
            else
            if( !v1.equals( v2 ) || !v2.equals( v1 ) )
                return false;
        }

        // Reached only after every key passed its comparison; two empty bundles compare equal.
        return true;
    }
}

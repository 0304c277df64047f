/*
 * Stand-in for the Locale SDK's assertion library 1.x, which the registry does not serve (its 2.0
 * changed these signatures). Only the members the SDK calls.
 */
package com.twofortyfouram.assertion;

public final class Assertions {

    public static void assertNotNull(Object object, String name) {
        if (object == null) throw new AssertionError(name + " must not be null");
    }

    public static void assertInRangeInclusive(int value, int low, int high, String name) {
        if (value < low || value > high) throw new AssertionError(name + " must be in [" + low + ", " + high + "], was " + value);
    }
}

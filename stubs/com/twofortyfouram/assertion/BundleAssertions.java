/*
 * Stand-in for the Locale SDK's assertion library 1.x (see Assertions). Only the member the SDK
 * calls.
 */
package com.twofortyfouram.assertion;

import android.os.Bundle;

import java.io.Serializable;

public final class BundleAssertions {

    /**
     * A plug-in bundle is stored by the host, so it may hold only serializable values.
     */
    public static void assertSerializable(Bundle bundle) {
        Assertions.assertNotNull(bundle, "bundle");
        for (String key : bundle.keySet()) {
            Object value = bundle.get(key);
            if (value instanceof Bundle) {
                assertSerializable((Bundle) value);
            } else if (value != null && !(value instanceof Serializable)) {
                throw new AssertionError("bundle value " + key + " is not serializable: " + value.getClass().getName());
            }
        }
    }
}

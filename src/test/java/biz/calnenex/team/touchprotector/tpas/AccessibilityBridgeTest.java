/*
 * Robolectric tests for the accessibility service and the bridge it uses to reach the protection
 * service. The bridge is bound through a forwarding binder, so every call crosses as Parcels.
 * Through the bridge, the front app reaches RamPrefs, key events reach the lock rules and the
 * service's state shows in TPAS.State. Key tests send down and up events with explicit times and
 * use later() to space them.
 */
package biz.calnenex.team.touchprotector.tpas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.accessibility.AccessibilityEvent;

import app.settings2.AppPrefs;
import app.settings2.RamPrefs;

import biz.calnenex.team.touchprotector.tpservice.TPService;

import testing.AppTest;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;


public class AccessibilityBridgeTest extends AppTest {

    /**
     * The bridge as the ":tpas" process sees it: a binder without the local interface, so calls
     * travel as Parcels.
     */
    static class RemoteBinder extends Binder {
        /**
         * The bridge's own binder; every transaction goes to it unchanged.
         */
        private final IBinder target;

        RemoteBinder(IBinder target) {
            this.target = target;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // The target's result and reply come back as they are.
            return target.transact(code, data, reply, flags);
        }
    }

    private TPAccessibilityService accessibility;

    @Before
    public void connect() {
        // The bridge service is created and bound locally, and its binder is wrapped before
        // anything binds to it.
        IBinder bridge = Robolectric.buildService(TPBridgeService.class).create().get().onBind(new Intent());
        // This is registered before the accessibility service is created, so its bind gets the
        // wrapped binder and takes the Parcel path.
        shadowOf(app()).setComponentNameAndServiceForBindService(new ComponentName(app(), TPBridgeService.class), new RemoteBinder(bridge));
        startService();
        accessibility = Robolectric.buildService(TPAccessibilityService.class).create().get();
        // Lets the bind connect before any test runs.
        idle();
    }

    private void frontApp(String packageName) {
        // A window state change carries the package now in front.
        AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        event.setPackageName(packageName);
        accessibility.onAccessibilityEvent(event);
        idle();
    }

    private boolean key(int action, int keyCode, long time) {
        // Down time and event time are both the given time, with no repeats; the result says
        // whether the service swallowed the key.
        boolean consumed = accessibility.onKeyEvent(new KeyEvent(time, time, action, keyCode, 0));
        idle();
        return consumed;
    }

    private boolean press(int keyCode) {
        // Up follows down by 50 ms, and only the down's result is returned.
        long t = SystemClock.uptimeMillis();
        boolean consumed = key(KeyEvent.ACTION_DOWN, keyCode, t);
        key(KeyEvent.ACTION_UP, keyCode, t + 50);
        return consumed;
    }

    private static void lock() {
        TPService.requestNormal("Lock", "Test");
        idle();
    }

    @Test
    public void theFrontAppCrossesTheBridgeAndANoLockAppUnlocks() {
        // After connect the service reports itself as on.
        assertEquals("on", RamPrefs.getString("TPAS.State"));
        AppPrefs.putString("no_lock_apps", "com.example.video");
        lock();
        frontApp("com.example.mail");
        // The front package crossed the bridge into RamPrefs, and a package not in the list keeps
        // the lock.
        assertEquals("com.example.mail", RamPrefs.getString("TPAS.FrontApp"));
        assertEquals("Locked", state());
        // Once an app from no_lock_apps comes to the front, the lock ends.
        frontApp("com.example.video");
        assertEquals("Unlocked", state());
    }

    @Test
    public void theBridgeIsReleasedWhenTheServiceGoes() {
        // Destroying the connected service marks it off and unbinds once.
        accessibility.onDestroy();
        idle();
        assertEquals("off", RamPrefs.getString("TPAS.State"));
        assertEquals(1, shadowOf(app()).getUnboundServiceConnections().size());
        // Gone before its bind connected.
        TPAccessibilityService leaving = Robolectric.buildService(TPAccessibilityService.class).get();
        leaving.onCreate();
        leaving.onDestroy();
        assertEquals(2, shadowOf(app()).getUnboundServiceConnections().size());
    }

    @Test
    public void aKeyPressUnlocksAndVolumeKeysCanBeSwallowed() {
        lock();
        // With volume-down unlocking off and volume blocking on, the key is swallowed and the lock
        // stays.
        AppPrefs.putBoolean("unlock_voldown", false);
        AppPrefs.putBoolean("block_volume_keys", true);
        assertTrue(press(KeyEvent.KEYCODE_VOLUME_DOWN));
        assertEquals("Locked", state());
        // A camera press is not swallowed and unlocks.
        assertFalse(press(KeyEvent.KEYCODE_CAMERA));
        assertEquals("Unlocked", state());
        // Once unlocked, volume down passes through again.
        assertFalse(press(KeyEvent.KEYCODE_VOLUME_DOWN));
    }

    @Test
    public void aKeyHeldUntilTheDelayedReportCountsAsLong() {
        AppPrefs.putBoolean("unlock_back_long", true);
        lock();
        long t = SystemClock.uptimeMillis();
        // A press released after 100 ms and checked 600 ms later does not count as long, so the
        // lock stays.
        key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, t);
        key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK, t + 100);
        later(600);
        assertEquals("Locked", state());
        // A back key still held when the delayed check runs counts as long and unlocks.
        key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, SystemClock.uptimeMillis());
        later(600);
        assertEquals("Unlocked", state());
    }

    @Test
    public void aKeyPressedTwiceLocksAndUnlocks() {
        AppPrefs.putBoolean("unlock_volup", false);
        AppPrefs.putBoolean("unlock_volup_twice", true);
        AppPrefs.putBoolean("lock_volup_twice", true);
        // The first press leaves the state unlocked; a second one 300 ms later makes a double
        // press, which locks.
        press(KeyEvent.KEYCODE_VOLUME_UP);
        assertEquals("Unlocked", state());
        later(300);
        press(KeyEvent.KEYCODE_VOLUME_UP);
        assertEquals("Locked", state());
        // One press that the focused overlay sees too is still one press.
        later(800);
        // The 800 ms gap keeps this press from pairing with the last one; the overlay gets a down
        // with the same time t, and the lock stays, so the two were not counted as a double.
        long t = SystemClock.uptimeMillis();
        press(KeyEvent.KEYCODE_VOLUME_UP);
        overlays().get(0).dispatchKeyEvent(new KeyEvent(t, t, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP, 0));
        idle();
        assertEquals("Locked", state());
        later(800);
        // After another 800 ms the next press is a fresh first press, and one 300 ms later
        // completes a double press that unlocks.
        press(KeyEvent.KEYCODE_VOLUME_UP);
        assertEquals("Locked", state());
        later(300);
        press(KeyEvent.KEYCODE_VOLUME_UP);
        assertEquals("Unlocked", state());
    }

    @Test
    public void theOverlaysOwnKeysFollowTheSameRules() {
        lock();
        android.view.View overlay = overlays().get(0);
        // With default prefs, a volume-up down sent to the overlay itself unlocks.
        overlay.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        idle();
        assertEquals("Unlocked", state());
    }
}

/*
 * Robolectric tests of the donation flow. Without a billing store, the state stays
 * "NotInitialized", nothing counts as donated and the donate buttons stay hidden. A stored
 * "donated" flag opens the donor screen and lets PIN enforcement and the backlight gesture work.
 */
package app.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import app.pin.PinSettings;
import app.settings2.AppPrefs;
import app.settings2.RamPrefs;

import biz.calnenex.team.touchprotector.R;
import biz.calnenex.team.touchprotector.donation.DonateActivity;
import biz.calnenex.team.touchprotector.tpservice.TPService;

import testing.AppTest;

import org.junit.Test;
import org.robolectric.Robolectric;


public class DonationTest extends AppTest {

    @Test
    public void withoutAStoreTheStateMachineWaitsAndNothingIsDonated() {
        idle();
        assertEquals("NotInitialized", RamPrefs.getString("Donation.State"));
        // Even after a connectivity broadcast, the state must stay unchanged.
        app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
        assertEquals("NotInitialized", RamPrefs.getString("Donation.State"));
        assertFalse(AppPrefs.getBoolean("donated"));
        assertNull(DonationManager.getInstance().getSkuDetailsList());

        DonateActivity activity = Robolectric.buildActivity(DonateActivity.class).setup().get();
        assertNotNull(activity.findViewById(R.id.donate_1));
        // The button view exists but must stay GONE, since no SKU details were loaded.
        assertEquals(View.GONE, activity.findViewById(R.id.donate_1).getVisibility());
    }

    @Test
    public void aDonorIsOfferedTheDonateMoreScreenAndTheDonorFeatures() {
        // Set before the activity is built, so it opens on the donor layout.
        AppPrefs.putBoolean("donated", true);
        DonateActivity activity = Robolectric.buildActivity(DonateActivity.class).setup().get();
        assertNotNull(activity.findViewById(R.id.donate_more_1));

        AppPrefs.putString("pin", "1234");
        AppPrefs.putBoolean("require_pin", true);
        assertTrue(PinSettings.isPinEnforced());

        AppPrefs.putBoolean("backlight_gesture", true);
        startService();
        TPService.requestNormal("Lock", "Test");
        // idle() lets the lock request run, so the overlay exists before overlays() is read.
        idle();
        View overlay = overlays().get(0);
        long t = SystemClock.uptimeMillis();
        // A touch goes down at (100, 100) on the first overlay and is held; after 1100 ms of
        // simulated time, the white backlight gesture view must be showing.
        overlay.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
        later(1100);
        assertEquals(View.VISIBLE, overlay.findViewById(R.id.pv_backlight_gesture_white).getVisibility());
    }
}

/*
 * Robolectric tests that drive the lock overlay through its own views. Each test writes AppPrefs
 * and locks with a request on TPService's normal channel. It then feeds the overlay MotionEvents,
 * button clicks or fingerprint results, and checks state() and what the overlay shows. After each
 * action idle() runs before any assertion, so the work queued by a request has run before the
 * checks.
 */
package app.lock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.Configuration;
import android.graphics.Rect;
import android.hardware.fingerprint.FingerprintManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.settings2.AppPrefs;

import biz.calnenex.team.touchprotector.R;
import biz.calnenex.team.touchprotector.fingerprint.FingerprintActivity;
import biz.calnenex.team.touchprotector.tpservice.TPService;

import testing.AppTest;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowFingerprintManager;


public class LockOverlayTest extends AppTest {

    /**
     * Only starts the service; each test locks for itself through lock().
     */
    @Before
    public void startAndLock() {
        startService();
    }

    /**
     * Sends the request, runs queued work and returns the first overlay, so the request has to
     * leave at least one overlay attached for get(0) to succeed.
     */
    private static View lock(String request) {
        TPService.requestNormal(request, "Test");
        idle();
        return overlays().get(0);
    }

    private static void touch(View overlay, int action, long time) {
        // The down time and event time are both the given time, and every event lands at (100,
        // 100) with no meta state; the event comes from the shared pool, so it is recycled once
        // dispatched.
        MotionEvent e = MotionEvent.obtain(time, time, action, 100, 100, 0);
        overlay.dispatchTouchEvent(e);
        e.recycle();
    }

    private static void fiveTouches(View overlay) {
        // Five taps 100 ms apart, each lifted 50 ms after its press: downs at t, t+100 … t+400 and
        // ups at t+50 … t+450, all dispatched before one idle() at the end.
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i < 5; i++) {
            touch(overlay, MotionEvent.ACTION_DOWN, t + i * 100);
            touch(overlay, MotionEvent.ACTION_UP, t + i * 100 + 50);
        }
        idle();
    }

    /**
     * Presses the digits as a user would, so each button must show whole on the screen.
     */
    private static void enterPin(View overlay, String pin) {
        ViewGroup pad = overlay.findViewById(R.id.pinPanel);
        // Each digit is matched by scanning every child of the pad for a button whose text is
        // exactly that digit; a digit with no button is skipped without failing, and every
        // matching button is clicked.
        for (char digit : pin.toCharArray()) {
            for (int i = 0; i < pad.getChildCount(); i++) {
                TextView button = (TextView) pad.getChildAt(i);
                if (!button.getText().toString().equals(String.valueOf(digit))) continue;
                Rect shown = new Rect();
                // getGlobalVisibleRect returns false for a button with no visible part, and the
                // width check then fails if a button is cut off at either side; a cut at the top
                // or bottom would still pass.
                assertTrue(digit + " is off the screen", button.getGlobalVisibleRect(shown));
                assertEquals(button.getWidth(), shown.width());
                button.performClick();
            }
        }
        // The whole PIN is clicked before any queued work runs.
        idle();
    }

    @Test
    public void fiveTouchesRunTheirAction() {
        View overlay = lock("Lock");
        // The pref is written after locking, so the touches show that the action is read when they
        // arrive; with no five_touches_action set, five taps keep the lock and show a toast about
        // turning the screen off.
        AppPrefs.putBoolean("unlock_on_screen_off", true);
        fiveTouches(overlay);
        View toast = overlay.findViewById(R.id.toast_view);
        assertEquals(View.VISIBLE, toast.getVisibility());
        String text = ((TextView) overlay.findViewById(R.id.toast_view_text)).getText().toString();
        assertTrue(text, text.contains("Turn the screen off"));
        assertEquals("Locked", state());

        // Switching the action to unlock makes the next five taps unlock through the same overlay.
        AppPrefs.putString("five_touches_action", "unlock");
        fiveTouches(overlay);
        assertEquals("Unlocked", state());

        // Relocking gives a fresh overlay reference, and with the quit action the five taps end
        // the service.
        overlay = lock("Lock");
        AppPrefs.putString("five_touches_action", "quit");
        fiveTouches(overlay);
        assertTrue(destroyStoppedService());
    }

    @Test
    public void longPressAndPinPadWaitForTheDonation() {
        AppPrefs.putBoolean("longpress_unlocking", true);
        AppPrefs.putBoolean("require_pin", true);
        AppPrefs.putString("pin", "5678");
        View overlay = lock("Lock");
        // Held for 1500 ms without the donated flag, the press still leaves the lock in place.
        touch(overlay, MotionEvent.ACTION_DOWN, SystemClock.uptimeMillis());
        later(1500);
        assertEquals("Locked", state());
        touch(overlay, MotionEvent.ACTION_UP, SystemClock.uptimeMillis());
        // Without the donation the PIN is not enforced: any unlock request unlocks.
        TPService.requestNormal("Unlock", "Test");
        idle();
        assertEquals("Unlocked", state());

        // With the donated flag the same hold keeps the lock but shows the PIN pad, and the right
        // PIN is what unlocks.
        AppPrefs.putBoolean("donated", true);
        overlay = lock("Lock");
        touch(overlay, MotionEvent.ACTION_DOWN, SystemClock.uptimeMillis());
        later(1500);
        assertEquals("Locked", state());
        assertEquals(View.VISIBLE, overlay.findViewById(R.id.pinPanel).getVisibility());
        enterPin(overlay, "5678");
        assertEquals("Unlocked", state());
    }

    @Test
    public void aFingerprintUnlocksAndAResumedScanKeepsGoing() {
        AppPrefs.putBoolean("donated", true);
        AppPrefs.putBoolean("require_fingerprint", true);
        AppPrefs.putString("pin", "1234");
        // Robolectric's fingerprint shadow is set to report hardware and one enrolled fingerprint.
        ShadowFingerprintManager sensor = Shadow.extract(app().getSystemService(FingerprintManager.class));
        sensor.setIsHardwareDetected(true);
        sensor.setDefaultFingerprints(1);
        View overlay = lock("Lock");
        // With a fingerprint required, an unlock request leaves the lock in place and starts the
        // scan screen instead.
        TPService.requestNormal("Unlock", "Test");
        idle();
        assertEquals("Locked", state());
        // The scan screen is built from the very intent the app started, so it gets the same
        // extras.
        ActivityController<FingerprintActivity> scan = Robolectric.buildActivity(FingerprintActivity.class, shadowOf(app()).getNextStartedActivity()).setup();
        sensor.authenticationFails();
        // The screen goes off and on, and turns, during the scan.
        scan.pause().resume();
        Configuration turned = new Configuration(app().getResources().getConfiguration());
        turned.orientation = Configuration.ORIENTATION_LANDSCAPE;
        scan.configurationChange(turned);
        // The failure is shown on the overlay, and it is still shown after the pause, resume and
        // rotation.
        assertEquals("Not recognized", ((TextView) overlay.findViewById(R.id.fingerprint_status)).getText().toString());
        // Success after those lifecycle changes still unlocks, so the scan still reaches the
        // sensor's callbacks after them.
        sensor.authenticationSucceeds();
        idle();
        assertEquals("Unlocked", state());
    }

    @Test
    public void aWrongPinKeepsTheLock() {
        AppPrefs.putBoolean("donated", true);
        AppPrefs.putBoolean("require_pin", true);
        AppPrefs.putString("pin", "1234");
        View overlay = lock("Lock");
        // The unlock request brings up the PIN pad instead of unlocking.
        TPService.requestNormal("Unlock", "Test");
        idle();
        // Eight presses of 9 against the stored 1234 keep the lock and show the Wrong PIN toast.
        enterPin(overlay, "99999999");
        assertEquals("Locked", state());
        assertEquals("Wrong PIN", ((TextView) overlay.findViewById(R.id.toast_view_text)).getText().toString());
    }

    @Test
    public void aDesignRequestShowsTheControlPanel() {
        // A Design request locks and shows the control panel and opacity bar; the close button
        // ends it and unlocks.
        View overlay = lock("Design");
        assertEquals("Locked", state());
        assertEquals(View.VISIBLE, overlay.findViewById(R.id.controlPanel).getVisibility());
        assertEquals(View.VISIBLE, overlay.findViewById(R.id.opacityBar).getVisibility());
        overlay.findViewById(R.id.closeButton).performClick();
        idle();
        assertEquals("Unlocked", state());
    }
}

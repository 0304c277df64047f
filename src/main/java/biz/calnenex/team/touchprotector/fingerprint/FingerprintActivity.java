/*
 * Runs one fingerprint scan on a bare screen and reports each outcome to a Callback supplied by
 * the caller. Callers use the static launch method, which stores the callback and a
 * CancellationSignal in static fields and starts this activity in a new task. onResume then starts
 * the scan once. Success or error reports to the callback, clears the shared signal and closes the
 * screen, while a failed match or a help message only reports and leaves the scan running.
 * cancelAuthentication cancels the stored signal, which stops a running scan or makes the screen
 * close on resume without scanning.
 */
package biz.calnenex.team.touchprotector.fingerprint;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.CancellationSignal;

import biz.calnenex.team.android.AppContext;

public class FingerprintActivity extends Activity {
    /**
     * Shared between the static API and the activity instance. It is set to null after each
     * finished scan so the next launch creates a fresh signal instead of reusing a canceled one.
     */
    private static CancellationSignal cancellationSignal;
    /**
     * Held statically because the activity is started through an Intent and cannot receive the
     * callback directly. It stays set after the scan ends.
     */
    private static Callback callback;
    /**
     * Set once this screen has started its scan, so a later resume does not start another.
     */
    private boolean started = false;

    public interface Callback {
        void onStart();
        void onSucceeded();
        void onFailed();
        void onHelp(int errMsgId, CharSequence helpString);
        void onError(int errMsgId, CharSequence errString);
    }

    /**
     * Returns the value just stored, so passing null returns null.
     */
    public static CancellationSignal setCancellationSignal(CancellationSignal cs) {
        cancellationSignal = cs;
        return cancellationSignal;
    }

    public static Callback getCallback() {
        return callback;
    }

    public static boolean isFingerprintEnrolled() {
        // FingerprintManager exists only from API 23, so older devices report false.
        if (Build.VERSION.SDK_INT < 23) return false;

        FingerprintManager fpManager = (FingerprintManager)AppContext.getInstance().getSystemService(Context.FINGERPRINT_SERVICE);
        if (fpManager == null) return false;
        // Both must hold: a device with a sensor but no enrolled finger gives false.
        return fpManager.isHardwareDetected() && fpManager.hasEnrolledFingerprints();
    }

    public static boolean isFingerprintHardwareDetected() {
        if (Build.VERSION.SDK_INT < 23) return false;

        FingerprintManager fpManager = (FingerprintManager)AppContext.getInstance().getSystemService(Context.FINGERPRINT_SERVICE);
        if (fpManager == null) return false;
        return fpManager.isHardwareDetected();
    }

    public static void launch(Callback cb) {
        callback = cb;
        // An existing signal is kept, so a cancelAuthentication call made before launch still
        // makes the new screen close at once.
        if (null == cancellationSignal) {
            cancellationSignal = new CancellationSignal();
        }
        Context c = AppContext.getInstance();
        Intent i = new Intent(c, FingerprintActivity.class);
        // Needed because the start comes from the application context, not from an activity.
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        c.startActivity(i);
    }

    private boolean startAuthentication() {
        if (Build.VERSION.SDK_INT < 23) return false;

        FingerprintManager manager = (FingerprintManager)getSystemService(FINGERPRINT_SERVICE);
        if (manager == null) return false;

        // Error and success end the scan: they clear the static signal and finish. Failed and help
        // callbacks only report, and the scan goes on.
        FingerprintManager.AuthenticationCallback authCallback = new FingerprintManager.AuthenticationCallback() {
            @Override
            public void onAuthenticationError(int errMsgId, CharSequence errString) {
                FingerprintActivity.getCallback().onError(errMsgId, errString);
                FingerprintActivity.setCancellationSignal(null);
                finish();
            }

            @Override
            public void onAuthenticationFailed() {
                FingerprintActivity.getCallback().onFailed();
            }

            @Override
            public void onAuthenticationHelp(int helpMsgId, CharSequence helpString) {
                FingerprintActivity.getCallback().onHelp(helpMsgId, helpString);
            }

            @Override
            public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
                FingerprintActivity.getCallback().onSucceeded();
                FingerprintActivity.setCancellationSignal(null);
                finish();
            }
        };
        // Passes no crypto object, flags 0 and no handler. The static cancellationSignal is the
        // one that cancelAuthentication later cancels.
        manager.authenticate(null, cancellationSignal, 0, authCallback, null);
        if (callback != null) {
            callback.onStart();
        }
        return true;
    }

    public static void cancelAuthentication() {
        if (null != cancellationSignal) {
            cancellationSignal.cancel();
        }
    }

    @Override
    public void finish() {
        super.finish();
        // Zero animations, so the screen closes without a visible transition.
        overridePendingTransition(0, 0);
    }

    @Override
    public void onResume() {
        super.onResume();
        // onResume runs again after every pause, so this flag keeps a second scan from starting.
        if (started) return;

        // The signal was canceled before the scan started, so the screen closes without scanning.
        if (cancellationSignal.isCanceled()) {
            cancellationSignal = null;
            finish();
            return;
        }
        if (!startAuthentication()) {
            cancellationSignal = null;
            finish();
            return;
        }
        started = true;
    }
}

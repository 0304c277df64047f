package overlay;

import android.os.Handler;
import android.os.Looper;

import app.keys.KeyInterceptor;
import app.lock.ProtectorView;

/**
 * The overlay's side of the accessibility bridge. Both calls come on binder threads.
 */
public class OverlayController {

    public static void refreshOverlay() {
        new Handler(Looper.getMainLooper()).post(ProtectorView::refreshIfShowing);
    }

    /**
     * Answers at once whether the key is consumed; the requests it causes reach the service
     * through RamPrefs, which hands them to the main thread.
     */
    public static boolean dispatchKeyEvent(int action, int keyCode, int repeatCount, boolean isDelayed, long time) {
        return KeyInterceptor.onKeyEvent(action, keyCode, repeatCount, isDelayed, time);
    }
}

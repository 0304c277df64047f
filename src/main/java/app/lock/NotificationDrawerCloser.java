package app.lock;

import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;

import app.bridge.AndroidUtils;
import kotlin.jvm.internal.Intrinsics;
import app.settings2.AppPrefs;
import app.settings2.RamPrefs;

import screenlock.ScreenStateMonitor;

import java.util.Map;

/**
 * Closes the system dialogs repeatedly while the host has no window focus.
 * Started by the "NotificationDrawerCloser.Trigger" RAM prefs key.
 */
public final class NotificationDrawerCloser
    implements ProtectorModule, RamPrefs.RamPrefsListener
{
    public static final NotificationCloserCompanion Companion = new NotificationCloserCompanion();

    public static final class NotificationCloserCompanion
    {
        private NotificationCloserCompanion()
        {
        }

        public void putTrigger(Map<String, String> v)
        {
            // The listener checks only the key name.
            v.put("NotificationDrawerCloser.Trigger", "");
        }
    }

    public static void putTrigger(Map<String, String> v)
    {
        Companion.putTrigger(v);
    }

    private final ProtectorView host;

    public NotificationDrawerCloser(ProtectorView host)
    {
        this.host = host;
    }

    private final Handler handler = new Handler(Looper.getMainLooper());

    private final Runnable pollTask = new Runnable() {
        @Override
        public void run()
        {
            // Below API 26 the task does nothing and does not reschedule itself.
            if (Build.VERSION.SDK_INT < 26) return;

            // stop once the host has the window focus
            if (host.hasWindowFocus()) return;

            // skip if the screen got turned off
            if (!ScreenStateMonitor.syncScreenOn()) return;

            // skip if the keyguard is locked
            if (AndroidUtils.isKeyguardLocked()) return;

            AndroidUtils.sendCloseSystemDialogs();
            // Reposting with no delay repeats on every main-loop pass. Any early return above ends
            // the loop until the next trigger.
            handler.removeCallbacksAndMessages(null);
            handler.post(this);
        }
    };

    @Override
    public void onHide()
    {
        ProtectorModule.ModuleDefaults.onHide(this);
        RamPrefs.removeListener(this);
        // Cancels a pending or repeating run, which would otherwise keep posting itself after
        // hide.
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onAttach()
    {
        ProtectorModule.ModuleDefaults.onAttach(this);
        // Listening starts at attach. A trigger sent before that is not seen.
        RamPrefs.addListener(this);
    }

    @Override
    public void onPostLayout()
    {
        ProtectorModule.ModuleDefaults.onPostLayout(this);
    }

    @Override
    public boolean onTouch(MotionEvent event)
    {
        return ProtectorModule.ModuleDefaults.onTouch(this, event);
    }

    @Override
    public void onShow()
    {
        ProtectorModule.ModuleDefaults.onShow(this);
    }

    @Override
    public void onRamPrefsChanged(String key)
    {
        if (Intrinsics.areEqual("NotificationDrawerCloser.Trigger", key)) {
            // cancel any pending run before scheduling a new one
            handler.removeCallbacksAndMessages(null);

            // wait a while first when the drawer may be shown
            long delay = AppPrefs.getBoolean("show_notification_drawer") ? 2500 : 0;
            // Example: 2500 ms when show_notification_drawer is on, otherwise the first run goes
            // out on the next loop pass.
            handler.postDelayed(pollTask, delay);
        }
    }
}

/*
 * Foreground service that drives the lock state kept in RamPrefs under "TPService.State": Stopped,
 * Unlocked or Locked. Requests arrive as values that sendRequest writes to a request channel. Both
 * the SharedPreferences listener and the RamPrefs listener pass every changed key to
 * onSettingChanged, which hands it to the handler for the current state. The Unlocked handler can
 * lock or stop, the Locked handler can unlock or stop, and both refresh the notification on
 * certain keys. Lock, unlock and notification work always runs on the main thread and is re-posted
 * there when needed.
 */
package biz.calnenex.team.touchprotector.tpservice;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import biz.calnenex.team.android.AppContext;
import biz.calnenex.team.touchprotector.CustomApplication;
import biz.calnenex.team.touchprotector.fingerprint.FingerprintActivity;
import biz.calnenex.team.touchprotector.log.AppLog;
import biz.calnenex.team.touchprotector.nolockapps.NoLockApp;
import biz.calnenex.team.touchprotector.nolockapps.NoLockApps;

import app.lock.ProtectorView;
import app.notify.ServiceNotifier;
import app.settings2.AppPrefs;
import app.settings2.PrefsException;
import app.settings2.RamPrefs;
import app.bridge.AndroidUtils;
import app.pin.PinSettings;
import phonestate.PhoneStateMonitor;
import screenlock.ScreenStateMonitor;
import power.PowerMonitor;

import unlock.UnlockWays;

import java.util.Map;

public class TPService
        extends Service {

    /**
     * Sets the RamPrefs defaults: the normal request channel starts at "None", the state at
     * "Stopped", and the sensors unpaused.
     */
    public static void populateDefaults(Map<String, String> defaults) {
        defaults.put("RequestChannel.Normal", "None");
        defaults.put("TPService.State", "Stopped");
        defaults.put("TPService.LockedBy", null);
        defaults.put("Sensors.Paused", "false");
    }

    public static void start(String by) {
        Context context = AppContext.getInstance();
        Intent serviceIntent = new Intent(context, TPService.class);
        if (by != null) serviceIntent.putExtra("BY", by);
        // From Android O on, the service is started with startForegroundService, which onCreate
        // answers by starting the foreground notification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(serviceIntent);
        }
        else {
            context.startService(serviceIntent);
        }
    }

    public static void stop() {
        Context context = AppContext.getInstance();
        Intent serviceIntent = new Intent(context, TPService.class);
        context.stopService(serviceIntent);
    }

    //-----------------------------------------------------------

    private ServiceNotifier controller;
    private Handler handler = new Handler();

    private SharedPreferences.OnSharedPreferenceChangeListener prefsListener =
            new SharedPreferences.OnSharedPreferenceChangeListener() {
                @Override
                public void onSharedPreferenceChanged(
                        SharedPreferences sharedPreferences,
                        String hkey) {
                    TPService.this.onSettingChanged(hkey);
                }
            };

    private RamPrefs.RamPrefsListener ramListener =
            new RamPrefs.RamPrefsListener() {
                @Override
                public void onRamPrefsChanged(String hkey) {
                    TPService.this.onSettingChanged(hkey);
                }
            };

    //-----------------------------------------------------------

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        controller = new ServiceNotifier(this);
        // The foreground notification comes first so that a startForegroundService start is
        // fulfilled. Both listeners are registered before the state write below, so that write can
        // reach onSettingChanged.
        controller.startForegroundNotification();
        AppPrefs.getPrefs().registerOnSharedPreferenceChangeListener(prefsListener);
        RamPrefs.addListener(ramListener);
        // lastState is seeded with Stopped, so the first transition is logged as Stopped ->
        // Unlocked.
        lastState = "Stopped";
        RamPrefs.setString("TPService.State", "Unlocked");
        // Marking the application initialized last makes TPBridgeService.isEnabled report true,
        // and that gates all work in TPAccessibilityService.
        UnlockWays.register();
        ((CustomApplication) AppContext.getInstance()).markInitialized();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // With START_STICKY the system may restart the service with a null intent; the
        // notification is then not updated here.
        if (intent != null) {
            String by = intent.getStringExtra("BY");
            if (by != null) AppLog.getInstance().debug("Started by " + by);
            controller.updateNotification();
        }
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        ProtectorView.hideImmediately();
        UnlockWays.unregister();
        AppPrefs.getPrefs().unregisterOnSharedPreferenceChangeListener(prefsListener);
        RamPrefs.removeListener(ramListener);
        // The listeners are already removed, so this service does not handle its own write of
        // Stopped.
        RamPrefs.setString("TPService.State", "Stopped");
        stopForeground(true);
    }

    //-----------------------------------------------------------

    private String lastState;

    public void onSettingChanged(String key) {
        // SharedPreferences reports clear() with a null key.
        if (key == null) return;
        // A state change is logged only when the new value differs from the last one seen, for
        // example Unlocked -> Locked. A null or repeated value leaves lastState as it is.
        if (key.equals("TPService.State")) {
            String newState = RamPrefs.getString("TPService.State");
            if (newState != null) {
                if (!newState.equals(lastState)) {
                    AppLog.getInstance().debug("State: " + lastState + " -> " + newState);
                    lastState = newState;
                }
            }
        }

        // Routing uses the state at the time of the call, so the key that changes the state goes
        // to the new state's handler. For example, after lock writes Locked, "TPService.State"
        // reaches lockedHandler, which updates the notification. Stopped routes nowhere, and any
        // other state value throws PrefsException.
        RequestHandler stateKeyChangeHandler = null;
        String state = RamPrefs.getString("TPService.State");
        switch (state) {
            case "Stopped":
                stateKeyChangeHandler = null;
                break;
            case "Locked":
                stateKeyChangeHandler = lockedHandler;
                break;
            case "Unlocked":
                stateKeyChangeHandler = unlockedHandler;
                break;
            default:
                throw new PrefsException("{9EE0C7AB-E685-4BE1-9A97-6A899F83A7B6}");
        }
        if (stateKeyChangeHandler != null) {
            stateKeyChangeHandler.onStateKeyChanged(key);
        }
    }

    //-----------------------------------------------------------

    public abstract class RequestHandler {

        /**
         * value is the literal being looked for, so a channel holding null simply fails to match.
         */
        public boolean matches(String requestChannel, String value) {
            return value.equals(RamPrefs.getString(requestChannel));
        }

        /**
         * All three channels are checked whichever key changed, so a request is seen on any
         * channel that carries it.
         */
        public boolean isRequestChannel(String value) {
            if (matches("RequestChannel.Normal", value)) {
                return true;
            }
            else if (matches("RequestChannel.Proximity", value)) {
                return true;
            }
            else if (matches("RequestChannel.UpsideDown", value)) {
                return true;
            }
            else {
                return false;
            }
        }

        public abstract void onStateKeyChanged(String key);

    }

    private RequestHandler unlockedHandler = new RequestHandler() {
        @Override
        public void onStateKeyChanged(String key) {
            // Request values are checked in a fixed order: Stop, then Lock, Design and Backlight.
            // The channel name goes to requestLock as the key and the lock mode as the value. For
            // example, "Design" on the normal channel gives requestLock("RequestChannel.Normal",
            // "design").
            switch (key) {

                case "RequestChannel.Normal":
                case "RequestChannel.UpsideDown":
                case "RequestChannel.Proximity":
                    if (isRequestChannel("Stop")) {
                        stop();
                    }
                    else if (isRequestChannel("Lock")) {
                        requestLock(key, null);
                    }
                    else if (isRequestChannel("Design")) {
                        requestLock(key, "design");
                    }
                    else if (isRequestChannel("Backlight")) {
                        requestLock(key, "backlight");
                    }
                    break;

                // Changes to these keys only refresh the notification.
                case "TPService.State":
                case "Sensors.Paused":
                case "action_buttons":
                case "show_notices_message":
                case "Notice.Updated":
                    applyControllerSafely();
                    break;
            }
        }
    };

    private RequestHandler lockedHandler = new RequestHandler() {
        @Override
        public void onStateKeyChanged(String key) {
            // While Locked, only Stop, Unlock and UnlockForce requests are acted on. A Lock
            // request does nothing, and "action_buttons" does not refresh the notification here.
            switch (key) {

                case "RequestChannel.Normal":
                case "RequestChannel.UpsideDown":
                case "RequestChannel.Proximity":
                    if (isRequestChannel("Stop")) {
                        stop();
                    }
                    else if (isRequestChannel("Unlock")) {
                        tryUnlock(false);
                    }
                    else if (isRequestChannel("UnlockForce")) {
                        tryUnlock(true);
                    }
                    break;

                case "TPService.State":
                case "Sensors.Paused":
                case "show_notices_message":
                case "Notice.Updated":
                    applyControllerSafely();
                    break;
            }
        }
    };

    //-----------------------------------------------------------

    private void requestLock(final String key, final String value) {
        // Off the main thread, the same call is re-posted to the main-thread handler, so the
        // checks and the overlay always run there.
        if (AndroidUtils.isMainThread()) {
            if (canLock()) lock(key, value);
        }
        else {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    requestLock(key, value);
                }
            });
        }
    }

    private void tryUnlock(final boolean force) {
        if (AndroidUtils.isMainThread()) {
            // canUnlock may start fingerprint or PIN entry instead, and in that case the state
            // stays Locked.
            if (canUnlock(force)) unlock();
        }
        else {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    tryUnlock(force);
                }
            });
        }
    }

    private void applyControllerSafely() {
        if (AndroidUtils.isMainThread()) {
            controller.updateNotification();
        }
        else {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    applyControllerSafely();
                }
            });
        }
    }

    //-----------------------------------------------------------

    private boolean canLock() {
        // Checks run in order, and the first decisive one wins. Without overlay permission, its
        // settings screen is opened and the lock refused. With lock_on_screen_off set, a screen
        // that is off allows the lock before the call, landscape and NoLockApps checks run.
        // Without that setting, a screen that is off refuses.
        if (!AndroidUtils.canDrawOverlays()) {
            AndroidUtils.openOverlayPermissionSettings();
            AppLog.getInstance().debug("Reject: Can't draw overlays");
            return false;
        }

        if (AppPrefs.getBoolean("no_lock_usb") && PowerMonitor.isPluggedIn()) {
            AppLog.getInstance().debug("Reject: No lock on power");
            return false;
        }

        if (AppPrefs.getBoolean("lock_on_screen_off")
                && ScreenStateMonitor.syncScreenOff()) {
            return true;
        }

        if (ScreenStateMonitor.syncScreenOff()) {
            return false;
        }

        if (AppPrefs.getBoolean("unlock_on_call") && PhoneStateMonitor.isCallActive()) {
            AppLog.getInstance().debug("Reject: Unlocking on phone calls");
            return false;
        }

        if (AppPrefs.getBoolean("no_lock_landscape") && AndroidUtils.isLandscape()) {
            AppLog.getInstance().debug("Reject: No lock in landscape mode");
            return false;
        }

        // The front app is the one TPAccessibilityService last reported. A match in NoLockApps
        // blocks the lock only when that entry is enabled.
        String frontApp = RamPrefs.getString("TPAS.FrontApp");
        NoLockApp noLockApp = NoLockApps.getInstance().find(frontApp);
        if ((noLockApp != null) && noLockApp.enabled) {
            AppLog.getInstance().debug("Reject: NoLockApps: " + frontApp);
            return false;
        }
        return true;
    }

    private boolean canUnlock(boolean force) {
        // A forced unlock always succeeds, and so does an unlock from a design or backlight lock.
        // Otherwise, with fingerprint or PIN enforcement, the overlay starts fingerprint or PIN
        // entry and the request is refused; it goes through only when neither can start.
        if (force) return true;
        if (lockedBy != null) return true;
        if (requiresFingerprint()) {
            if (ProtectorView.startFingerprintAuth()) return false;
            return !ProtectorView.startPinAuth();
        }
        if (!PinSettings.isPinEnforced()) return true;
        return !ProtectorView.startPinAuth();
    }

    //--------------------------------------------------------------------------------

    private String lockedBy = null;

    private void lock(String key, String value) {
        // lockedBy holds the lock mode ("design", "backlight", or null for a normal lock), and
        // canUnlock reads it. "TPService.LockedBy" records the channel name instead. The state is
        // written last, after the overlay is shown.
        lockedBy = value;
        ProtectorView.show(this, lockedBy);
        AndroidUtils.vibrateFeedback();
        RamPrefs.setString("TPService.LockedBy", key);
        RamPrefs.setString("TPService.State", "Locked");
    }

    private void unlock() {
        ProtectorView.hide();
        AndroidUtils.vibrateFeedback();
        RamPrefs.setString("TPService.State", "Unlocked");
    }

    //-----------------------------------------------------------

    private boolean requiresFingerprint() {
        // Fingerprint is required only when all five conditions hold: donated, a valid PIN length,
        // require_fingerprint set, hardware present, and a fingerprint enrolled. The first failing
        // check returns false.
        if (!AppPrefs.getBoolean("donated")) return false;
        if (!PinSettings.isPinLengthValid()) return false;
        if (!AppPrefs.getBoolean("require_fingerprint")) return false;
        if (!FingerprintActivity.isFingerprintHardwareDetected()) return false;
        if (!FingerprintActivity.isFingerprintEnrolled()) return false;
        return true;
    }

    //-----------------------------------------------------------

    public static void requestNormal(String key, String value) {
        sendRequest("RequestChannel.Normal", key, value);
    }

    public static void sendRequest(String channel, String key, String value) {
        // The log shows the channel without its common prefix
        String channelName = channel;
        // For example, sendRequest("RequestChannel.Normal", "Lock", "QSTileLock") logs "Request:
        // Lock, Normal, QSTileLock". value is used only in the log.
        if (channel.startsWith("RequestChannel.")) {
            channelName = channel.substring("RequestChannel.".length());
        }
        AppLog.getInstance().debug("Request: " + key + ", " + channelName + ", " + value);
        // The key is written and the channel reset to None straight away, so the request is a
        // short pulse for the listeners and the channel does not keep holding it.
        RamPrefs.setString(channel, key);
        RamPrefs.setString(channel, "None");
    }

}

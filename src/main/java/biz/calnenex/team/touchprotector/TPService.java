/*
 * Runs the app's protection as a started service driven by a small state machine with three
 * states: stopped, waiting and protecting. Callers send an Event through a start intent;
 * onStartCommand pulls the event and trigger out, defaults a missing event to ReqWait, logs it and
 * hands it to the current state. A transition needs the current state's exit check and the next
 * state's enter check to pass, then runs exit, enter and publishes the new state name to RamPrefs.
 * onCreate must run first: it creates the notification channel, sets the stopped state and starts
 * the features.
 */
package biz.calnenex.team.touchprotector;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import biz.calnenex.team.android.BaseApplication;
import biz.calnenex.team.touchprotector.donation.DonationManager;
import biz.calnenex.team.touchprotector.features.LockingOnPhoneCallsFeature;
import biz.calnenex.team.touchprotector.features.PowerConnectionFeature;
import biz.calnenex.team.touchprotector.features.ScreenOffFeature;
import biz.calnenex.team.touchprotector.fingerprint.FingerprintSensorActivity;
import biz.calnenex.team.touchprotector.log.LogFeature;
import biz.calnenex.team.touchprotector.nolockapps.AppsPref;
import biz.calnenex.team.touchprotector.nolockapps.AppsPrefManager;
import biz.calnenex.team.touchprotector.pin.Pin;
import biz.calnenex.team.touchprotector.proximity.ProximityFeature;
import biz.calnenex.team.touchprotector.pv.ProtectorView;
import biz.calnenex.team.touchprotector.shake.ShakeFeature;
import biz.calnenex.team.touchprotector.ui.MainActivity;
import biz.calnenex.team.touchprotector.ui.QuickGuideActivity;
import biz.calnenex.team.touchprotector.upsidedown.UpsideDownFeature;
import biz.calnenex.team.touchprotector.util.Prefs;
import biz.calnenex.team.touchprotector.util.RamPrefs;

public class TPService extends Service {

    /**
     * ReqUpdateNotif and ReqNotifLock are acted on only while waiting; in the other states the
     * base handler ignores them.
     */
    public enum Event {
        ReqStop,
        ReqWait,
        ReqWaitForce,
        ReqProtect,
        ReqPreviewDesign,
        ReqPreviewBacklight,
        ReqUpdateNotif,
        ReqNotifLock,
    }

    /**
     * Written by the base handler before any transition, so enter and the exit and enter checks
     * see the event that asked for the change.
     */
    private Event mEvent;

    /**
     * Saved as the lock trigger when protection starts, so getLockTrigger reports what caused it.
     */
    private String mTrigger;

    /*
     * Start State Pattern
     */

    private State mState;

    /**
     * The default hooks allow every transition and do nothing on entry or exit; concrete states
     * override only what they need.
     */
    private abstract class State {

        // <LifeCycle>

        protected boolean checkEnterCondition() {
            // nothing to do
            return true;
        }

        protected void enter() {
            // nothing to do
        }

        protected boolean checkExitCondition() {
            // nothing to do
            return true;
        }

        protected void exit() {
            // nothing to do
        }

        // </LifeCycle>

        protected void handle(Event event, String trigger) {
            // Must be set before tryToTransitTo, because ProtectingState.enter picks preview modes
            // from mEvent and requireFingerprint and requirePin test it for ReqWaitForce.
            mEvent = event;
            mTrigger = trigger;
            switch (mEvent) {
                case ReqStop:
                    tryToTransitTo(mStoppedState);
                    break;
                case ReqWait:
                case ReqWaitForce:
                    tryToTransitTo(mWaitingState);
                    break;
                case ReqProtect:
                case ReqPreviewDesign:
                case ReqPreviewBacklight:
                    tryToTransitTo(mProtectingState);
                    break;
                default:
                    // do nothing
                    break;
            }
        }

        /**
         * Checks the current state's exit first, then the next state's entry; if either refuses,
         * nothing changes and no hook runs. Both checks can act as well as answer: the protecting
         * checks may ask for overlay permission or open an unlock screen.
         */
        private void tryToTransitTo(State nextState) {
            if (nextState == null) {
                return;
            }
            // Requests for the current state are dropped, so a second ReqProtect while protecting
            // does not restart the overlay.
            if (nextState == this) {
                return; // never transit to myself
            }
            if (!this.checkExitCondition()) {
                return;
            }
            if (!nextState.checkEnterCondition()) {
                return;
            } else {
                // Do exit and entry
                this.exit();
                // mState is switched only after enter returns, so enter still runs while the old
                // state is the current one.
                nextState.enter();
                mState = nextState;
                // Publishes the class name, for example "ProtectingState", which getState returns
                // to other components.
                setState(mState.getClass().getSimpleName());
            }
        }

    }

    /**
     * One instance per state; tryToTransitTo compares states by identity, so these must not be
     * recreated.
     */
    private State mStoppedState = new StoppedState();

    private State mWaitingState = new WaitingState();

    private State mProtectingState = new ProtectingState();

    /*
     * End State Pattern
     */

    /*
     * Public Static Controller
     */

    public static void sendEvent(Event event, String trigger) {
        // Uses the application context, so it can be called from anywhere without a service
        // reference. The action is set to the event name so that intents for different events do
        // not compare as equal.
        Context context = BaseApplication.getInstance();
        Intent intent = new Intent(context, TPService.class);
        intent.setAction(event.toString());
        intent.putExtra("EVENT", event);
        intent.putExtra("TRIGGER", trigger);
        context.startService(intent);
    }

    /**
     * From API 26 on, a service started with startForegroundService is expected to call
     * startForeground soon; in this class only WaitingState.enter does that.
     */
    public static void sendEventFromBackground(Event event, String trigger) {
        Context context = BaseApplication.getInstance();
        Intent intent = new Intent(context, TPService.class);
        intent.setAction(event.toString());
        intent.putExtra("EVENT", event);
        intent.putExtra("TRIGGER", trigger);
        if (Build.VERSION.SDK_INT >= 26) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }

    /*
     * Public Static Reporter
     */

    public static String getState() {
        // Reads the value written by setState, so callers can learn the state without binding to
        // the service.
        return RamPrefs.getInstance().getString("TPService.State");
    }

    public static String getLockTrigger() {
        return RamPrefs.getInstance().getString("TPService.LockTrigger");
    }

    /*
     * Android Service Lifecycle
     */

    @Override
    public void onCreate() {
        // Order matters: the channel must exist before any notification is posted, and mState must
        // be set before onStartCommand dispatches to it.
        initNotification();
        initStateManagement();
        startFeatures();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Scrub out input
        Event event = null;
        String trigger = null;
        if (intent != null) {
            // Under START_STICKY the system may restart the service with a null intent; both
            // values then stay null.
            event = (Event) intent.getSerializableExtra("EVENT");
            trigger = (String) intent.getSerializableExtra("TRIGGER");
        }
        // A missing event becomes ReqWait. For example, after a sticky restart the null intent
        // gives ReqWait, so the service moves from stopped to waiting and shows its foreground
        // notification again.
        if (event == null) {
            event = Event.ReqWait;
        }
        // Produces lines like "Event: ReqProtect by Notification"; the quit button sends no
        // trigger, so its line has no "by" part.
        String log = String.format("Event: " + event.toString());
        if (trigger != null) {
            log += String.format(" by " + trigger);
        }
        LogFeature.getInstance().log(log);
        // Handle input
        mState.handle(event, trigger);
        // Asks the system to recreate the service if it is killed; the null intent that results is
        // handled above.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // Stops the same features that onCreate started.
        stopFeatures();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; all control goes through start intents.
        return null;
    }

    /*
     * General Private Operations
     */

    private void initNotification() {
        // Create NotificationChannel -- Needed for Android O and higher
        if (Build.VERSION.SDK_INT >= 26) {
            // The id "default" must match the setChannelId call in buildNotifToService. The sound
            // is cleared so posting or updating the notification stays silent.
            NotificationChannel channel = new NotificationChannel("default",
                    Utils.resStr(R.string.notif_channel_name),
                    NotificationManager.IMPORTANCE_DEFAULT);
            channel.setShowBadge(false);
            channel.setSound(null, null);
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            if (manager != null) {
                manager.createNotificationChannel(channel);
            }
        }
    }

    /**
     * A non-null event makes a tap on the notification send that event to this service with the
     * trigger "Notification"; a null event gives a notification that does nothing on tap. Below
     * API 24 the app name is the title and the state text is the body; from 24 on, the state text
     * alone is the title.
     */
    private Notification buildNotifToService(Event event, int stringId) {
        Notification.Builder builder = new Notification.Builder(this).setOngoing(true);
        addIcon(builder);
        if (event != null) {
            Intent intentLock = new Intent(this, TPService.class);
            intentLock.setAction(event.toString());
            intentLock.putExtra("EVENT", event);
            intentLock.putExtra("TRIGGER", "Notification");
            // FLAG_CANCEL_CURRENT replaces any earlier pending intent with the same identity, so
            // the tap always carries the latest event.
            PendingIntent pendingIntentLock = PendingIntent.getService(this, 0, intentLock,
                    PendingIntent.FLAG_CANCEL_CURRENT);
            builder.setContentIntent(pendingIntentLock);
        }
        if (Build.VERSION.SDK_INT < 24) {
            builder.setContentTitle(Utils.resStr(R.string.app_name))
                    .setContentText(Utils.resStr(stringId));
        } else {
            builder.setContentTitle(Utils.resStr(stringId));
        }
        if (Build.VERSION.SDK_INT >= 26) {
            builder.setChannelId("default");
        }
        addActions(builder);
        return builder.build();
    }

    private void addIcon(Notification.Builder builder) {
        // Uses the pause icon whenever the sensors are paused, so the icon reflects the pause flag
        // at build time.
        if (RamPrefs.getInstance().getBool("Sensors.Paused")) {
            builder.setSmallIcon(R.drawable.ic_stat_notify_pause);
        } else {
            builder.setSmallIcon(R.drawable.ic_stat_notify);
        }
    }

    /**
     * Maps the action_buttons pref to three action codes and adds buttons in that order. The third
     * code is always 'x', which matches no case, so that switch returns without adding anything.
     * Each layout therefore gets two buttons; for example "sensor_quit" adds pause or resume, then
     * quit. "none" or an unknown value adds no buttons.
     */
    private void addActions(Notification.Builder builder) {
        char action1, action2, action3;
        switch (Prefs.getStringPref("action_buttons")) {
            case "none":
                return;
            case "quit_settings":
                action1 = 'q';
                action2 = 's';
                action3 = 'x';
                break;
            case "guide_settings":
                action1 = 'g';
                action2 = 's';
                action3 = 'x';
                break;
            case "sensor_settings":
                action1 = 'p';
                action2 = 's';
                action3 = 'x';
                break;
            case "sensor_quit":
                action1 = 'p';
                action2 = 'q';
                action3 = 'x';
                break;
            default:
                return;
        }
        switch (action1) {
            case 'g':
                addGuideAction(builder);
                break;
            case 'p':
                addSensorAction(builder);
                break;
            case 'q':
                addQuitAction(builder);
                break;
            case 's':
                addSettingsAction(builder);
                break;
            default:
                return;
        }
        switch (action2) {
            case 'g':
                addGuideAction(builder);
                break;
            case 'p':
                addSensorAction(builder);
                break;
            case 'q':
                addQuitAction(builder);
                break;
            case 's':
                addSettingsAction(builder);
                break;
            default:
                return;
        }
        switch (action3) {
            case 'g':
                addGuideAction(builder);
                break;
            case 'p':
                addSensorAction(builder);
                break;
            case 'q':
                addQuitAction(builder);
                break;
            case 's':
                addSettingsAction(builder);
                break;
            default:
                return;
        }
    }

    private void addGuideAction(Notification.Builder builder) {
        String title = Utils.resStr(R.string.menu_quickguide);
        Intent intent = new Intent(this, QuickGuideActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        builder.addAction(android.R.drawable.ic_menu_help, title, pendingIntent);
    }

    private void addSensorAction(Notification.Builder builder) {
        // The label and broadcast action follow the pause flag as it is when the notification is
        // built. A change only shows after a rebuild, such as ReqUpdateNotif while waiting.
        if (RamPrefs.getInstance().getBool("Sensors.Paused")) {
            String title = Utils.resStr(R.string.menu_resume_sensor);
            Intent intent = new Intent(BaseApplication.getInstance(), StaticReceiver.class);
            intent.setAction("resume_sensor");
            PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
            builder.addAction(R.drawable.ic_stat_notify, title, pendingIntent);
        } else {
            String title = Utils.resStr(R.string.menu_pause_sensor);
            Intent intent = new Intent(BaseApplication.getInstance(), StaticReceiver.class);
            intent.setAction("pause_sensor");
            PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
            builder.addAction(R.drawable.ic_stat_notify, title, pendingIntent);
        }
    }

    private void addQuitAction(Notification.Builder builder) {
        String title = Utils.resStr(R.string.menu_quit);
        // Sends ReqStop with no trigger. Its action differs from the content intent's, so the two
        // pending intents do not replace each other even though both use request code 0.
        Intent intent = new Intent(BaseApplication.getInstance(), TPService.class);
        intent.setAction(Event.ReqStop.toString());
        intent.putExtra("EVENT", Event.ReqStop);
        PendingIntent pendingIntent = PendingIntent.getService(this, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        builder.addAction(R.drawable.ic_stat_notify, title, pendingIntent);
    }

    private void addSettingsAction(Notification.Builder builder) {
        String title = Utils.resStr(R.string.menu_settings);
        Intent intent = new Intent(this, MainActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        builder.addAction(android.R.drawable.ic_menu_preferences, title, pendingIntent);
    }

    /**
     * Sets the stopped state directly instead of entering it, because StoppedState.enter would
     * stop the service that is just starting. It also clears any lock trigger left from an earlier
     * run.
     */
    private void initStateManagement() {
        mState = mStoppedState;
        setLockTrigger(null);
        setState(StoppedState.class.getSimpleName());
    }

    private void updateNotif(Notification notif) {
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            // Uses id 1, the same id as startForeground, so this replaces the foreground
            // notification instead of adding a second one.
            notificationManager.notify(1, notif);
        }
    }

    private void startForeground(Notification notif) {
        startForeground(1, notif);
    }

    /**
     * The same features are stopped in the same order by stopFeatures.
     */
    private void startFeatures() {
        LogFeature.getInstance().start();
        SleepReceiver.getInstance().start();
        PowerConnectionFeature.getInstance().start();
        ProximityFeature.getInstance().start();
        ShakeFeature.getInstance().start();
        UpsideDownFeature.getInstance().start();
        LockingOnPhoneCallsFeature.getInstance().start();
        ScreenOffFeature.getInstance().start();
    }

    private void stopFeatures() {
        LogFeature.getInstance().stop();
        SleepReceiver.getInstance().stop();
        PowerConnectionFeature.getInstance().stop();
        ProximityFeature.getInstance().stop();
        ShakeFeature.getInstance().stop();
        UpsideDownFeature.getInstance().stop();
        LockingOnPhoneCallsFeature.getInstance().stop();
        ScreenOffFeature.getInstance().stop();
    }

    /**
     * Every state change is both stored for getState and written to the log.
     */
    private void setState(String state) {
        RamPrefs ramPrefs = RamPrefs.getInstance();
        ramPrefs.setString("TPService.State", state);
        LogFeature.getInstance().log("State: " + state);
    }

    private void setLockTrigger(String lockTrigger) {
        RamPrefs.getInstance().setString("TPService.LockTrigger", lockTrigger);
    }

    /*
     * Concrete States
     */

    private class StoppedState extends State {

        @Override
        protected void enter() {
            // Removes the foreground notification and stops the service, which leads to onDestroy
            // and stopFeatures. A later event starts a new service through onCreate.
            stopForeground(true);
            stopSelf();
        }

    }

    /**
     * While waiting, the service stays in the foreground. A tap on its notification sends
     * ReqNotifLock, which locks after a configurable delay.
     */
    private class WaitingState extends State {

        /**
         * Bound to the looper of the thread that creates the service; the delayed lock runs there.
         */
        private Handler mHandler = new Handler();

        @Override
        protected void enter() {
            startForeground(buildNotifToService(Event.ReqNotifLock, R.string.notify_waiting_text));
        }

        @Override
        protected void exit() {
            super.exit();
            // Remove pending messages
            mHandler.removeCallbacksAndMessages(null);
        }

        @Override
        protected void handle(Event event, String trigger) {
            // These two events are handled here without calling the base handler, so mEvent and
            // mTrigger keep their earlier values for them.
            switch (event) {
                case ReqUpdateNotif:
                    updateNotif(buildNotifToService(Event.ReqNotifLock, R.string.notify_waiting_text));
                    break;
                case ReqNotifLock:
                    // The delay is in milliseconds; for example, 3000 locks three seconds after
                    // the tap.
                    int delay = Prefs.getIntPref("notif_lock_delay");
                    // A new tap cancels the earlier timer, so repeated taps restart the delay
                    // instead of queuing several locks.
                    mHandler.removeCallbacksAndMessages(null);
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Goes back through a start intent instead of changing state directly,
                            // so the lock is logged and passes the usual enter checks.
                            sendEvent(Event.ReqProtect, "ReqNotifLock");
                        }
                    }, delay);
                    break;
                default:
                    super.handle(event, trigger);
                    break;
            }
        }

    }

    private class ProtectingState extends State {

        /**
         * Remembers the event that started protection. mEvent changes with every later event, but
         * the auth checks need to know whether this lock is a preview.
         */
        private Event mLockEvent;

        /**
         * The checks run in order and the first match decides. Missing overlay permission and the
         * USB exclusion come before the forced cases. The forced call and screen-off locks come
         * before the screen-on, keyguard, call, landscape and app exclusions. For example, with
         * lock_on_call set during a call, the lock starts even in landscape with no_lock_landscape
         * set, and even with unlock_on_call set.
         */
        @Override
        protected boolean checkEnterCondition() {
            // Can protect?
            if (!Utils.canDrawOverlays()) {
                // Starts the permission request and refuses this time; a later request must try
                // again.
                Utils.requestDrawOverlays();
                return false;
            }
            // Not protect when USB...?
            if (Prefs.getBoolPref("no_lock_usb") && Utils.isPowerConnected()) {
                return false;
            }
            // Force protect when On the air
            if (Prefs.getBoolPref("lock_on_call")
                    && Utils.isPhoneCalling()) {
                return true;
            }
            // Force protect when Screen off
            if (Prefs.getBoolPref("lock_on_screen_off") && !Utils.isScreenOn()) {
                return true;
            }
            // Im in Screen on
            if (!Utils.isScreenOn()) {
                // When the screen is off and the forced screen-off case did not apply, the lock is
                // refused.
                return false;
            }
            // Im in Unlockable and Keyguarded
            if (Prefs.getBoolPref("unlockable_keyguarded") && Utils.isKeyguarded()) {
                return false;
            }
            // Im on the air, but not Receive-Mode?
            if (Prefs.getBoolPref("unlock_on_call") && Utils.isPhoneCalling()) {
                return false;
            }
            // Not protect in Landscape?
            if (Prefs.getBoolPref("no_lock_landscape") && Utils.isLandscape()) {
                return false;
            }
            // Not protect while an excluded app is in front
            String topPackage = RamPrefs.getInstance().getString("Tpas.FrontApp");
            // A package with no saved prefs gives null and does not block the lock.
            AppsPref appsPref = AppsPrefManager.getInstance().getAppsPref(topPackage);
            if (appsPref != null && appsPref.no_lock) {
                return false;
            }
            // I can protect! Protect me!!
            return true;
        }

        /**
         * Leaving protection is allowed only when no auth is required, or when no auth screen
         * could be started. When fingerprint or pin auth starts, the method returns false and the
         * service stays protecting. If fingerprint auth cannot start, pin auth is tried; if that
         * also cannot start, the exit is allowed.
         */
        @Override
        protected boolean checkExitCondition() {
            if (requireFingerprint()) {
                // Try fingerprint sensor auth
                if (ProtectorView.startFingerprintAuth()) {
                    return false;
                }
                // Cannot try fingerprint auth -> Try pin auth
                return !ProtectorView.startPinAuth();
            }
            if (requirePin()) {
                // Try pin auth
                return !ProtectorView.startPinAuth();
            }
            // No need auth-requirements
            return true;
        }

        /**
         * ReqWaitForce is read from mEvent, the event asking to leave, while the preview checks
         * read mLockEvent, the event that started protection. Fingerprint auth needs donated
         * status, a registered pin, the require_fingerprint pref, sensor hardware and at least one
         * enrolled fingerprint.
         */
        private boolean requireFingerprint() {
            // Weird triggers
            if (Event.ReqWaitForce == mEvent) {
                return false;
            }
            // Preview mode
            if (Event.ReqPreviewDesign == mLockEvent) {
                return false;
            }
            if (Event.ReqPreviewBacklight == mLockEvent) {
                return false;
            }
            // Not donated now
            if (DonationManager.Status.Donated != DonationManager.getInstance().getStatus()) {
                return false;
            }
            // Pin is not set
            if (!Pin.isPinRegistered()) {
                return false;
            }
            // Fingerprint auth is disabled
            if (!Prefs.getBoolPref("require_fingerprint")) {
                return false;
            }
            // No fingerprint sensor
            if (!FingerprintSensorActivity.isHardwareDetected()) {
                return false;
            }
            // No registered fingerprint
            if (!FingerprintSensorActivity.hasEnrolledFingerprints()) {
                return false;
            }
            // Okay, try fingerprint authentication
            return true;
        }

        /**
         * Uses the same gates as requireFingerprint, minus the fingerprint checks, and is keyed on
         * the require_pin pref.
         */
        private boolean requirePin() {
            // Weird triggers
            if (Event.ReqWaitForce == mEvent) {
                return false;
            }
            // Preview mode
            if (Event.ReqPreviewDesign == mLockEvent) {
                return false;
            }
            if (Event.ReqPreviewBacklight == mLockEvent) {
                return false;
            }
            // Not donated now
            if (DonationManager.Status.Donated != DonationManager.getInstance().getStatus()) {
                return false;
            }
            // Pin is not set
            if (!Pin.isPinRegistered()) {
                return false;
            }
            // Pin auth is disabled
            if (!Prefs.getBoolPref("require_pin")) {
                return false;
            }
            // Okay, try pin authentication
            return true;
        }

        @Override
        protected void enter() {
            // The two preview events open the overlay in "design" or "backlight" mode; every other
            // event opens the normal overlay.
            switch (mEvent) {
                case ReqPreviewDesign:
                    ProtectorView.startOverlaying(TPService.this, "design");
                    break;
                case ReqPreviewBacklight:
                    ProtectorView.startOverlaying(TPService.this, "backlight");
                    break;
                default:
                    ProtectorView.startOverlaying(TPService.this, null);
                    break;
            }
            // The protecting notification has no tap event, so a tap does nothing while locked.
            updateNotif(buildNotifToService(null, R.string.notify_protecting_text));
            Utils.vibrate();
            // Recorded after the overlay starts, so the auth checks later see the event that
            // started this lock.
            mLockEvent = mEvent;
            setLockTrigger(mTrigger);
        }

        @Override
        protected void exit() {
            // Removes the overlay and vibrates, matching the vibration on entry. The waiting text
            // is restored by WaitingState.enter if the next state is waiting.
            ProtectorView.stopOverlaying();
            Utils.vibrate();
        }

    }

    /*
     * End Concrete States
     */

}

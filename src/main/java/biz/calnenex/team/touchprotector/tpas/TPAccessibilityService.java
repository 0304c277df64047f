/*
 * Accessibility service that feeds the touch protector through TPBridgeService. It binds to that
 * service lazily, reports the foreground package, sets "NotificationDrawerCloser.Trigger" while
 * TPService is Locked, and passes key events to the overlay through scheduleHide. Every remote
 * call first goes through isRemoteActive, which starts a bind when there is none and reports
 * inactive until onServiceConnected has stored the bridge. The bridge and the connecting flag
 * together stop duplicate binds, and onDestroy releases whichever of the two is held.
 */
package biz.calnenex.team.touchprotector.tpas;

import android.accessibilityservice.AccessibilityService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.accessibility.AccessibilityEvent;

import biz.calnenex.team.android.AppContext;

import java.util.Map;

import app.bridge.TouchProtectorBridge;
import app.bridge.AndroidUtils;

public class TPAccessibilityService
        extends AccessibilityService {

    /**
     * Sets the RamPrefs defaults for the keys this service writes: no front app yet, and state
     * "off".
     */
    public static void populateDefaults(Map<String, String> defaults) {
        defaults.put("TPAS.FrontApp", null);
        defaults.put("TPAS.State", "off");
    }

    //--------------------------------------------------------------------------------

    public static boolean isTouchProtectorActive() {
        return AndroidUtils.isServiceEnabled("biz.calnenex.team.touchprotector");
    }

    //--------------------------------------------------------------------------------

    private static final int KEYDOWN_HIDE_DELAY_MS = 500;

    //--------------------------------------------------------------------------------

    private TouchProtectorBridge bridge;
    private Handler handler = new Handler();
    private KeyEvent pendingKeyEvent;
    private boolean connecting = false;

    //--------------------------------------------------------------------------------

    private ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // Storing the bridge makes it usable, and "TPAS.State" flips to "on". A remote failure
            // here is ignored, and the bridge stays stored.
            bridge = TouchProtectorBridge.BridgeStub.asInterface(iBinder);
            connecting = false;
            try {
                bridge.setValue("TPAS.State", "on");
            } catch (RemoteException e) {
                //Do nothing
            }
        }
        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Clearing the bridge makes the next isRemoteActive call start a new bind.
            bridge = null;
            connecting = false;
        }
    };

    //--------------------------------------------------------------------------------

    private void bindBridge() {
        // bindService returns true when a bind is under way. connecting then stays true until a
        // connection callback clears it, and repeated calls in the meantime do nothing.
        if (bridge != null) return;
        if (connecting) return;
        connecting = bindService(
                new Intent(AppContext.getInstance(), TPBridgeService.class),
                connection,
                Context.BIND_AUTO_CREATE);
    }

    //--------------------------------------------------------------------------------

    @Override
    public void onCreate() {
        super.onCreate();
        bindBridge();
    }

    @Override
    public void onDestroy() {
        if (bridge != null) {
            try {
                // The overlay is refreshed and the state marked "off" before unbinding, while the
                // bridge can still be called.
                bridge.refresh();
                bridge.setValue("TPAS.State", "off");
            } catch (RemoteException e) {
                //Do nothing
            }
            unbindService(connection);
        } else if (connecting) {
            // A bind still in flight is released too.
            unbindService(connection);
        }
        super.onDestroy();
    }

    //--------------------------------------------------------------------------------

    private boolean isRemoteActive() {
        // Binding is asynchronous, so the first call with no bridge returns false. Callers simply
        // skip their work until the bridge is connected.
        try {
            if (bridge == null) {
                bindBridge();
                return false;
            }
            return bridge.isEnabled();
        } catch (RemoteException e) {
            return false;
        }
    }

    //--------------------------------------------------------------------------------

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        if (!isRemoteActive()) return;

        try {
            // Events are ignored while TPService is Stopped, while the screen is off or under the
            // keyguard, and when the event carries no package name.
            Map<String, String> status = bridge.getStatus();
            if (status == null) return;
            String state = status.get("TPService.State");
            if ("Stopped".equals(state)) return;

            if (!AndroidUtils.isScreenOn()) return;
            if (AndroidUtils.isKeyguardLocked()) return;

            CharSequence pkgSequence = event.getPackageName();
            if (pkgSequence == null) return;
            String pkg = pkgSequence.toString();

            onFrontAppChanged(pkg, state);
            triggerDrawerCloser(pkg, state, event);
        } catch (RemoteException e) {
            //Do nothing
        }
    }

    //--------------------------------------------------------------------------------

    private void onFrontAppChanged(String pkg, String state) throws RemoteException {
        // The app's own package while Locked and the system UI are not recorded. This way
        // "TPAS.FrontApp" keeps the last other app, which TPService.canLock looks up in
        // NoLockApps.
        if ("biz.calnenex.team.touchprotector".equals(pkg) && "Locked".equals(state)) return;
        if ("com.android.systemui".equals(pkg)) return;
        bridge.setValue("TPAS.FrontApp", pkg);
    }

    //--------------------------------------------------------------------------------

    private void triggerDrawerCloser(String pkg, String state, AccessibilityEvent event) throws RemoteException {
        // This fires only on Android O and later, only while TPService is "Locked", and only for
        // window state or content changes from the system UI or "android" packages. The bridge
        // then writes "tpas" to "NotificationDrawerCloser.Trigger".
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        if (!"Locked".equals(state)) return;
        if (!"com.android.systemui".equals(pkg) && !"android".equals(pkg)) return;

        int eventType = event.getEventType();
        if ((eventType == AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED)
                || (eventType == AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED)) {
            bridge.setValue("NotificationDrawerCloser.Trigger", "tpas");
        }
    }

    //--------------------------------------------------------------------------------

    @Override
    public boolean onKeyEvent(KeyEvent event) {
        // A key held down for 500 ms (KEYDOWN_HIDE_DELAY_MS) produces a second, delayed
        // scheduleHide call with isDelayed true and the current uptime. Releasing the key earlier,
        // say at 300 ms, cancels that call through removeCallbacksAndMessages. Each new key down
        // also cancels any earlier pending call, so only the latest one is kept.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            pendingKeyEvent = event;
            handler.removeCallbacksAndMessages(null);
            handler.postDelayed(
                    new Runnable() {
                        @Override
                        public void run() {
                            if (isRemoteActive()) {
                                try {
                                    bridge.scheduleHide(
                                            pendingKeyEvent.getAction(),
                                            pendingKeyEvent.getKeyCode(),
                                            pendingKeyEvent.getRepeatCount(),
                                            true,
                                            SystemClock.uptimeMillis());
                                } catch (RemoteException e) {
                                    //Do nothing
                                }
                            }
                        }
                    },
                    KEYDOWN_HIDE_DELAY_MS);
        }
        else if (KeyEvent.ACTION_UP == event.getAction()) {
            handler.removeCallbacksAndMessages(null);
        }

        // Every key event is also passed on at once with isDelayed false. If the overlay consumes
        // it, the event is swallowed; otherwise the default handling decides.
        boolean consumed = false;
        if (isRemoteActive()) {
            try {
                consumed = bridge.scheduleHide(
                        event.getAction(),
                        event.getKeyCode(),
                        event.getRepeatCount(),
                        false,
                        event.getEventTime());
            } catch (RemoteException e) {
                //Do nothing
            }
        }
        if (!consumed) {
            return super.onKeyEvent(event);
        }
        else {
            return consumed;
        }
    }

    @Override
    public void onInterrupt() {

    }

}

/*
 * Bound service whose binder is the TouchProtectorBridge stub that TPAccessibilityService calls.
 * Each method maps onto app state. isEnabled reports whether CustomApplication has been marked
 * initialized, which TPService.onCreate does. refresh and scheduleHide go to OverlayController,
 * setValue writes RamPrefs, and getStatus reads it.
 */
package biz.calnenex.team.touchprotector.tpas;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;

import biz.calnenex.team.android.AppContext;
import biz.calnenex.team.touchprotector.CustomApplication;
import biz.calnenex.team.touchprotector.log.AppLog;

import app.settings2.RamPrefs;

import app.bridge.TouchProtectorBridge;
import overlay.OverlayController;

import java.util.HashMap;
import java.util.Map;

public class TPBridgeService
        extends Service {

    private Handler handler = new Handler();

    private TouchProtectorBridge.BridgeStub binder = new TouchProtectorBridge.BridgeStub() {
        @Override
        public boolean isEnabled() {
            return ((CustomApplication) AppContext.getInstance()).isInitialized();
        }
        @Override
        public void refresh() {
            OverlayController.refreshOverlay();
        }
        @Override
        public void setValue(final String key, final String value) {
            // The write is posted to the handler built with the service, so the RamPrefs change
            // and the listeners it reaches run on the service's main thread rather than the
            // caller's. setValue returns before the write happens.
            handler.post(
                    new Runnable() {
                        @Override
                        public void run() {
                            RamPrefs.setString(key, value);
                        }
                    });
        }
        @Override
        public boolean scheduleHide(
                int keyEventAction,
                int keyEventkeyCode,
                int keyEventrepeatCount,
                boolean isDelayed,
                long keyEventDownTime) {
            // Returns whether OverlayController consumed the key event. When this is true, the
            // accessibility service swallows the key.
            return OverlayController.dispatchKeyEvent(
                    keyEventAction,
                    keyEventkeyCode,
                    keyEventrepeatCount,
                    isDelayed,
                    keyEventDownTime);
        }
        @Override
        public void notifyEvent(String eventName) {
            AppLog.getInstance().debug(eventName);
        }
        @Override
        public Map<String, String> getStatus() {
            // Each call builds a new map holding only "TPService.State".
            Map<String, String> status = new HashMap<>();
            status.put("TPService.State", RamPrefs.getString("TPService.State"));
            return status;
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

}

/*
 * Keeps the RAM preference "Screen.State" holding "On" or "Off" in step with the display. Between
 * start() and stop(), a broadcast receiver writes the new value on each screen-on or screen-off
 * broadcast. The static sync methods let other code read the live display state at any time and
 * repair a stale stored value first. Writes happen only when the stored value differs, so an
 * unchanged screen state leaves the preference untouched. stop() should only follow start(),
 * because Android rejects unregistering a receiver that was never registered.
 */
package screenlock;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import app.bridge.AndroidUtils;
import app.settings2.RamPrefs;

import biz.calnenex.team.android.AppContext;
import biz.calnenex.team.touchprotector.log.AppLog;

import java.util.Map;

import core.Lifecycle;

/**
 * Screen state monitor.
 */
public class ScreenStateMonitor
        implements Lifecycle {

    /**
     * Writes the live state, not the stored one, under the same key, so the map can seed
     * "Screen.State" before any broadcast arrives.
     */
    public static void putScreenState(Map<String, String> out_state) {
        out_state.put("Screen.State",
                AndroidUtils.isScreenOn() ? "On" : "Off"
        );
    }

    /**
     * Returns true when the display is off. Example: if nothing is stored yet, "Off".equals(null)
     * is false, so an off screen makes the two values differ and "Off" is written.
     */
    public static boolean syncScreenOff() {
        final boolean screenOff = !AndroidUtils.isScreenOn();
        final boolean screenOff_ram = "Off".equals(RamPrefs.getString("Screen.State"));
        if (screenOff != screenOff_ram) {
            RamPrefs.setString("Screen.State", !!screenOff ? "Off" : "On");
        }
        return screenOff;
    }

    /**
     * Mirror of syncScreenOff: returns true when the display is on and rewrites the stored value
     * only if it disagrees.
     */
    public static boolean syncScreenOn() {
        final boolean screenOn = AndroidUtils.isScreenOn();
        final boolean screenOn_ram = "On".equals(RamPrefs.getString("Screen.State"));
        if (screenOn != screenOn_ram) {
            RamPrefs.setString("Screen.State", !!screenOn ? "On" : "Off");
        }
        return screenOn;
    }

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Switching on a null String would throw NullPointerException, so intents without an
            // action are dropped first.
            if (action == null) {
                return;
            }
            switch (action) {
                case Intent.ACTION_SCREEN_ON: {
                    AppLog.getInstance().debug("Screen: On");
                    if (!"On".equals(RamPrefs.getString("Screen.State"))) {
                        RamPrefs.setString("Screen.State", "On");
                    }
                } break;
                case Intent.ACTION_SCREEN_OFF: {
                    AppLog.getInstance().debug("Screen: Off");
                    if (!"Off".equals(RamPrefs.getString("Screen.State"))) {
                        RamPrefs.setString("Screen.State", "Off");
                    }
                } break;
                // The filter only admits the two screen actions, so other actions are ignored.
                default: {
                }
            }
        }
    };

    private void registerScreenReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        // Screen on/off broadcasts are only delivered to receivers registered in code, which is
        // why no manifest entry could replace this call.
        AppContext.getInstance().registerReceiver(receiver, filter);
    }

    private void unregisterScreenReceiver() {
        AppContext.getInstance().unregisterReceiver(receiver);
    }

    //
    // Lifecycle
    //

    @Override
    public void start() {
        registerScreenReceiver();
    }

    @Override
    public void stop() {
        unregisterScreenReceiver();
    }
}

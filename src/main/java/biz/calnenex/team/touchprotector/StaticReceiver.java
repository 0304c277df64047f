/*
 * Turns system broadcasts and the app's own notification actions into TPService requests or
 * RamPrefs flags. Boot and package-replaced start the service, tagged "Boot" or "AppUpdated", but
 * only when "auto_start" is on and RamPrefs holds "Stopped" as the service state. The notification
 * lock is posted through the handler after the "notif_lock_delay" delay. Quit asks the service to
 * stop. Pause and resume only flip "Sensors.Paused".
 */
package biz.calnenex.team.touchprotector;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import biz.calnenex.team.touchprotector.log.AppLog;
import biz.calnenex.team.touchprotector.tpservice.TPService;

import app.settings2.AppPrefs;
import app.settings2.RamPrefs;

public class StaticReceiver extends BroadcastReceiver {

    /**
     * Created with the constructor's thread looper; it runs the delayed lock after onReceive has
     * already returned.
     */
    private Handler handler = new Handler();

    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();

        if (Intent.ACTION_BOOT_COMPLETED.equals(action)) {

            boolean state = AppPrefs.getBoolean("auto_start");
            if (!state) return;

            // state is reused: it is now true only when the stored service state is exactly
            // "Stopped", so any other or missing value starts nothing.
            state = "Stopped".equals(RamPrefs.getString("TPService.State"));
            if (state)
                TPService.start("Boot");

        } else if (Intent.ACTION_MY_PACKAGE_REPLACED.equals(action)) {

            boolean state = AppPrefs.getBoolean("auto_start");
            if (!state) return;

            state = "Stopped".equals(RamPrefs.getString("TPService.State"));
            if (state)
                TPService.start("AppUpdated");

        } else if ("biz.calnenex.team.touchprotector.notification".equals(action)) {

            // The delay is in milliseconds, as postDelayed expects; a value of 500 locks half a
            // second after the notification action.
            int delay = AppPrefs.getInt("notif_lock_delay");

            Runnable lockFromNotification = new Runnable() {
                @Override
                public void run() {
                    TPService.requestNormal("Lock", "Notification");
                }
            };

            handler.postDelayed(lockFromNotification, delay);

        } else if ("biz.calnenex.team.touchprotector.quit".equals(action)) {

            TPService.requestNormal("Stop", "Notification");

        } else if ("biz.calnenex.team.touchprotector.pause_sensor".equals(action)) {

            AppLog.getInstance().debug("Notification: Sensors Off");
            // The receiver only records the flag in RamPrefs; the sensor code is left to read
            // "Sensors.Paused" itself.
            RamPrefs.setBoolean("Sensors.Paused", true);

        } else if ("biz.calnenex.team.touchprotector.resume_sensor".equals(action)) {

            AppLog.getInstance().debug("Notification: Sensors On");
            RamPrefs.setBoolean("Sensors.Paused", false);

        }
    }
}

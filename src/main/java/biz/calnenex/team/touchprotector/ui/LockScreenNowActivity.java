/*
 * Sends a lock request at once when the service is running. When RamPrefs "TPService.State" reads
 * "Stopped", it waits for the starting service to report "Unlocked" first. The activity finishes
 * right away either way and never shows a window of its own.
 */
package biz.calnenex.team.touchprotector.ui;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

import app.settings2.RamPrefs;

import biz.calnenex.team.android.AppContext;
import biz.calnenex.team.touchprotector.tpservice.TPService;

/**
 * Launcher entry that locks at once, starting the protection service first when it is stopped.
 */
public class LockScreenNowActivity extends Activity {

    /**
     * Shows or hides the launcher entry.
     */
    public static void setEnabled(boolean enabled) {
        Context context = AppContext.getInstance();
        // DONT_KILL_APP keeps the running process alive while the component state changes.
        context.getPackageManager().setComponentEnabledSetting(new ComponentName(context, LockScreenNowActivity.class),
                enabled ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if ("Stopped".equals(RamPrefs.getString("TPService.State"))) {
            // Locks as soon as the starting service reports "Unlocked".
            RamPrefs.addListener(new RamPrefs.RamPrefsListener() {
                @Override
                public void onRamPrefsChanged(String key) {
                    // The listener hears every RamPrefs key, so both the key and its value are
                    // checked. It removes itself before asking for the lock, so a later "Unlocked"
                    // cannot trigger a second lock.
                    if ("TPService.State".equals(key) && "Unlocked".equals(RamPrefs.getString(key))) {
                        RamPrefs.removeListener(this);
                        TPService.requestNormal("Lock", "LockScreenNow");
                    }
                }
            });
            // The listener is added before the service is started, so the service's first state
            // change after starting is heard.
            TPService.start("LockScreenNow");
        } else {
            TPService.requestNormal("Lock", "LockScreenNow");
        }
        // finish() runs in both branches straight away; the listener added above lives on after
        // the activity is gone.
        finish();
    }
}

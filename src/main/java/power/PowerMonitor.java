/*
 * Reading the sticky ACTION_BATTERY_CHANGED intent through a null receiver registers nothing, so
 * nothing needs to be unregistered.
 */
package power;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

import biz.calnenex.team.android.AppContext;

/**
 * The power connection, read from the sticky battery broadcast.
 */
public class PowerMonitor {

    public static boolean isPluggedIn() {
        Intent battery = AppContext.getInstance().registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        // EXTRA_PLUGGED is 0 on battery; any nonzero source counts as plugged in, and a missing
        // intent counts as not plugged in.
        return battery != null && battery.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0;
    }
}

/*
 * Quick Settings tile that toggles the in-memory "Sensors.Paused" flag and shows a resume or pause
 * icon and label to match it. A tap only flips the flag in RamPrefs. The tile redraws through
 * onRamPrefsChanged, which this service receives only between onStartListening and
 * onStopListening. ComponentToggle turns this tile's component on or off in the package manager
 * without killing the app.
 */
package biz.calnenex.team.touchprotector.qstile;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.drawable.Icon;
import android.service.quicksettings.TileService;

import biz.calnenex.team.android.AppContext;
import biz.calnenex.team.touchprotector.R;
import biz.calnenex.team.touchprotector.log.AppLog;

import app.settings2.RamPrefs;

import app.bridge.AndroidUtils;

public final class QSTileSensorService
        extends TileService
        implements RamPrefs.RamPrefsListener {

    public static final ComponentToggle switcher = new ComponentToggle();

    public static final void setEnabled(boolean enabled) {
        switcher.setComponentEnabled(enabled);
    }

    private final void refreshTile() {
        // While paused, the tile offers to resume; otherwise it offers to pause. The final
        // updateTile is what makes the new icon and label appear.
        if (RamPrefs.getBoolean("Sensors.Paused")) {
            getQsTile().setIcon(Icon.createWithResource(this, R.drawable.ic_qstile_resume));
            getQsTile().setLabel(AndroidUtils.getString(R.string.qstile_resume_label));
        }
        else {
            getQsTile().setIcon(Icon.createWithResource(this, R.drawable.ic_qstile_pause));
            getQsTile().setLabel(AndroidUtils.getString(R.string.qstile_pause_label));
        }
        getQsTile().updateTile();
    }

    @Override
    public void onClick() {
        // The new value is the inverse of the current one. For example, "Sensors.Paused" true
        // gives false, which is logged as Sensors On.
        boolean paused = false;
        if (RamPrefs.getBoolean("Sensors.Paused")) {
            AppLog.getInstance().debug("QSTileSensor: Sensors On");
            paused = false;
        }
        else {
            AppLog.getInstance().debug("QSTileSensor: Sensors Off");
            paused = true;
        }
        RamPrefs.setBoolean("Sensors.Paused", paused);
    }

    @Override
    public void onRamPrefsChanged(String hkey) {
        if ("Sensors.Paused".equals(hkey)) {
            refreshTile();
        }
    }

    @Override
    public void onStartListening() {
        // Refreshing before adding the listener brings the tile up to date with any change made
        // while it was not listening.
        refreshTile();
        RamPrefs.addListener(this);
        super.onStartListening();
    }

    @Override
    public void onStopListening() {
        // This removal pairs with the add in onStartListening, so a tile that is not listening
        // gets no further change callbacks.
        RamPrefs.removeListener(this);
        super.onStopListening();
    }

    public static final class ComponentToggle {

        private ComponentToggle() {}

        public final void setComponentEnabled(boolean enabled) {
            Context context = AppContext.getInstance();
            PackageManager packageManager = context.getPackageManager();
            ComponentName componentName = new ComponentName(context, QSTileSensorService.class);
            packageManager.setComponentEnabledSetting(componentName,
                    enabled ?
                            PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                            :
                            PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                    PackageManager.DONT_KILL_APP);
        }

    }

}

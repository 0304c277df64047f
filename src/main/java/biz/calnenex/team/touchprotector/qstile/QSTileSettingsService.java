/*
 * Quick Settings tile that opens MainActivity on a tap and then calls
 * AndroidUtils.sendCloseSystemDialogs. ComponentToggle, through the shared switcher or setEnabled,
 * turns this tile's service component on or off without killing the app.
 */
package biz.calnenex.team.touchprotector.qstile;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.service.quicksettings.TileService;

import biz.calnenex.team.android.AppContext;
import biz.calnenex.team.touchprotector.ui.MainActivity;

import app.bridge.AndroidUtils;

public final class QSTileSettingsService extends TileService {

    public static final ComponentToggle switcher = new ComponentToggle();

    public static final void setEnabled(boolean enabled) {
        switcher.setComponentEnabled(enabled);
    }

    @Override
    public void onClick() {
        Intent intent = new Intent(this, MainActivity.class);
        // FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from a service context
        // rather than from another activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);

        AndroidUtils.sendCloseSystemDialogs();
    }

    public static final class ComponentToggle {

        private ComponentToggle() {}

        public final void setComponentEnabled(boolean enabled) {
            Context context = AppContext.getInstance();
            PackageManager packageManager = context.getPackageManager();
            ComponentName componentName = new ComponentName(context, QSTileSettingsService.class);
            // Disabling the component makes this tile service unavailable to the system.
            // DONT_KILL_APP keeps the app's process running through the change.
            packageManager.setComponentEnabledSetting(componentName,
                    enabled ?
                            PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                            :
                            PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                    PackageManager.DONT_KILL_APP);
        }

    }

}

/*
 * Quick Settings tile that, when tapped, sends a "Lock" request on the normal request channel to
 * TPService and then calls AndroidUtils.sendCloseSystemDialogs. The nested ComponentToggle,
 * reached through the shared switcher instance or setEnabled, turns this tile's service component
 * on or off in the package manager without killing the app.
 */
package biz.calnenex.team.touchprotector.qstile;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.service.quicksettings.TileService;

import biz.calnenex.team.android.AppContext;
import biz.calnenex.team.touchprotector.tpservice.TPService;

import app.bridge.AndroidUtils;

public final class QSTileLockService extends TileService {

    public static final ComponentToggle switcher = new ComponentToggle();

    public static final void setEnabled(boolean enabled) {
        switcher.setComponentEnabled(enabled);
    }

    @Override
    public void onClick() {
        // TPService acts on this only while its state is Unlocked, where it becomes a lock attempt
        // that canLock can still refuse.
        TPService.requestNormal("Lock", "QSTileLock");
        AndroidUtils.sendCloseSystemDialogs();
    }

    public static final class ComponentToggle {

        private ComponentToggle() {}

        public final void setComponentEnabled(boolean enabled) {
            Context context = AppContext.getInstance();
            PackageManager packageManager = context.getPackageManager();
            ComponentName componentName = new ComponentName(context, QSTileLockService.class);
            packageManager.setComponentEnabledSetting(componentName,
                    enabled ?
                            PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                            :
                            PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                    PackageManager.DONT_KILL_APP);
        }

    }

}

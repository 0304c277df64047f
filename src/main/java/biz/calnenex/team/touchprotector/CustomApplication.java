/*
 * Runs a different startup path in each of the app's processes. onCreate clears the initialized
 * flag and sets up RamPrefs in every process, then picks a setup by process name: the ":tpas"
 * process builds a handler that stops TPService, and the main process runs setupMainProcess. Any
 * other process name gets neither setup. In the main process, preferences are upgraded first, then
 * LockFeatures is started, then the launcher entry and tiles are switched on or off to match their
 * settings.
 */
package biz.calnenex.team.touchprotector;

import android.os.Build;

import biz.calnenex.team.android.AppContext;
import biz.calnenex.team.android.CrashReporter;
import biz.calnenex.team.touchprotector.lfd.LockFeatures;
import biz.calnenex.team.touchprotector.qstile.QSTileLockService;
import biz.calnenex.team.touchprotector.qstile.QSTileSensorService;
import biz.calnenex.team.touchprotector.qstile.QSTileSettingsService;
import biz.calnenex.team.touchprotector.tpservice.TPService;
import biz.calnenex.team.touchprotector.ui.LockScreenNowActivity;

import app.lock.ProtectorView;

import app.settings2.AppPrefs;
import app.settings2.RamPrefs;
import app.bridge.AndroidUtils;

// --------
// APPLICATION LAYER
// --------
public class CustomApplication extends AppContext {

    /**
     * Set to false on every onCreate and set to true only by markInitialized; isInitialized
     * reports it.
     */
    private boolean initialized = false;



    // --------
    // PRIVATE
    // --------
    private void setupMainProcess() {
        installMainCrashHandler();

        // Runs before LockFeatures starts and before followComponentSettings reads its keys, so
        // both of those steps see the upgraded preferences.
        AppPrefs.upgradeIfNeeded();

        LockFeatures.getInstance().start();

        followComponentSettings();
    }

    /**
     * Turns the "Lock screen now" launcher entry and the tiles on or off by their settings; the
     * settings screen calls it too when one of them changes.
     */
    public static void followComponentSettings() {
        LockScreenNowActivity.setEnabled(AppPrefs.getBoolean("lock_screen_now"));

        // Quick Settings tile services exist only from API 24 (N), so on older releases the tile
        // components are left as they are.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            QSTileSettingsService.setEnabled(AppPrefs.getBoolean("qstile_settings"));
            QSTileLockService.setEnabled(AppPrefs.getBoolean("qstile_lock"));
            QSTileSensorService.setEnabled(AppPrefs.getBoolean("qstile_sensor"));
        }
    }

    private void setupTpasProcess() {
        installServiceCrashHandler();
    }

    private void installMainCrashHandler() {
        CrashReporter mainHandler = new CrashReporter() {
            @Override
            public void reportCrash(Thread t, Throwable e) {
                ProtectorView.hideImmediately();
            }
        };
    }

    private void installServiceCrashHandler() {
        CrashReporter defaultHandler = new CrashReporter() {
            @Override
            public void reportCrash(Thread t, Throwable e) {
                TPService.stop();
            }
        };
    }



    // --------
    // PUBLIC
    // --------
    public boolean isInitialized() {
        return initialized;
    }

    public void markInitialized() {
        initialized = true;
    }



    // --------
    // OVERRIDES
    // --------
    @Override
    public void onCreate() {
        super.onCreate();
        initialized = false;

        // Runs before the process switch, so RamPrefs is ready in every process, including ones
        // that match neither case.
        RamPrefs.init();

        // A process name that matches neither case runs no setup at all.
        switch(AndroidUtils.getProcessName()) {
            case "biz.calnenex.team.touchprotector:tpas":
                setupTpasProcess();
                break;
            case "biz.calnenex.team.touchprotector":
                setupMainProcess();
                break;
        }
    }
}

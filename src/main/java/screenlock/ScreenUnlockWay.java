/*
 * Turns screen-off events into lock or unlock requests and offers a hint for the unlock screen.
 * onPrefChanged reacts only to "Screen.State". It builds a fresh ScreenUnlockState snapshot, and
 * when the screen is off it either asks TPService to unlock or asks it to lock, depending on the
 * current lock state and the user's settings.
 */
package screenlock;

import biz.calnenex.team.touchprotector.R;
import biz.calnenex.team.touchprotector.tpservice.TPService;

import java.util.List;

import app.bridge.AndroidUtils;
import app.settings2.AppPrefs;
import app.settings2.RamPrefs;

import service.BaseService;
import unlock.UnlockWays;

/**
 * Screen unlock way.
 */
public class ScreenUnlockWay
        extends BaseService
        implements UnlockWays.Listener {

    //
    // UnlockWays.Listener
    //

    @Override
    public void addUnlockingWays(List<String> out_hints) {
        // A new snapshot is built on each call, so the hint follows the current
        // "unlock_on_screen_off" setting.
        ScreenUnlockState s = new ScreenUnlockState();
        if (s.unlockOnScreenOff) {
            final String hint = AndroidUtils.getString(R.string.screen_unlockingway_screenoff);
            out_hints.add(hint);
        }
    }

    @Override
    public void onPrefChanged(String key) {
        switch (key) {

            case "Screen.State": {
                ScreenUnlockState s = new ScreenUnlockState();
                // Unlocking on screen-off is skipped whenever a PIN or fingerprint is required, so
                // a stronger setting always wins over this shortcut.
                if (s.locked && s.screenOff
                        && s.unlockOnScreenOff
                        && !s.requirePin
                        && !s.requireFingerprint) {
                    TPService.requestNormal("Unlock", "Screen");
                } else if (s.unlocked && s.screenOff
                        && s.lockOnScreenOff) {
                    // Reached only when the unlock branch did not apply; because locked and
                    // unlocked cannot both hold, at most one request is sent per change.
                    TPService.requestNormal("Lock", "Screen");
                }
            } break;
        }
    }

    //
    // Internals
    //

    public class ScreenUnlockState {
        /**
         * Field initialisers read every value once, at construction; if "TPService.State" is
         * neither "Locked" nor "Unlocked", both flags are false and no request is made.
         */
        public final boolean locked = "Locked".equals(RamPrefs.getString("TPService.State"));
        public final boolean unlocked = "Unlocked".equals(RamPrefs.getString("TPService.State"));
        /**
         * Reads the live display state and also corrects a stale stored "Screen.State".
         */
        public final boolean screenOff = ScreenStateMonitor.syncScreenOff();
        public final boolean unlockOnScreenOff = AppPrefs.getBoolean("unlock_on_screen_off");
        public final boolean lockOnScreenOff = AppPrefs.getBoolean("lock_on_screen_off");
        public final boolean requirePin = AppPrefs.getBoolean("require_pin");
        public final boolean requireFingerprint = AppPrefs.getBoolean("require_fingerprint");
    }
}

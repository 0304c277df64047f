/*
 * Turns a detected shake into a lock or unlock request and offers a hint for the unlock screen.
 * When "Shake.Shaken" changes, a fresh ShakeUnlockState decides the action: a lock request when
 * unlocked with "lock_shake" enabled, an unlock request when locked with "unlock_shake" enabled.
 */
package zenvobex;

import biz.calnenex.team.touchprotector.R;
import biz.calnenex.team.touchprotector.tpservice.TPService;

import java.util.List;

import app.bridge.AndroidUtils;
import app.settings2.AppPrefs;
import app.settings2.RamPrefs;

import service.BaseService;
import unlock.UnlockWays;

/**
 * Shake unlock way.
 */
public class ShakeUnlockWay
        extends BaseService
        implements UnlockWays.Listener {

    //
    // UnlockWays.Listener
    //

    @Override
    public void addUnlockingWays(List<String> out_hints) {
        // A new snapshot is built on each call, so the hint follows the current "unlock_shake"
        // setting.
        ShakeUnlockState s = new ShakeUnlockState();
        if (s.unlockShake) {
            final String hint = AndroidUtils.getString(R.string.shake_unlockingway_shaken);
            out_hints.add(hint);
        }
    }

    @Override
    public void onPrefChanged(String key) {
        switch (key) {

            case "Shake.Shaken": {
                ShakeUnlockState s = new ShakeUnlockState();
                // The two states cannot both hold, so one shake produces at most one request.
                if (s.unlocked && s.lockShake) {
                    TPService.requestNormal("Lock", "Shake");
                } else if (s.locked && s.unlockShake) {
                    TPService.requestNormal("Unlock", "Shake");
                }
            } break;
        }
    }

    //
    // Internals
    //

    public class ShakeUnlockState {
        /**
         * Each value is read once, when the snapshot is constructed.
         */
        public final boolean locked = "Locked".equals(RamPrefs.getString("TPService.State"));
        public final boolean unlocked = "Unlocked".equals(RamPrefs.getString("TPService.State"));
        public final boolean lockShake = AppPrefs.getBoolean("lock_shake");
        public final boolean unlockShake = AppPrefs.getBoolean("unlock_shake");
    }
}

/*
 * Turns proximity transitions into Lock and Unlock requests sent through TPService on the
 * "RequestChannel.Proximity" channel. Each change of "Proximity.State" or "ProximityLight.State"
 * builds a ProximityState snapshot, cancels every pending delayed request and picks at most one
 * action by fixed priority. Delayed actions are posted to the Handler, so a further transition
 * within the delay cancels them. After a lock, a timed "Proximity.FalseTesting" window lets the
 * next uncover undo it.
 */
package sensors;

import android.os.Handler;

import biz.calnenex.team.touchprotector.R;
import biz.calnenex.team.touchprotector.tpservice.TPService;

import java.util.List;
import java.util.Map;
import java.util.Objects;

import app.settings2.AppPrefs;
import app.settings2.RamPrefs;
import service.BaseService;
import unlock.UnlockWays;
import app.bridge.AndroidUtils;

public class ProximityLockController extends BaseService implements UnlockWays.Listener {
    public static void putDefaults(Map<String, String> map) {
        map.put("RequestChannel.Proximity", "None");
        map.put("Proximity.FalseTesting", "false");
    }

    private Handler handler = new Handler();

    /**
     * Proximity.PreState holds the state before the last change, so justCovered is true only on a
     * move into Covered, such as from Uncovered or Off.
     */
    public class ProximityState {
        public boolean locked;
        public boolean unlocked;
        public boolean lockedByProximity;
        public boolean justCovered;
        public boolean justUncovered;
        public boolean lockProximity;
        public boolean unlockProximity;
        public boolean unlockUncovered;
        public boolean unlockUncoveredForce;
        public long coveredDelay;
        public long uncoveredDelay;
        public boolean falseTesting;
        public boolean bright;

        private ProximityState() {
            String serviceState = RamPrefs.getString("TPService.State");
            this.locked = "Locked".equals(serviceState);
            this.unlocked = "Unlocked".equals(serviceState);
            this.lockedByProximity = "RequestChannel.Proximity".equals(RamPrefs.getString("TPService.LockedBy"));
            String state = RamPrefs.getString("Proximity.State");
            String preState = RamPrefs.getString("Proximity.PreState");
            this.justCovered = "Covered".equals(state) && !"Covered".equals(preState);
            this.justUncovered = "Uncovered".equals(state) && !"Uncovered".equals(preState);
            this.lockProximity = AppPrefs.getBoolean("lock_proximity");
            this.unlockProximity = AppPrefs.getBoolean("unlock_proximity");
            this.unlockUncovered = AppPrefs.getBoolean("unlock_proximity_uncovered");
            this.unlockUncoveredForce = AppPrefs.getBoolean("unlock_proximity_uncovered_force");
            // Both sensitivity prefs must parse as longs; they serve as Handler delays in
            // milliseconds, where 0 means act at once.
            this.coveredDelay = Long.parseLong(AppPrefs.getString("proximity_sensitivity"));
            this.uncoveredDelay = Long.parseLong(AppPrefs.getString("proximity_sensitivity_uncovered"));
            this.falseTesting = RamPrefs.getBoolean("Proximity.FalseTesting");
            this.bright = "Bright".equals(RamPrefs.getString("ProximityLight.State"));
        }
    }

    // Marks the sensor state as under false testing for the configured time after a lock.
    private void startFalseTesting() {
        // The pref is "disabled" or a window length in milliseconds. The flag is set before its
        // reset is posted, and the next onPrefChanged clears both the pending reset and the flag.
        String value = AppPrefs.getString("proximity_false_testing");
        if (!"disabled".equals(value)) {
            long parseLong = Long.parseLong(value);
            RamPrefs.setBoolean("Proximity.FalseTesting", true);
            this.handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    RamPrefs.setBoolean("Proximity.FalseTesting", false);
                }
            }, parseLong);
        }
    }

    private void scheduleLock(final String from, long delay) {
        Runnable action = new Runnable() {
            @Override
            public void run() {
                // The false testing window starts only after the lock request is sent.
                TPService.sendRequest("RequestChannel.Proximity", "Lock", from);
                startFalseTesting();
            }
        };
        // A zero delay runs the action synchronously inside onPrefChanged instead of posting it.
        if (delay == 0) {
            action.run();
        } else {
            this.handler.postDelayed(action, delay);
        }
    }

    private void scheduleUnlock(final String from, long delay, final boolean force) {
        Runnable action = new Runnable() {
            @Override
            public void run() {
                TPService.sendRequest("RequestChannel.Proximity", force ? "UnlockForce" : "Unlock", from);
            }
        };
        if (delay == 0) {
            action.run();
        } else {
            this.handler.postDelayed(action, delay);
        }
    }

    @Override
    public void onPrefChanged(String prefName) {
        Objects.requireNonNull(prefName);
        if (prefName.equals("ProximityLight.State") || prefName.equals("Proximity.State")) {
            // The snapshot is taken before the flag is cleared below, so the first branch still
            // sees the false testing window.
            ProximityState state = new ProximityState();
            // Cancels any delayed lock, unlock or window reset. With proximity_sensitivity 500,
            // covering and uncovering within 300 ms sends no lock.
            this.handler.removeCallbacksAndMessages(null);
            // Any new transition ends the window, so only the first change after a lock can use
            // it.
            if (RamPrefs.getBoolean("Proximity.FalseTesting")) {
                RamPrefs.setBoolean("Proximity.FalseTesting", false);
            }
            // Branch order is the priority. A change of only the light state leaves State and
            // PreState as they were, so a Bright to Dark change while still just covered can
            // schedule the covered lock.
            if (state.locked && state.justUncovered & state.falseTesting) {
                scheduleUnlock("False Testing", 0, true);
            } else if (state.unlocked && state.justCovered && state.lockProximity && !state.bright) {
                scheduleLock("Covered", state.coveredDelay);
            } else if (state.locked && state.justCovered && state.unlockProximity) {
                scheduleUnlock("Covered", state.coveredDelay, false);
            } else if (state.locked && state.justUncovered && state.lockedByProximity && state.unlockUncovered) {
                scheduleUnlock("Uncovered", state.uncoveredDelay, true);
            } else if (state.locked && state.justUncovered && state.unlockUncoveredForce) {
                scheduleUnlock("Uncovered Force", state.uncoveredDelay, false);
            }
        }
    }

    @Override
    public void addUnlockingWays(List<String> list) {
        ProximityState proximityState = new ProximityState();
        if (proximityState.unlockProximity) {
            list.add(AndroidUtils.getString(R.string.proximity_unlockingway_covered));
        }
        if (proximityState.unlockUncovered && proximityState.lockedByProximity) {
            list.add(AndroidUtils.getString(R.string.proximity_unlockingway_uncovered));
        }
        if (proximityState.unlockUncoveredForce) {
            list.add(AndroidUtils.getString(R.string.proximity_unlockingway_uncovered_force));
        }
    }
}

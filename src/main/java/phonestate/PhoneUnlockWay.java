package phonestate;

import biz.calnenex.team.touchprotector.R;
import biz.calnenex.team.touchprotector.tpservice.TPService;

import java.util.List;
import java.util.Objects;

import app.bridge.AndroidUtils;
import app.settings2.AppPrefs;
import app.settings2.RamPrefs;

import service.BaseService;
import unlock.UnlockWays;

// Provides a new way to unlock: "Phone call".
//

public class PhoneUnlockWay extends BaseService implements UnlockWays.Listener {

    /**
     * Reads all conditions once, when built. Building it calls isCallActive, which may also update
     * Phone.State.
     */
    public class UnlockConditions {

        public boolean locked;
        public boolean unlockHardware;
        public boolean unlockOnCall;

        public boolean requirePin;
        public boolean requireFingerprint;

        private UnlockConditions() {

            // Pre-calculated fields.
            locked = "Locked".equals(RamPrefs.getString("TPService.State"));
            unlockHardware = PhoneStateMonitor.isCallActive();
            unlockOnCall = AppPrefs.getBoolean("unlock_on_call");

            requirePin = AppPrefs.getBoolean("require_pin");
            requireFingerprint = AppPrefs.getBoolean("require_fingerprint");

        }

    }

    @Override
    public void addUnlockingWays(List<String> descriptions) {

        // Conditions verification.
        final UnlockConditions c = new UnlockConditions();

        // Only the user setting is checked here; the lock and call state do not affect the
        // description.
        if (c.unlockOnCall) {
            // Phone call unlocking is enabled by a user.
            descriptions.add(AndroidUtils.getString(R.string.phone_unlockingway_phonecalls));
        }

    }

    @Override
    public void onPrefChanged(String key) {
        // A null key throws NullPointerException.
        Objects.requireNonNull(key);

        switch (key) {

        case "Phone.State":

            final UnlockConditions c = new UnlockConditions();

            // Unlocking applies only in the Locked state.
            if (!c.locked) { return;}

            // There is no ringing or active call.
            if (!c.unlockHardware) { return;}

            // The phone UnlockWay is disabled by a user.
            if (!c.unlockOnCall) { return;}

            // Do not unlock on call if the PIN code is requested after unlock.
            if (c.requirePin) { return; }

            // Do not unlock on call if the Fingerprint code is requested after unlock.
            if (c.requireFingerprint) { return; }

            // Reached only while locked, with a call ringing or off hook, phone unlocking on, and
            // neither PIN nor fingerprint required.
            TPService.requestNormal("Unlock", "Phone");

            break;

        }

    }

}

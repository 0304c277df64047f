package ringtone;

import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;

import app.settings2.AppPrefs;
import app.settings2.RamPrefs;

import biz.calnenex.team.android.AppContext;

import service.BaseService;

import kotlin.jvm.internal.Intrinsics;

// Implements a "unlock/lock" sound.
//

public final class RingtonePlayer extends BaseService {

    private Ringtone lockRingtone;
    private Ringtone unlockRingtone;

    private String lastState;

    /**
     * A sound plays only on a direct change between "Unlocked" and "Locked". Any other pair of
     * states, including a null one, plays nothing.
     */
    private void onStateChanged() {

        // Stop any playing sound.
        stopPlaying();

        // Sounds are played for donated users only.
        if (!AppPrefs.getBoolean("donated")) { return; }

        final String state = RamPrefs.getString("TPService.State");

        if (Intrinsics.areEqual(lastState, "Unlocked") && Intrinsics.areEqual(state, "Locked")) {

            // It was "Unlocked -> Locked" change.
            // Give a user a "screen got locked" feedback.
            if (lockRingtone != null) {
                lockRingtone.play();
            }

        } else if (Intrinsics.areEqual(lastState, "Locked") && Intrinsics.areEqual(state, "Unlocked")) {

            // It was "Locked -> Unlocked" change.
            // Play "screen unlocked" sound.
            if (unlockRingtone != null) {
                unlockRingtone.play();
            }

        }

        // Not reached for users who have not donated, so lastState then keeps its older value.
        lastState = state;

    }

    private void stopPlaying() {

        // Both fields are checked, and a null slot, meaning no sound is chosen, is skipped.
        final Ringtone[] ringtones = new Ringtone[2];
        ringtones[0] = lockRingtone;
        ringtones[1] = unlockRingtone;

        for (final Ringtone ringtone : ringtones) {
            if (ringtone != null && ringtone.isPlaying()) {
                ringtone.stop();
            }
        }

    }

    private void loadRingtone(String key) {

        // Stop any playing sound.
        stopPlaying();

        // Load the new ringtone.
        String id = AppPrefs.getString(key);

        Ringtone newSound;

        if (id.length() == 0) {
            // No sound is selected.
            newSound = null;
        } else {
            Uri uri = Uri.parse(id);
            // getRingtone can return null, so both play sites check for null.
            newSound = RingtoneManager.getRingtone(AppContext.getInstance(), uri);
        }

        // Assign the sound.
        if (Intrinsics.areEqual(key, "lock_sound")) {

            lockRingtone = newSound;

        } else if (Intrinsics.areEqual(key, "unlock_sound")) {

            unlockRingtone = newSound;

        }

    }

    @Override
    public void onPrefChanged(String key) {

        // A null key is ignored here.
        if (key == null) { return; }

        switch (key) {
        case "lock_sound":
        case "unlock_sound":
            loadRingtone(key);
            break;
        case "TPService.State":
            onStateChanged();
            break;
        }

    }

    @Override
    public void start() {
        super.start();

        // Initialize the state and the sounds.
        lastState = RamPrefs.getString("TPService.State");
        // The state is read before the sounds, so the first change is compared with the state at
        // start.
        loadRingtone("lock_sound");
        loadRingtone("unlock_sound");

    }

    @Override
    public void stop() {
        super.stop();

        // Playback cleanup.
        stopPlaying();

    }

}

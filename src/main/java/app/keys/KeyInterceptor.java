package app.keys;

import android.view.KeyEvent;

import app.settings2.AppPrefs;
import app.settings2.RamPrefs;

import biz.calnenex.team.touchprotector.tpservice.TPService;

/**
 * Hardware keys by the key settings. While locked a key may unlock on a press, a long press
 * (held until the delayed report) or a second press, and volume or camera keys may be
 * swallowed; while unlocked a volume key pressed twice may lock.
 */
public class KeyInterceptor {

    /**
     * Two presses of one key within this time count as pressed twice.
     */
    private static final long TWICE_MS = 500;

    private static int lastKeyCode;
    private static long lastDownTime;

    /**
     * The name a key has in the settings, or null for keys that have no rules.
     */
    private static String keyName(int keyCode) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK: return "back";
            case KeyEvent.KEYCODE_CAMERA: return "camera";
            case KeyEvent.KEYCODE_POWER: return "power";
            case KeyEvent.KEYCODE_VOLUME_DOWN: return "voldown";
            case KeyEvent.KEYCODE_VOLUME_UP: return "volup";
            default: return null;
        }
    }

    /**
     * @return true if the key is consumed
     */
    public static synchronized boolean onKeyEvent(int action, int keyCode, int repeatCount, boolean longPress, long eventTime) {
        final String name = keyName(keyCode);
        if (name == null) return false;
        final String state = RamPrefs.getString("TPService.State");
        final boolean locked = "Locked".equals(state);

        if (action == KeyEvent.ACTION_DOWN) {
            if (longPress) {
                if (locked && AppPrefs.getBoolean("unlock_" + name + "_long")) {
                    TPService.requestNormal("Unlock", "Key: " + name + " long");
                }
            } else if (repeatCount == 0) {
                // One press may come from both the accessibility filter and the overlay, with
                // the same time: seen again, it is not a second press.
                final boolean again = eventTime == lastDownTime;
                final boolean twice = !again && (keyCode == lastKeyCode) && (eventTime - lastDownTime <= TWICE_MS);
                if (!again) lastKeyCode = keyCode;
                lastDownTime = eventTime;
                if (locked && AppPrefs.getBoolean("unlock_" + name)) {
                    TPService.requestNormal("Unlock", "Key: " + name);
                } else if (locked && twice && AppPrefs.getBoolean("unlock_" + name + "_twice")) {
                    TPService.requestNormal("Unlock", "Key: " + name + " twice");
                } else if ("Unlocked".equals(state) && twice && AppPrefs.getBoolean("lock_" + name + "_twice")) {
                    TPService.requestNormal("Lock", "Key: " + name + " twice");
                }
                if (twice) lastKeyCode = 0;
            }
        }

        if (!locked) return false;
        if (name.startsWith("vol")) return AppPrefs.getBoolean("block_volume_keys");
        if (name.equals("camera")) return AppPrefs.getBoolean("block_camera_keys");
        return false;
    }

    /**
     * Forgets the pressed keys.
     */
    public static synchronized void reset() {
        lastKeyCode = 0;
        lastDownTime = 0;
    }
}

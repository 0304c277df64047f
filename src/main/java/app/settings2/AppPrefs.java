/*
 * Reads and writes the app's persistent settings in the default shared preferences, and upgrades
 * stored values left by older versions. Every getter goes through read(), which takes the stored
 * object, turns it into text and falls back to defaultValues when the key is absent. So getBoolean
 * and getInt parse text even when a Boolean or Integer was written. Each writer commits its change
 * at once. upgradeIfNeeded runs the version steps before it stores the installed code, because
 * each step is gated on the stored version_code.
 */
package app.settings2;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.preference.PreferenceManager;

import biz.calnenex.team.android.AppContext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Persistent settings in the default shared preferences. Values may be stored under any type (a
 * list setting stores text); the typed getters convert them, and fall back to the string
 * defaults below.
 */
public class AppPrefs {

    /**
     * Every default is text so one read path serves all getters: getInt parses them, so
     * backlight's "-1" yields -1, while values such as "auto" or "preset:1" are read with
     * getString.
     */
    private static final Map<String, String> defaultValues = new HashMap<String, String>() {
        {
            put("auto_start", "true");
            put("lock_proximity", "false");
            put("proximity_sensitivity", "500");
            put("proximity_distance", "auto");
            put("lock_frame_design", "preset:1");
            put("lock_frame_opacity", "100");
            put("sleep", "true");
            put("start_action", "guide");
            put("unlock_back", "false");
            put("unlock_camera", "true");
            put("unlock_power", "true");
            put("unlock_proximity", "false");
            put("unlock_voldown", "true");
            put("unlock_volup", "true");
            put("lock_shake", "false");
            put("unlock_shake", "false");
            put("shake_sensitivity", "0.5");
            put("vibrate_length", "75");
            put("no_lock_landscape", "false");
            put("full_screen", "false");
            put("unlockable_keyguarded", "true");
            put("unlock_on_call", "true");
            put("unlock_back_long", "false");
            put("unlock_camera_long", "false");
            put("unlock_voldown_long", "false");
            put("unlock_volup_long", "false");
            put("unlock_proximity_uncovered", "false");
            put("five_touches_action", "toast");
            put("backlight", "-1");
            put("lock_upside_down", "false");
            put("unlock_right_side_up", "false");
            put("unlock_proximity_uncovered_force", "false");
            put("upside_down_sensitivity", "-40");
            put("fix_orientation", "false");
            put("block_volume_keys", "false");
            put("block_camera_keys", "false");
            put("unlock_usb", "true");
            put("version_code", "0");
            put("action_buttons", "sensor_settings");
            put("proximity_sensitivity_uncovered", "500");
            put("right_side_up_sensitivity", "30");
            put("proximity_false_testing", "disabled");
            put("unlock_on_screen_off", "false");
            put("lock_screen_now", "false");
            put("suppress_tpas_notice", "false");
            put("require_pin", "false");
            put("require_fingerprint", "false");
            put("first_version_code", "0");
            put("unlockable_lock_screen_now", "false");
            put("pin", "");
            put("no_lock_usb", "false");
            put("unlock_voldown_twice", "false");
            put("unlock_volup_twice", "false");
            put("lock_voldown_twice", "false");
            put("lock_volup_twice", "false");
            put("lock_on_screen_off", "false");
            put("lock_on_call", "false");
            put("lock_on_call_sleep", "false");
            put("lock_on_call_proximity", "false");
            put("notif_lock_delay", "0");
            // Keys of the current version that the older map lacked.
            put("donated", "false");
            put("lock_sound", "");
            put("unlock_sound", "");
            put("shake_sensitivity_max", "4.0");
            put("backlight_gesture", "false");
            put("backlight_gesture_panel", "white");
            put("show_navigation_bar", "false");
            put("prevent_sleep", "false");
            put("show_notification_drawer", "false");
            put("show_notices_message", "true");
            put("longpress_unlocking", "false");
            put("proximity_light_threshold", "disabled");
            put("qstile_settings", "false");
            put("qstile_lock", "false");
            put("qstile_sensor", "false");
            put("no_lock_apps", "");
        }
    };

    /**
     * Null for a key not listed in defaultValues.
     */
    public static String getDefault(String key) {
        return defaultValues.get(key);
    }

    public static SharedPreferences getPrefs() {
        return PreferenceManager.getDefaultSharedPreferences(AppContext.getInstance());
    }

    private static String read(String key) {
        // getAll() keeps each value's stored type, so toString() turns a Boolean true into "true"
        // and an Integer 500 into "500". A key that is neither stored nor listed gives null, which
        // getBoolean reads as false.
        Object value = getPrefs().getAll().get(key);
        return value == null ? defaultValues.get(key) : value.toString();
    }

    public static boolean getBoolean(String key) {
        // Case-sensitive: only the exact text "true" counts, so a stored "True" reads as false.
        return "true".equals(read(key));
    }

    public static int getInt(String key) {
        try {
            return Integer.parseInt(read(key));
        } catch (NumberFormatException e) {
            // An unparsable stored value reads as its default.
            return Integer.parseInt(defaultValues.get(key));
        }
    }

    public static String getString(String key) {
        return read(key);
    }

    public static void putBoolean(String key, boolean value) {
        // commit() writes synchronously, so a later read sees the new value, such as the next
        // upgrade step's version_code check.
        getPrefs().edit().putBoolean(key, value).commit();
    }

    public static void putInt(String key, int value) {
        getPrefs().edit().putInt(key, value).commit();
    }

    public static void putString(String key, String value) {
        getPrefs().edit().putString(key, value).commit();
    }

    private static void remove(String key) {
        getPrefs().edit().remove(key).commit();
    }

    /**
     * Runs the update steps for every version newer than the stored version_code, then stores the
     * installed version.
     */
    public static void upgradeIfNeeded() {
        // The steps run in rising order of their thresholds, before version_code is stored. A
        // stored 110, for example, skips the first two steps and runs the last two. A fresh
        // install reads the default 0 and runs all four.
        update_3_1_0();
        update_3_6_0();
        update_3_9_0();
        update_3_10_0();
        Context context = AppContext.getInstance();
        try {
            int versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
            // Written only when it differs, which spares a commit when the stored code already
            // matches.
            if (getInt("version_code") != versionCode) putInt("version_code", versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            // The method declares no checked exception, so the lookup failure is rethrown as
            // PrefsException.
            throw new PrefsException("{4D9C2E1A-6B37-4F08-9A55-0C7E3B8D21F6}", e.getMessage());
        }
    }

    private static void update_3_10_0() {
        if (118 <= getInt("version_code")) return;

        // Only on API 26 (Android 8.0) and later; on older devices the stored value is kept.
        if (Build.VERSION_CODES.O <= Build.VERSION.SDK_INT) {
            putBoolean("unlockable_keyguarded", false);
        }
    }

    private static void update_3_1_0() {
        if (94 <= getInt("version_code")) return;

        //--- use negative value
        int sen = getInt("upside_down_sensitivity");
        // A stored 40 becomes -40; zero and values that are already negative are left as they are.
        if (0 < sen) putInt("upside_down_sensitivity", - sen);
    }
    
    private static void update_3_6_0() {
        if (109 <= getInt("version_code")) return;

        //--- rename notice_closed_X to notice_X_closed
        SharedPreferences prefs = getPrefs();
        Map<String, ?> m = prefs.getAll();
        // The loop walks its own list of the keys, kept apart from the puts and removes it makes.
        ArrayList<String> keys = new ArrayList<String>(m.keySet());
        for (String key : keys) {
            if (key.startsWith("notice_closed_"))  {
                // For example, notice_closed_Foo becomes notice_Foo_closed = true, the key that
                // ClosableNotice reads.
                putBoolean("notice_" + key.substring("notice_closed_".length()) + "_closed", true);
                remove(key);
            }
        }
    }
    private static void update_3_9_0() {
        if (117 <= getInt("version_code")) return;
        
        //--- fingerprint
        // Before 3.9.0 the PIN itself was stored under require_pin.
        Object stored = getPrefs().getAll().get("require_pin");
        // Any non-text value, such as a Boolean, counts as no PIN.
        String pin = stored instanceof String ? (String) stored : "";
        boolean require_pin = ! "".equals(pin);
        boolean require_fingerprint = getBoolean("require_fingerprint");
        // Fingerprint takes precedence: a PIN "1234" with require_fingerprint true gives
        // require_pin false, though the PIN itself is still kept under "pin".
        require_pin = require_fingerprint ? false : require_pin;
        
        remove("require_pin");
        putBoolean("require_pin", require_pin);
        putString("pin", pin);
    }
}

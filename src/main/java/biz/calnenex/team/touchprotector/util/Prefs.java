package biz.calnenex.team.touchprotector.util;

import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;

import biz.calnenex.team.android.BaseApplication;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Persistent settings in the default shared preferences. Every getter falls back to the string
 * defaults below.
 */
public class Prefs
{
	/**
	 * Defaults are strings parsed by the typed getters. An int key missing here makes
	 * Integer.parseInt(null) throw NumberFormatException, and a missing bool key reads as false.
	 */
	private static final Map<String, String> defaultValues = new HashMap<String, String>()
	{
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
			// Negative, because update_3_1_0 converts older positive values to negative ones.
			put("upside_down_sensitivity", "-40");
			put("fix_orientation", "false");
			put("block_volume_keys", "false");
			put("block_camera_keys", "false");
			put("unlock_usb", "true");
			put("version_code", "0");
			put("action_buttons", "guide_settings");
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
		}
	};

	public static boolean containsPref(String name)
	{
		return getDefaultPreferences().contains(name);
	}

	private static boolean defaultBoolean(String pref)
	{
		return "true".equals(defaultValues.get(pref));
	}

	private static int defaultInt(String pref)
	{
		return Integer.parseInt(defaultValues.get(pref));
	}

	private static String defaultString(String pref)
	{
		return defaultValues.get(pref);
	}

	/*
	 * all stored preferences as sorted "key: value" lines, with the PIN masked
	 */
	public static String dumpPrefs()
	{
		StringBuilder text = new StringBuilder();

		SharedPreferences prefs = getDefaultPreferences();
		Map<String, ?> map = prefs.getAll();

		ArrayList<String> keys = new ArrayList<String>(map.keySet());
		Collections.sort(keys);
		for (String k : keys)
		{
			if (0 < text.length()) text.append("\n");
			String s = map.get(k).toString();
			if (k.equals("pin")) s = "********";
			text.append(k + ": " + s);
		}

		return text.toString();
	}

	public static boolean getBoolPref(String pref)
	{
		return getBoolPref(pref, defaultBoolean(pref));
	}

	private static boolean getBoolPref(String pref, boolean defVal)
	{
		// A value stored under another type throws ClassCastException; the default is returned in
		// its place.
		try
		{
			return getDefaultPreferences().getBoolean(pref, defVal);
		}
		catch (ClassCastException e)
		{
			return defVal;
		}
	}

	public static SharedPreferences getDefaultPreferences()
	{
		return PreferenceManager.getDefaultSharedPreferences(BaseApplication.getInstance());
	}

	public static int getIntPref(String pref)
	{
		return getIntPref(pref, defaultInt(pref));
	}

	private static int getIntPref(String pref, int defVal)
	{
		try
		{
			return getDefaultPreferences().getInt(pref, defVal);
		}
		catch (ClassCastException e)
		{
			return defVal;
		}
	}

	public static String getStringPref(String pref)
	{
		return getStringPref(pref, defaultString(pref));
	}

	private static String getStringPref(String pref, String defVal)
	{
		try
		{
			return getDefaultPreferences().getString(pref, defVal);
		}
		catch (ClassCastException e)
		{
			return defVal;
		}
	}

	public static void removePref(String pref)
	{
		getDefaultPreferences().edit().remove(pref).commit();
	}

	/**
	 * Deletes every key without a default, except the notice_ and apps_ prefixes, whose names are
	 * built at run time.
	 */
	public static void removeUnusedPrefs()
	{
		SharedPreferences prefs = getDefaultPreferences();
		Map<String, ?> m = prefs.getAll();
		// The keys are copied first because removePref changes the preferences while the loop
		// runs.
		ArrayList<String> keys = new ArrayList<String>(m.keySet());
		for (String key : keys)
		{
			if (defaultValues.containsKey(key)) continue;
			if (key.startsWith("notice_")) continue;
			if (key.startsWith("apps_")) continue;
			removePref(key);
		}
	}

	public static void setBoolPref(String pref, boolean value)
	{
		// The setters commit synchronously, so a read right after a set sees the new value.
		getDefaultPreferences().edit().putBoolean(pref, value).commit();
	}

	public static void setIntPref(String pref, int value)
	{
		getDefaultPreferences().edit().putInt(pref, value).commit();
	}

	public static void setStringPref(String pref, String value)
	{
		getDefaultPreferences().edit().putString(pref, value).commit();
	}

	public static void update_3_10_0()
	{
		// Each update runs only when the stored version_code is below its threshold. The default 0
		// lets every update run.
		if (118 <= getIntPref("version_code")) return;

		if (Build.VERSION_CODES.O <= Build.VERSION.SDK_INT)
		{
			setBoolPref("unlockable_keyguarded", false);
		}
	}

	public static void update_3_1_0()
	{
		if (94 <= getIntPref("version_code")) return;

		//--- use negative value
		int sen = getIntPref("upside_down_sensitivity");
		// Only positive values are negated, so running this again leaves the value unchanged.
		if (0 < sen) setIntPref("upside_down_sensitivity", - sen);
	}
	
	public static void update_3_6_0()
	{
		if (109 <= getIntPref("version_code")) return;

		//--- rename notice_closed_X to notice_X_closed
		SharedPreferences prefs = getDefaultPreferences();
		Map<String, ?> m = prefs.getAll();
		ArrayList<String> keys = new ArrayList<String>(m.keySet());
		for (String key : keys)
		{
			// For example notice_closed_foo becomes notice_foo_closed = true, and the old key is
			// removed.
			if (key.startsWith("notice_closed_")) 
			{
				setBoolPref("notice_" + key.substring("notice_closed_".length()) + "_closed", true);
				removePref(key);
			}
		}
	}
	public static void update_3_9_0()
	{
		if (117 <= getIntPref("version_code")) return;
		
		//--- fingerprint
		String pin = getStringPref("require_pin", "");
		boolean require_pin = ! "".equals(pin);
		boolean require_fingerprint = getBoolPref("require_fingerprint");
		// Fingerprint takes precedence: if it is on, PIN is turned off.
		require_pin = require_fingerprint ? false : require_pin;
		
		removePref("require_pin");
		setBoolPref("require_pin", require_pin);
		setStringPref("pin", pin);
	}
}

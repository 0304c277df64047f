/*
 * Reads and writes app settings in the default SharedPreferences and keeps that store free of
 * unknown keys. Getters return their default when the stored value has another type, and setters
 * commit each change synchronously. removeUnusedPrefs drops keys that AppPrefs has no default for,
 * apart from two reserved prefixes.
 */
package biz.calnenex.team.touchprotector.util;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import app.settings2.AppPrefs;

import biz.calnenex.team.android.AppContext;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;

/**
 * Persistent settings in the default shared preferences. Every getter falls back to the string
 * defaults of AppPrefs.
 */
public class Prefs
{
	public static boolean containsPref(String name)
	{
		return getDefaultPreferences().contains(name);
	}

	private static boolean defaultBoolean(String pref)
	{
		// Any default other than exactly "true", including a missing one, gives false.
		return "true".equals(AppPrefs.getDefault(pref));
	}

	private static int defaultInt(String pref)
	{
		// Integer.parseInt throws NumberFormatException when the default is missing or not
		// numeric, so getIntPref fails for such a key even when a value is stored.
		return Integer.parseInt(AppPrefs.getDefault(pref));
	}

	private static String defaultString(String pref)
	{
		return AppPrefs.getDefault(pref);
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
			// Newlines go only between entries, so the result has no trailing newline and is empty
			// when nothing is stored.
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
		return PreferenceManager.getDefaultSharedPreferences(AppContext.getInstance());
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

	public static void removeUnusedPrefs()
	{
		SharedPreferences prefs = getDefaultPreferences();
		Map<String, ?> m = prefs.getAll();
		// Loops over a copy of the keys, since removePref commits edits to the same store while
		// the loop runs.
		ArrayList<String> keys = new ArrayList<String>(m.keySet());
		for (String key : keys)
		{
			// Kept are keys with an AppPrefs default and keys starting with notice_ or apps_.
			if (AppPrefs.getDefault(key) != null) continue;
			if (key.startsWith("notice_")) continue;
			if (key.startsWith("apps_")) continue;
			removePref(key);
		}
	}

	public static void setBoolPref(String pref, boolean value)
	{
		getDefaultPreferences().edit().putBoolean(pref, value).commit();
	}

	public static void setIntPref(String pref, int value)
	{
		// commit() writes to disk before returning; its success result is ignored.
		getDefaultPreferences().edit().putInt(pref, value).commit();
	}

	public static void setStringPref(String pref, String value)
	{
		getDefaultPreferences().edit().putString(pref, value).commit();
	}

}

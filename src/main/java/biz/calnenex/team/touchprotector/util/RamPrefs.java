/*
 * Holds runtime state as strings in memory, shared through one instance and lost when the process
 * ends. Only names listed in defaultValues are accepted; any other name makes every getter and
 * setter throw PrefsException. Each set call notifies all registered listeners synchronously while
 * holding the instance lock, even when the value did not change.
 */
package biz.calnenex.team.touchprotector.util;

import app.settings2.PrefsException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RamPrefs
{
	public interface OnRamPrefsChangeListener
	{
		void onRamPrefsChanged(RamPrefs prefs, String name);
	}

	private static RamPrefs sInstance;
	static
	{
		sInstance = new RamPrefs();
	}

	public static RamPrefs getInstance()
	{
		return sInstance;
	}

	/**
	 * A null default means getString returns null until the name is set.
	 */
	private final Map<String, String> defaultValues = new HashMap<String, String>()
	{
		{
			put("TPService.State", null);
			put("TPService.LockTrigger", null);
			put("Device.Sleep", "false");
			put("Sensors.Paused", "false");
			put("Tpas.FrontApp", null);
			put("Tpas.State", "off");
			put("Notice.Updated", "true");
			put("QuickGuide.Running", "false");
			put("Proximity.FalseTesting", "false");
			put("Donation.Changed", "true");
			put("Donation.Status", "Unknown");
			put("LockOnCall.Ringing", "false");
		}
	};

	private Map<String, String> mPrefs = new HashMap<String, String>();

	private List<OnRamPrefsChangeListener> mListeners = new ArrayList<OnRamPrefsChangeListener>();

	private RamPrefs()
	{
		sInstance = this;
	}

	private void notice(String name)
	{
		// Listeners run on the setter's thread inside its synchronized block; because the lock is
		// reentrant, they can read RamPrefs again.
		for (OnRamPrefsChangeListener listener : mListeners)
		{
			listener.onRamPrefsChanged(this, name);
		}
	}

	public boolean contains(String name)
	{
		synchronized (this)
		{
			return defaultValues.containsKey(name);
		}
	}

	public boolean getBool(String name)
	{
		synchronized (this)
		{
			if (!contains(name)) throw new PrefsException("{7F380D88-321F-461A-8080-009F89DC08A1}", name);

			String v = mPrefs.get(name);
			// A stored null counts as unset, so setString(name, null) brings the default back;
			// getBool is true only for the exact string "true".
			if (v == null) v = defaultValues.get(name);
			boolean b = "true".equals(v);

			return b;
		}
	}

	public String getString(String name)
	{
		synchronized (this)
		{
			if (!contains(name)) throw new PrefsException("{53D9E10F-80CE-498A-A70D-49725C20564D}", name);

			String v = mPrefs.get(name);
			if (v == null) v = defaultValues.get(name);
			return v;
		}
	}

	public void register(OnRamPrefsChangeListener listener)
	{
		synchronized (this)
		{
			// Registering the same listener twice has no effect, so it is notified once per
			// change.
			if (mListeners.contains(listener)) return;
			mListeners.add(listener);
		}
	}

	public void setBool(String name, boolean b)
	{
		synchronized (this)
		{
			if (!contains(name)) throw new PrefsException("{8D4E190E-12F5-4E52-80E2-9F11BBE7FB45}", name);

			mPrefs.put(name, b ? "true" : "false");
			notice(name);
		}
	}

	public void setString(String name, String value)
	{
		synchronized (this)
		{
			if (!contains(name)) throw new PrefsException("{D059ABDA-F8FA-45D6-A454-B338F08E5CB1}", name);

			mPrefs.put(name, value);
			notice(name);
		}
	}

	public void unregister(OnRamPrefsChangeListener listener)
	{
		synchronized (this)
		{
			if (!mListeners.contains(listener)) return;
			mListeners.remove(listener);
		}
	}
}

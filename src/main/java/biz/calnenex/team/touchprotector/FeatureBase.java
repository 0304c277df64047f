package biz.calnenex.team.touchprotector;

import android.content.SharedPreferences;

import biz.calnenex.team.touchprotector.util.Prefs;
import biz.calnenex.team.touchprotector.util.RamPrefs;

/**
 * Base for features that react to preference changes. Keys from both the persistent and the RAM
 * preferences reach subclasses through the single onPrefChanged callback.
 */
public abstract class FeatureBase {

    ////////////////////////////////////////////////////////////
    private SharedPreferences.OnSharedPreferenceChangeListener mPrefsListener
            = new SharedPreferences.OnSharedPreferenceChangeListener() {

        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            onPrefChanged(key);
        }
    };

    ////////////////////////////////////////////////////////////
    private RamPrefs.OnRamPrefsChangeListener mRamPrefsListener
            = new RamPrefs.OnRamPrefsChangeListener() {

        @Override
        public void onRamPrefsChanged(RamPrefs ramPrefs, String key) {
            // This uses the same callback as persistent keys, so a subclass cannot tell which
            // store changed.
            onPrefChanged(key);
        }
    };

    ////////////////////////////////////////////////////////////
    private boolean mStarted = false;

    ////////////////////////////////////////////////////////////
    protected abstract void onPrefChanged(String key);

    ////////////////////////////////////////////////////////////
    public void start() {

        // The listener is held in a field because SharedPreferences keeps registered listeners
        // only weakly.
        Prefs.getDefaultPreferences().registerOnSharedPreferenceChangeListener(mPrefsListener);
        RamPrefs.getInstance().register(mRamPrefsListener);

        mStarted = true;
    }

    ////////////////////////////////////////////////////////////
    public void stop() {

        // Unregistering is skipped when start was never called.
        if (!mStarted) return;

        Prefs.getDefaultPreferences().unregisterOnSharedPreferenceChangeListener(mPrefsListener);
        RamPrefs.getInstance().unregister(mRamPrefsListener);
    }
}

/*
 * Gives subclasses a start and stop pair that attaches and detaches two listeners, one on the
 * persistent AppPrefs and one on RamPrefs, and routes their key changes into one handler.
 */
package service;

import android.content.SharedPreferences;

import app.settings2.AppPrefs;
import app.settings2.RamPrefs;

import core.Lifecycle;

/**
 * Base for services that react to preference changes. Keys from both the persistent and the RAM
 * preferences reach subclasses through the single onPrefChanged callback.
 */
public abstract class BaseService implements Lifecycle {

    ////////////////////////////////////////////////////////////
    private SharedPreferences.OnSharedPreferenceChangeListener mPrefsListener
            = new SharedPreferences.OnSharedPreferenceChangeListener() {

        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            // Only the key is passed on, not the SharedPreferences instance, so subclasses read
            // the new value through their own access.
            onPrefChanged(key);
        }
    };

    ////////////////////////////////////////////////////////////
    private RamPrefs.RamPrefsListener mRamPrefsListener
            = new RamPrefs.RamPrefsListener() {

        @Override
        public void onRamPrefsChanged(String key) {
            onPrefChanged(key);
        }
    };

    ////////////////////////////////////////////////////////////
    private boolean mStarted = false;

    ////////////////////////////////////////////////////////////
    protected abstract void onPrefChanged(String key);

    ////////////////////////////////////////////////////////////
    @Override
    public void start() {

        // Both listeners are fields rather than being created here, so stop can hand the same
        // instances back for removal.
        AppPrefs.getPrefs().registerOnSharedPreferenceChangeListener(mPrefsListener);
        RamPrefs.addListener(mRamPrefsListener);

        // Set only after both registrations, and stop reads it to decide whether there is anything
        // to detach.
        mStarted = true;
    }

    ////////////////////////////////////////////////////////////
    @Override
    public void stop() {

        // A service whose start never ran returns here without touching either preference source.
        if (!mStarted) return;

        AppPrefs.getPrefs().unregisterOnSharedPreferenceChangeListener(mPrefsListener);
        RamPrefs.removeListener(mRamPrefsListener);
    }
}

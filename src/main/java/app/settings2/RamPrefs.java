package app.settings2;

import app.billing.DonationManager;
import app.lock.NotificationDrawerCloser;
import app.lock.ToastModule;

import biz.calnenex.team.touchprotector.notice.NoticeManager;
import biz.calnenex.team.touchprotector.tpas.TPAccessibilityService;
import biz.calnenex.team.touchprotector.tpservice.TPService;
import biz.calnenex.team.touchprotector.upsidedown.UpsideDownFeature;

import phonestate.PhoneStateMonitor;
import screenlock.ScreenStateMonitor;
import sensors.LightSensor;
import sensors.ProximityLockController;
import sensors.ProximitySensor;
import zenvobex.ShakeSensorMonitor;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Process-wide state kept only in memory and lost when the process ends. Only keys that init()
 * gathered a default for may be read or written.
 */
public class RamPrefs {

    public interface RamPrefsListener {
        void onRamPrefsChanged(String key);
    }

    private static final Map<String, String> values = new HashMap<>();

    // Copied on write, so a listener may add or remove listeners while it is being told.
    private static final List<RamPrefsListener> listeners = new CopyOnWriteArrayList<>();

    /**
     * Gathers the defaults of every part of the process and starts with no listeners. Runs once
     * per process, before anything reads a key.
     */
    public static void init() {
        Map<String, String> defaults = new HashMap<>();
        TPService.populateDefaults(defaults);
        TPAccessibilityService.populateDefaults(defaults);
        ScreenStateMonitor.putScreenState(defaults);
        PhoneStateMonitor.putDefaults(defaults);
        LightSensor.putDefaults(defaults);
        ProximitySensor.putDefaults(defaults);
        ProximityLockController.putDefaults(defaults);
        ShakeSensorMonitor.putShakeDefaults(defaults);
        UpsideDownFeature.putDefaults(defaults);
        ToastModule.putDefaults(defaults);
        NotificationDrawerCloser.putTrigger(defaults);
        DonationManager.putDefaultState(defaults);
        NoticeManager.putDefaults(defaults);
        synchronized (values) {
            values.clear();
            values.putAll(defaults);
        }
        listeners.clear();
    }

    private static void checkKey(String key) {
        // An unknown name throws, so a typo in a name fails at once.
        if (!values.containsKey(key)) throw new PrefsException("{53D9E10F-80CE-498A-A70D-49725C20564D}", key);
    }

    public static String getString(String key) {
        synchronized (values) {
            checkKey(key);
            return values.get(key);
        }
    }

    public static boolean getBoolean(String key) {
        return "true".equals(getString(key));
    }

    /**
     * Listeners run synchronously on the setter's thread, after the value is stored, on every set,
     * even when the value has not changed.
     */
    public static void setString(String key, String value) {
        synchronized (values) {
            checkKey(key);
            values.put(key, value);
        }
        for (RamPrefsListener listener : listeners) {
            listener.onRamPrefsChanged(key);
        }
    }

    public static void setBoolean(String key, boolean value) {
        setString(key, value ? "true" : "false");
    }

    /**
     * Adding the same listener twice has no effect.
     */
    public static void addListener(RamPrefsListener listener) {
        if (!listeners.contains(listener)) listeners.add(listener);
    }

    public static void removeListener(RamPrefsListener listener) {
        listeners.remove(listener);
    }
}

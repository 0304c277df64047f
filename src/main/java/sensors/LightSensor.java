/*
 * Runs the ambient light sensor only while it is needed and publishes readings to RamPrefs.
 * "ProximityLight.Lux" gets every reading as whole lux, and "ProximityLight.State" becomes Bright,
 * Dark or Off. ProximityLockController reads that state and skips a covered lock while it is
 * Bright. Relevant pref changes are coalesced on a Handler into one applyState call, which reads a
 * fresh LightConditions snapshot and starts or stops the SensorWatcher.
 */
package sensors;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;

import java.util.Map;
import java.util.Objects;

import biz.calnenex.team.android.AppContext;
import biz.calnenex.team.touchprotector.log.AppLog;
import app.settings2.AppPrefs;
import app.settings2.RamPrefs;
import app.settings2.SensorWatcher;
import screenlock.ScreenStateMonitor;
import service.BaseService;

public class LightSensor extends BaseService implements SensorEventListener {
    private SensorWatcher sensorHelper = new SensorWatcher(this, Sensor.TYPE_LIGHT, SensorManager.SENSOR_DELAY_UI, "Light");
    private Handler handler = new Handler();

    /**
     * Inputs read once at construction; applyState builds a new instance for each decision, so no
     * value is reused.
     */
    public class LightConditions {
        public boolean preview = RamPrefs.getBoolean("ProximityLight.Preview");
        public boolean screenOn = ScreenStateMonitor.syncScreenOn();
        public boolean sensorsActive = (!RamPrefs.getBoolean("Sensors.Paused"));
        public boolean unlocked = "Unlocked".equals(RamPrefs.getString("TPService.State"));
        public boolean lockProximity = AppPrefs.getBoolean("lock_proximity");
        public boolean thresholdEnabled = (!"disabled".equals(AppPrefs.getString("proximity_light_threshold")));

        private LightConditions() {
        }
    }

    /**
     * Initial values for the RamPrefs keys this class writes.
     */
    public static void putDefaults(Map<String, String> map) {
        map.put("ProximityLight.State", "Off");
        map.put("ProximityLight.Preview", "false");
        map.put("ProximityLight.Lux", "0");
    }

    public static boolean isSensorAvailable() {
        return ((SensorManager) AppContext.getInstance().getSystemService(Context.SENSOR_SERVICE)).getDefaultSensor(Sensor.TYPE_LIGHT) != null;
    }

    /**
     * The threshold pref is either "disabled" or an integer lux, and the reading is truncated
     * before comparing. With threshold 50, a reading of 49.9 becomes 49 and is Dark, while 50.0 is
     * Bright.
     */
    private String classifyLight(SensorEvent sensorEvent) {
        String threshold = AppPrefs.getString("proximity_light_threshold");
        if ("disabled".equals(threshold)) {
            return "Off";
        }
        return ((int) sensorEvent.values[0]) >= Integer.parseInt(threshold) ? "Bright" : "Dark";
    }

    private void startListening() {
        // The check keeps repeated applyState calls from starting the watcher twice.
        if (this.sensorHelper.isActive()) {
            return;
        }
        this.sensorHelper.start();
    }

    @Override
    public void onSensorChanged(SensorEvent sensorEvent) {
        // Lux is written on every event, but State only when the class changes, so a steady
        // reading leaves it as is.
        RamPrefs.setString("ProximityLight.Lux", Integer.toString((int) sensorEvent.values[0]));
        String classifyLight = classifyLight(sensorEvent);
        if (!classifyLight.equals(RamPrefs.getString("ProximityLight.State"))) {
            AppLog.getInstance().debug("ProximityLight: " + classifyLight);
            RamPrefs.setString("ProximityLight.State", classifyLight);
        }
    }

    @Override
    public void onPrefChanged(String prefName) {
        Objects.requireNonNull(prefName);
        switch (prefName) {
            case "TPService.State":
            case "ProximityLight.Preview":
            case "proximity_light_threshold":
            case "Sensors.Paused":
            case "Screen.State":
            case "lock_proximity":
                // Dropping the pending call first turns a burst of changes into one applyState,
                // which reads all settings fresh.
                this.handler.removeCallbacksAndMessages(null);
                this.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        applyState();
                    }
                });
                break;
            default:
                break;
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    private void stopListening() {
        // Writing Off when the sensor stops keeps an old Bright from blocking a later covered
        // lock; nothing is written if the watcher was not active.
        if (this.sensorHelper.isActive()) {
            this.sensorHelper.stop();
            RamPrefs.setString("ProximityLight.State", "Off");
        }
    }

    @Override
    public void start() {
        // Without a light sensor, neither the base start nor any listening happens; stop mirrors
        // this.
        if (isSensorAvailable()) {
            super.start();
            applyState();
        }
    }

    @Override
    public void stop() {
        if (isSensorAvailable()) {
            super.stop();
            stopListening();
        }
    }

    // Listens during preview, or while a proximity lock may need the light level.
    private void applyState() {
        LightConditions lightConditions = new LightConditions();
        boolean preview = lightConditions.preview;
        // Besides Unlocked and lock_proximity, which ProximityLockController also requires for a
        // covered lock, the screen must be on, sensors not paused and a threshold set.
        boolean lockWanted = lightConditions.screenOn && lightConditions.sensorsActive && lightConditions.unlocked && lightConditions.lockProximity && lightConditions.thresholdEnabled;
        if (preview || lockWanted) {
            startListening();
        } else {
            stopListening();
        }
    }
}

/*
 * Drives the proximity sensor and publishes its readings as "Proximity.State" (Covered, Uncovered
 * or Off). The value before the last change goes into "Proximity.PreState", and
 * ProximityLockController turns the pair into lock and unlock requests. The sensor runs only while
 * some lock, unlock or false testing case could act on a reading. Relevant pref changes are
 * coalesced on a Handler into one applyState call, which reads a fresh ProximityConditions
 * snapshot. Stopping the sensor resets the state to Off.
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

public class ProximitySensor extends BaseService implements SensorEventListener {
    private SensorWatcher sensorHelper = new SensorWatcher(this, Sensor.TYPE_PROXIMITY, SensorManager.SENSOR_DELAY_UI, "Proximity");
    private Handler handler = new Handler();

    /**
     * Service state and settings read once at construction; applyState builds a new instance each
     * time.
     */
    public class ProximityConditions {
        public boolean screenOn = ScreenStateMonitor.syncScreenOn();
        public boolean sensorsActive = (!RamPrefs.getBoolean("Sensors.Paused"));
        public boolean locked = "Locked".equals(RamPrefs.getString("TPService.State"));
        public boolean unlocked = "Unlocked".equals(RamPrefs.getString("TPService.State"));
        private boolean lockedByProximity = "RequestChannel.Proximity".equals(RamPrefs.getString("TPService.LockedBy"));
        public boolean lockProximity = AppPrefs.getBoolean("lock_proximity");
        public boolean unlockProximity = AppPrefs.getBoolean("unlock_proximity");
        public boolean unlockUncovered = AppPrefs.getBoolean("unlock_proximity_uncovered");
        public boolean unlockUncoveredForce = AppPrefs.getBoolean("unlock_proximity_uncovered_force");
        public boolean falseTesting = RamPrefs.getBoolean("Proximity.FalseTesting");

        private ProximityConditions() {
        }
    }

    /**
     * Half the sensor's maximum range, recomputed each time listening starts; used only when
     * proximity_distance is "auto".
     */
    private float autoThreshold;

    public static void putDefaults(Map<String, String> map) {
        map.put("Proximity.State", "Off");
        map.put("Proximity.PreState", "Off");
    }

    public static boolean isSensorAvailable() {
        // The check runs on every start and stop.
        return ((SensorManager) AppContext.getInstance().getSystemService(Context.SENSOR_SERVICE)).getDefaultSensor(Sensor.TYPE_PROXIMITY) != null;
    }

    /**
     * A reading at or below the threshold counts as Covered, and the pref is "auto" or a number.
     * With auto and a maximum range of 5.0, the threshold is 2.5, so 0.0 is Covered and 5.0
     * Uncovered.
     */
    private String classifyDistance(SensorEvent sensorEvent) {
        float distance = sensorEvent.values[0];
        String setting = AppPrefs.getString("proximity_distance");
        boolean isAuto = "auto".equals(setting);
        float threshold = this.autoThreshold;
        if (!isAuto) {
            threshold = Float.parseFloat(setting);
        }
        return distance <= threshold ? "Covered" : "Uncovered";
    }

    private void startListening() {
        // Returns early while listening, which also leaves autoThreshold as it was.
        if (this.sensorHelper.isActive()) {
            return;
        }
        this.sensorHelper.start();
        this.autoThreshold = this.sensorHelper.getSensor().getMaximumRange() / 2.0f;
    }

    @Override
    public void onSensorChanged(SensorEvent sensorEvent) {
        String classifyDistance = classifyDistance(sensorEvent);
        // Writes happen only on a change, so repeated readings of the same class create no new
        // transition.
        if (!classifyDistance.equals(RamPrefs.getString("Proximity.State"))) {
            AppLog.getInstance().debug("Proximity: " + classifyDistance);
            // PreState is written before State, so anything reacting to the State change already
            // finds the old value in PreState.
            RamPrefs.setString("Proximity.PreState", RamPrefs.getString("Proximity.State"));
            RamPrefs.setString("Proximity.State", classifyDistance);
        }
    }

    @Override
    public void onPrefChanged(String prefName) {
        Objects.requireNonNull(prefName);
        switch (prefName) {
            case "TPService.State":
            // Listed because the end of the false testing window can remove the last reason to
            // keep listening.
            case "Proximity.FalseTesting":
            case "unlock_proximity_uncovered_force":
            case "unlock_proximity_uncovered":
            case "unlock_proximity":
            case "Sensors.Paused":
            case "Screen.State":
            case "lock_proximity":
                // Dropping the pending call first turns a burst of changes into one applyState.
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
        if (this.sensorHelper.isActive()) {
            this.sensorHelper.stop();
            // Moving the last state into PreState and writing Off means the first reading after a
            // restart, such as Off to Covered, counts as a fresh transition.
            RamPrefs.setString("Proximity.PreState", RamPrefs.getString("Proximity.State"));
            RamPrefs.setString("Proximity.State", "Off");
        }
    }

    @Override
    public void start() {
        // Without a proximity sensor, neither the base start nor listening happens; stop mirrors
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

    // Listens only while some proximity lock or unlock way can currently take effect.
    private void applyState() {
        ProximityConditions proximityConditions = new ProximityConditions();
        boolean screenOn = proximityConditions.screenOn;
        boolean falseTestingWanted = false;
        // Each wanted flag matches a ProximityLockController branch, with screen on and sensors
        // not paused added.
        boolean lockWanted = screenOn && proximityConditions.sensorsActive && proximityConditions.unlocked && proximityConditions.lockProximity;
        boolean unlockCoveredWanted = screenOn && proximityConditions.sensorsActive && proximityConditions.locked && proximityConditions.unlockProximity;
        boolean unlockUncoveredWanted = proximityConditions.screenOn && proximityConditions.sensorsActive && proximityConditions.locked && proximityConditions.lockedByProximity && proximityConditions.unlockUncovered;
        boolean unlockForceWanted = screenOn && proximityConditions.sensorsActive && proximityConditions.locked && proximityConditions.unlockUncoveredForce;
        // Keeps the sensor on while locked during a false testing window, even with no unlock way
        // enabled, so the uncover that undoes the lock can still be seen.
        if (screenOn && proximityConditions.sensorsActive && proximityConditions.locked && proximityConditions.falseTesting) {
            falseTestingWanted = true;
        }
        if (lockWanted || unlockCoveredWanted || unlockUncoveredWanted || unlockForceWanted || falseTestingWanted) {
            startListening();
        } else {
            stopListening();
        }
    }
}

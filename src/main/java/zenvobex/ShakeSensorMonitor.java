/*
 * Detects shake gestures from the accelerometer and publishes them through RAM preferences. The
 * constructor prefers the linear-acceleration sensor, which excludes gravity, and falls back to
 * the raw accelerometer, setting inverted so that 1g is subtracted later. updateSampling turns the
 * sensor on only while a shake can do something, or while preview is on. onPrefChanged reruns it
 * through the handler whenever one of its inputs changes. Each reading becomes a force in g,
 * stored in "Shake.Force", and "Shake.Shaken" is set when the force exceeds "shake_sensitivity",
 * at most once per 500 ms.
 */
package zenvobex;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;

import app.settings2.AppPrefs;
import app.settings2.RamPrefs;
import app.settings2.SensorWatcher;

import biz.calnenex.team.android.AppContext;
import biz.calnenex.team.touchprotector.log.AppLog;

import java.util.Locale;
import java.util.Map;

import service.BaseService;
import screenlock.ScreenStateMonitor;

/**
 * Shake sensor monitor.
 */
public class ShakeSensorMonitor
        extends BaseService
        implements SensorEventListener {

    public static void putShakeDefaults(Map<String, String> out_defaults) {
        out_defaults.put("Shake.Shaken", "true");
        out_defaults.put("Shake.Preview", "false");
        out_defaults.put("Shake.Force", "0.0");
    }

    /**
     * True if at least one of the two sensor types exists; start() and stop() do nothing
     * otherwise.
     */
    public static boolean isAvailable() {
        return hasLinearAccelerometer() || hasAccelerometer();
    }

    private static boolean hasLinearAccelerometer() {
        SensorManager sensMgr = (SensorManager) AppContext.getInstance().getSystemService(Context.SENSOR_SERVICE);
        Sensor s = sensMgr.getDefaultSensor(Sensor.TYPE_LINEAR_ACCELERATION);
        return s != null;
    }

    private static boolean hasAccelerometer() {
        SensorManager sensMgr = (SensorManager) AppContext.getInstance().getSystemService(Context.SENSOR_SERVICE);
        Sensor s = sensMgr.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        return s != null;
    }

    /**
     * True when readings come from the raw accelerometer and therefore include gravity.
     */
    private boolean inverted = false;
    /**
     * new Handler() binds to the Looper of the constructing thread, so posted updates run on that
     * thread.
     */
    private Handler handler = new Handler();

    /**
     * When neither sensor exists, detector stays null; start() and stop() guard against that
     * through isAvailable().
     */
    public ShakeSensorMonitor() {
        if (hasLinearAccelerometer()) {
            detector = new SensorWatcher(this, Sensor.TYPE_LINEAR_ACCELERATION, SensorManager.SENSOR_DELAY_GAME, "Shake");
            inverted = false;
        } else if (hasAccelerometer()) {
            detector = new SensorWatcher(this, Sensor.TYPE_ACCELEROMETER, SensorManager.SENSOR_DELAY_GAME, "Shake");
            inverted = true;
        }
    }

    private void onShakeDetected() {
        AppLog.getInstance().debug("Shake: Shaken");
        RamPrefs.setBoolean("Shake.Shaken", true);
    }

    //
    // Sampling control
    //

    public class ShakeState {
        public final boolean previewEnabled = RamPrefs.getBoolean("Shake.Preview");
        public final boolean screenOn = ScreenStateMonitor.syncScreenOn();
        public final boolean notPaused = !RamPrefs.getBoolean("Sensors.Paused");
        public final boolean locked = "Locked".equals(RamPrefs.getString("TPService.State"));
        public final boolean unlocked = "Unlocked".equals(RamPrefs.getString("TPService.State"));
        public final boolean lockShake = AppPrefs.getBoolean("lock_shake");
        public final boolean unlockShake = AppPrefs.getBoolean("unlock_shake");
    }

    private long lastShakeTime;
    private SensorWatcher detector;

    /**
     * Resetting lastShakeTime means no shake can register during the first 500 ms after sampling
     * begins.
     */
    private void startSampling() {
        if (detector.isActive()) {
            return;
        }
        detector.start();
        lastShakeTime = System.currentTimeMillis();
    }

    private void updateSampling() {
        ShakeState s = new ShakeState();
        // Preview keeps the sensor running regardless of the other inputs. Otherwise the screen
        // must be on, sensors not paused, and the gesture matching the current lock state enabled.
        final boolean keepOn = s.previewEnabled
                || (s.screenOn && s.notPaused && s.unlocked && s.lockShake) // 仅当：屏幕点亮着 且 界面已解锁 且 允许摇一摇上锁
                || (s.screenOn && s.notPaused && s.locked && s.unlockShake);// 仅当：屏幕点亮着 且 界面已锁定 且 允许摇一摇解锁
        if (keepOn) {
            startSampling();
        } else {
            stopSampling();
        }
    }

    private void stopSampling() {
        if (!detector.isActive()) {
            return;
        }
        detector.stop();
    }

    //
    // Lifecycle
    //

    @Override
    public void start() {
        if (!isAvailable()) {
            return;
        }
        super.start();
        updateSampling();
    }

    @Override
    public void stop() {
        if (!isAvailable()) {
            return;
        }
        super.stop();
        stopSampling();
    }

    //
    // StateListener
    //

    @Override
    public void onPrefChanged(String key) {
        switch (key) {
            case "TPService.State":
            case "unlock_shake":
            case "Sensors.Paused":
            case "lock_shake":
            case "Screen.State":
            case "Shake.Preview": {
                // Dropping pending posts collapses a burst of changes, such as lock state and
                // screen state changing together, into one re-evaluation.
                handler.removeCallbacksAndMessages(null);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        updateSampling();
                    }
                });
            } break;
        }
    }

    //
    // SensorEventListener
    //

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public void onSensorChanged(SensorEvent evt) {
        // Only the first three values (x, y, z in m/s²) are used.
        final float x = evt.values[0];
        final float y = evt.values[1];
        final float z = evt.values[2];

        // Example: a device lying still on the raw accelerometer reads (0, 0, 9.81), which gives
        // 9.81 / 9.81 = 1.0.
        float force = (float) ( (Math.sqrt(x*x + y*y + z*z) / SensorManager.GRAVITY_EARTH) ); // force

        // 普通加速度传感器包含重力：减去 1g
        if (inverted) {
            // Continuing the example, |1.0 − 1| = 0.0, so a resting device reads zero force with
            // either sensor.
            force = Math.abs(force - 1);
        }

        // Locale.US fixes the decimal separator as a point, so 1.234 is stored as "1.2".
        RamPrefs.setString("Shake.Force", String.format(Locale.US, "%1.1f", force));

        // The threshold is parsed from a string preference on every event, so a change to it takes
        // effect on the next reading.
        if (force > Float.parseFloat(AppPrefs.getString("shake_sensitivity"))) { // 阀值
            long now = System.currentTimeMillis();
            // Example: after an accepted shake at 1000 ms, a peak at 1300 ms is ignored and one at
            // 1600 ms is accepted; only accepted shakes move lastShakeTime.
            if ((now - lastShakeTime) > 500) { // 间隔时间
                onShakeDetected();
                lastShakeTime = now;
            }
        }
    }
}

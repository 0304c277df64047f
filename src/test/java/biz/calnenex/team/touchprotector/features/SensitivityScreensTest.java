/*
 * Robolectric tests for the four sensitivity screens. Each test adds a fake sensor through
 * testing.Sensors, enables its feature, starts the service and opens the screen. It then feeds
 * readings, checks the live value shown and moves a SeekBar to change the stored setting. Last, it
 * checks that the service acts on the new setting.
 */
package biz.calnenex.team.touchprotector.features;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.hardware.Sensor;
import android.widget.SeekBar;
import android.widget.TextView;

import app.settings2.AppPrefs;

import biz.calnenex.team.touchprotector.R;
import biz.calnenex.team.touchprotector.features.proximity.ProximityActivity;
import biz.calnenex.team.touchprotector.features.proximity.ProximityLightActivity;
import biz.calnenex.team.touchprotector.features.shake.ShakeActivity;
import biz.calnenex.team.touchprotector.features.upsidedown.UpsideDownActivity;

import testing.AppTest;
import testing.Sensors;

import org.junit.Test;
import org.robolectric.Robolectric;


public class SensitivityScreensTest extends AppTest {

    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * setProgress from code still calls the bar's listener, with fromUser false, and the screens
     * save on that call; idle() then runs the queued work.
     */
    private static void move(android.app.Activity activity, int bar, int progress) {
        ((SeekBar) activity.findViewById(bar)).setProgress(progress);
        idle();
    }

    @Test
    public void theProximityScreenShowsTheDistanceAndSetsTheDelay() {
        Sensor proximity = Sensors.add(Sensor.TYPE_PROXIMITY);
        AppPrefs.putBoolean("lock_proximity", true);
        startService();
        ProximityActivity activity = Robolectric.buildActivity(ProximityActivity.class).setup().get();
        Sensors.sense(proximity, 3);
        assertEquals("Distance now: 3.0", text(activity, R.id.currentDistanceText));
        // Position 20 stores 2000, which the next lines show to be 2000 ms of cover before the
        // lock.
        move(activity, R.id.timeCoveredBar, 20);
        assertEquals("2000", AppPrefs.getString("proximity_sensitivity"));

        // Far then near starts the cover: after 1500 ms the lock has not come, and at 2000 ms, the
        // new setting, it has.
        Sensors.sense(proximity, 5);
        Sensors.sense(proximity, 0);
        later(1500);
        assertEquals("Unlocked", state());
        later(500);
        assertEquals("Locked", state());
    }

    @Test
    public void theLightScreenShowsTheLightAndSetsTheThreshold() throws InterruptedException {
        Sensor light = Sensors.add(Sensor.TYPE_LIGHT);
        AppPrefs.putString("proximity_light_threshold", "2");
        startService();
        ProximityLightActivity activity = Robolectric.buildActivity(ProximityLightActivity.class).setup().get();
        // Opening the screen leaves the stored threshold of 2 as it was.
        assertEquals("2", AppPrefs.getString("proximity_light_threshold"));
        Thread.sleep(1100); // the screen shows a higher reading at most once a second
        Sensors.sense(light, 40);
        assertEquals("Light now: 40 lx", text(activity, R.id.sensor));
        // Here position 25 stores a threshold of 50, so the next reading of 45, below it, makes
        // the state Dark.
        move(activity, R.id.thresholdBar, 25);
        assertEquals("50", AppPrefs.getString("proximity_light_threshold"));
        Sensors.sense(light, 45);
        assertEquals("Dark", app.settings2.RamPrefs.getString("ProximityLight.State"));
        // A position past 100 stores disabled in place of a number.
        move(activity, R.id.thresholdBar, 101);
        assertEquals("disabled", AppPrefs.getString("proximity_light_threshold"));
    }

    @Test
    public void theShakeScreenShowsTheForceAndSetsTheThreshold() throws InterruptedException {
        Sensor acceleration = Sensors.add(Sensor.TYPE_LINEAR_ACCELERATION);
        AppPrefs.putBoolean("lock_shake", true);
        startService();
        ShakeActivity activity = Robolectric.buildActivity(ShakeActivity.class).setup().get();
        // Acceleration is shown in units of standard gravity: a 9.80665 m/s² reading shows 1.0.
        Sensors.sense(acceleration, 0, 0, 9.80665f);
        assertEquals("Force now: 1.0", text(activity, R.id.sensor));
        // Position 9 stores a threshold of 4.0, and the expand switch raises the maximum from its
        // 4.0 default to 10.0.
        move(activity, R.id.thresholdBar, 9);
        assertEquals("4.0", AppPrefs.getString("shake_sensitivity"));
        activity.findViewById(R.id.expandMaxSwitch).performClick();
        idle();
        assertEquals("10.0", AppPrefs.getString("shake_sensitivity_max"));

        Thread.sleep(600); // the monitor spaces shakes by the wall clock
        // A 3 g shake is under the 4.0 threshold and leaves the lock off, while an 11 g shake
        // locks.
        Sensors.sense(acceleration, 0, 0, 9.80665f * 3);
        assertEquals("Unlocked", state());
        Sensors.sense(acceleration, 0, 0, 9.80665f * 11);
        assertEquals("Locked", state());
    }

    @Test
    public void theUpsideDownScreenShowsTheAngleAndSetsTheLockAngle() {
        Sensor accelerometer = Sensors.add(Sensor.TYPE_ACCELEROMETER);
        AppPrefs.putBoolean("lock_upside_down", true);
        startService();
        UpsideDownActivity activity = Robolectric.buildActivity(UpsideDownActivity.class).setup().get();
        // A reading of (0, -5, 8.6) is tilted by atan2(-5, 8.6), about -30.2°; the screen shows it
        // as -30°, and it does not lock at first.
        Sensors.sense(accelerometer, 0, -5f, 8.6f);
        assertTrue(text(activity, R.id.currentDegreeText).contains("-30°"));
        assertEquals("Unlocked", state());
        // Position 1 stores -20.
        move(activity, R.id.upsideDownDegreeBar, 1);
        assertEquals(-20, AppPrefs.getInt("upside_down_sensitivity"));
        // A level reading comes between the two tilts, so the lock follows a move from level to
        // -30°, past the new -20 setting.
        Sensors.sense(accelerometer, 0, 0, 9.8f);
        Sensors.sense(accelerometer, 0, -5f, 8.6f);
        assertEquals("Locked", state());
    }
}

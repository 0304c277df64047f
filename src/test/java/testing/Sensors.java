/*
 * Registers fake sensors with the shadowed SensorManager and pushes readings to the listeners
 * registered for them.
 */
package testing;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

/**
 * The device's sensors: added before the app looks for them, events delivered as Android does.
 */
public final class Sensors {

    private static SensorManager manager() {
        return (SensorManager) AppTest.app().getSystemService(Context.SENSOR_SERVICE);
    }

    /**
     * Each sensor reports a maximum range of 5, and the proximity readings of 0 and 5 in the tests
     * fall within it.
     */
    public static Sensor add(int type) {
        Sensor sensor = ShadowSensor.newInstance(type);
        shadowOf(sensor).setMaximumRange(5);
        shadowOf(manager()).addSensor(sensor);
        return sensor;
    }

    /**
     * Events carry a fixed timestamp of 1. Idling afterwards runs whatever the listeners posted
     * before the caller asserts.
     */
    public static void sense(Sensor sensor, float... values) {
        shadowOf(manager()).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensor).setValues(values).setTimestamp(1).build(), sensor);
        AppTest.idle();
    }
}

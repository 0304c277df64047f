package unlock;

import biz.calnenex.team.touchprotector.PowerConnectionFeature;
import biz.calnenex.team.touchprotector.upsidedown.UpsideDownFeature;

import core.Lifecycle;
import phonestate.PhoneStateMonitor;
import phonestate.PhoneUnlockWay;
import ringtone.RingtonePlayer;
import screenlock.ScreenStateMonitor;
import screenlock.ScreenUnlockWay;
import sensors.LightSensor;
import sensors.ProximityLockController;
import sensors.ProximitySensor;
import zenvobex.ShakeSensorMonitor;
import zenvobex.ShakeUnlockWay;

import java.util.ArrayList;
import java.util.List;

/**
 * The monitors and unlock ways that run while the protection service runs.
 */
public class UnlockWays {

    /**
     * An unlock way that can tell the user how it unlocks.
     */
    public interface Listener {
        void addUnlockingWays(List<String> list);
    }

    private static final List<Lifecycle> ways = new ArrayList<>();

    /**
     * Creates and starts every monitor and unlock way; the screen monitor first, so the others
     * see a current "Screen.State".
     */
    public static void register() {
        ways.add(new ScreenStateMonitor());
        ways.add(new ScreenUnlockWay());
        ways.add(new PhoneStateMonitor());
        ways.add(new PhoneUnlockWay());
        ways.add(new LightSensor());
        ways.add(new ProximitySensor());
        ways.add(new ProximityLockController());
        ways.add(new ShakeSensorMonitor());
        ways.add(new ShakeUnlockWay());
        ways.add(new UpsideDownFeature());
        ways.add(PowerConnectionFeature.getInstance());
        ways.add(new RingtonePlayer());
        for (Lifecycle way : ways) way.start();
    }

    public static void unregister() {
        for (Lifecycle way : ways) way.stop();
        ways.clear();
    }

    /**
     * The hints of the registered ways that are on, one a line.
     */
    public static String describe() {
        List<String> hints = new ArrayList<>();
        for (Lifecycle way : ways) {
            if (way instanceof Listener) ((Listener) way).addUnlockingWays(hints);
        }
        return String.join("\n", hints);
    }
}

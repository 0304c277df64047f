/*
 * Robolectric tests of what locks and unlocks TPService: screen off, phone calls, the proximity
 * sensor gated by ambient light, shaking, turning the device over and charging. They also cover
 * the lock and unlock sounds and the text UnlockWays.describe builds. Each test writes AppPrefs,
 * starts the service, then feeds it broadcasts, call states or sensor readings and reads the
 * outcome from RamPrefs. Preferences written after the start, such as unlock_on_screen_off, still
 * take effect for later events.
 */
package unlock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.os.BatteryManager;
import android.os.PowerManager;
import android.media.AudioManager;
import android.net.Uri;
import android.telephony.TelephonyManager;

import app.settings2.AppPrefs;
import app.settings2.RamPrefs;

import biz.calnenex.team.touchprotector.tpservice.TPService;

import testing.AppTest;
import testing.Sensors;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;

public class UnlockWaysTest extends AppTest {

    private Sensor proximity;
    private Sensor light;
    private Sensor linearAcceleration;
    private Sensor accelerometer;

    /**
     * The four sensors are added before any test starts the service, so the service finds them
     * when it looks for them.
     */
    @Before
    public void addSensors() {
        proximity = Sensors.add(Sensor.TYPE_PROXIMITY);
        light = Sensors.add(Sensor.TYPE_LIGHT);
        linearAcceleration = Sensors.add(Sensor.TYPE_LINEAR_ACCELERATION);
        accelerometer = Sensors.add(Sensor.TYPE_ACCELEROMETER);
    }

    private static void sense(Sensor sensor, float... values) {
        Sensors.sense(sensor, values);
    }

    /**
     * Idling lets the service handle the request before the caller reads the state.
     */
    private static void request(String action) {
        TPService.requestNormal(action, "Test");
        idle();
    }

    /**
     * The interactive flag is set to agree with the broadcast, and idling runs the receivers
     * before the caller asserts.
     */
    private static void screen(boolean on) {
        shadowOf((PowerManager) app().getSystemService(Context.POWER_SERVICE)).setIsInteractive(on);
        app().sendBroadcast(new Intent(on ? Intent.ACTION_SCREEN_ON : Intent.ACTION_SCREEN_OFF));
        idle();
    }

    @Test
    public void theScreenTurningOffLocksOrUnlocks() {
        startService();
        request("Lock");
        screen(false);
        assertEquals("Locked", state());
        screen(true);
        AppPrefs.putBoolean("unlock_on_screen_off", true);
        screen(false);
        assertEquals("Unlocked", state());

        screen(true);
        AppPrefs.putBoolean("lock_on_screen_off", true);
        screen(false);
        assertEquals("Locked", state());
    }

    @Test
    public void aPhoneCallUnlocks() {
        // The permission is granted before the service starts. A ringing call then unlocks and
        // records "Ringing" in RamPrefs.
        shadowOf(app()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        TelephonyManager telephony = (TelephonyManager) app().getSystemService(Context.TELEPHONY_SERVICE);
        startService();
        request("Lock");
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING);
        idle();
        assertEquals("Unlocked", state());
        assertEquals("Ringing", RamPrefs.getString("Phone.State"));

        // A call in progress refuses a lock; without unlock_on_call it neither unlocks nor refuses.
        request("Lock");
        assertEquals("Unlocked", state());
        // With unlock_on_call off, the lock is accepted. Going idle and then ringing again makes a
        // fresh ringing change, which now leaves the lock in place.
        AppPrefs.putBoolean("unlock_on_call", false);
        request("Lock");
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE);
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING);
        idle();
        assertEquals("Locked", state());
    }

    @Test
    public void coveringTheProximitySensorLocksAndUncoveringUnlocks() {
        // The far reading (5) comes before the cover (0). The lock follows the cover only after
        // simulated time passes: the state is still Unlocked right after the cover and Locked
        // after 500 ms, with LockedBy naming the proximity channel. Uncovering unlocks after the
        // same wait.
        AppPrefs.putBoolean("lock_proximity", true);
        AppPrefs.putBoolean("unlock_proximity_uncovered", true);
        startService();
        sense(proximity, 5);
        sense(proximity, 0);
        assertEquals("Unlocked", state());
        later(500);
        assertEquals("Locked", state());
        assertEquals("RequestChannel.Proximity", RamPrefs.getString("TPService.LockedBy"));
        sense(proximity, 5);
        later(500);
        assertEquals("Unlocked", state());

        // Paused sensors rest.
        RamPrefs.setBoolean("Sensors.Paused", true);
        // Idling runs whatever the pause flag set off before the next cover, which then leaves the
        // state unlocked even after 1000 ms.
        idle();
        sense(proximity, 0);
        later(1000);
        assertEquals("Unlocked", state());
    }

    @Test
    public void brightLightKeepsTheProximityLockOff() {
        AppPrefs.putBoolean("lock_proximity", true);
        // Light at 300 is above the threshold of 50 and sets the state to Bright, so a cover does
        // not lock. At 3, the same cover locks at once without advancing the clock, with
        // proximity_sensitivity "0".
        AppPrefs.putString("proximity_light_threshold", "50");
        AppPrefs.putString("proximity_sensitivity", "0");
        startService();
        sense(light, 300);
        assertEquals("Bright", RamPrefs.getString("ProximityLight.State"));
        sense(proximity, 5);
        sense(proximity, 0);
        assertEquals("Unlocked", state());
        sense(light, 3);
        sense(proximity, 5);
        sense(proximity, 0);
        assertEquals("Locked", state());
    }

    @Test
    public void shakingLocksAndUnlocks() throws InterruptedException {
        AppPrefs.putBoolean("lock_shake", true);
        AppPrefs.putBoolean("unlock_shake", true);
        startService();
        Thread.sleep(600); // the monitor spaces shakes by the wall clock
        // A reading of 1 on the z axis does not lock and 30 does. After another wall-clock gap, 30
        // on the y axis unlocks.
        sense(linearAcceleration, 0, 0, 1);
        assertEquals("Unlocked", state());
        sense(linearAcceleration, 0, 0, 30);
        assertEquals("Locked", state());
        Thread.sleep(600); // the monitor spaces shakes by the wall clock
        sense(linearAcceleration, 0, 30, 0);
        assertEquals("Unlocked", state());
    }

    @Test
    public void upsideDownLocksAndRightSideUpUnlocks() {
        AppPrefs.putBoolean("lock_upside_down", true);
        AppPrefs.putBoolean("unlock_right_side_up", true);
        startService();
        // Gravity along negative y locks through the UpsideDown channel, and positive y unlocks
        // because unlock_right_side_up is on.
        sense(accelerometer, 0, -9.8f, 0);
        assertEquals("Locked", state());
        assertEquals("RequestChannel.UpsideDown", RamPrefs.getString("TPService.LockedBy"));
        sense(accelerometer, 0, 9.8f, 0);
        assertEquals("Unlocked", state());

        // A lock the tilt did not take is not lifted by it.
        AppPrefs.putBoolean("lock_upside_down", false);
        // lock_upside_down is off, so the turn over cannot take the lock itself; the requested
        // lock survives the full turn and back.
        request("Lock");
        sense(accelerometer, 0, -9.8f, 0);
        sense(accelerometer, 0, 9.8f, 0);
        assertEquals("Locked", state());
    }

    @Test
    public void noLockWhilePluggedIn() {
        AppPrefs.putBoolean("no_lock_usb", true);
        startService();
        // A sticky broadcast reaches registered receivers and stays for later registerReceiver
        // calls, so the service sees the plug state either way. Plugged into USB, a lock request
        // is refused; with EXTRA_PLUGGED 0 it goes through.
        app().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_USB));
        request("Lock");
        assertEquals("Unlocked", state());
        app().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_PLUGGED, 0));
        request("Lock");
        assertEquals("Locked", state());
    }

    @Test
    public void aChargerUnlocksWhileTheServiceRuns() {
        startService();
        request("Lock");
        // By default, connecting power unlocks; with unlock_usb off it does not. After the service
        // is destroyed, no receiver for the action may remain.
        app().sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
        idle();
        assertEquals("Unlocked", state());
        AppPrefs.putBoolean("unlock_usb", false);
        request("Lock");
        app().sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
        idle();
        assertEquals("Locked", state());
        service.destroy();
        assertFalse(shadowOf(app()).hasReceiverForIntent(new Intent(Intent.ACTION_POWER_CONNECTED)));
    }

    @Test
    public void theLockAndUnlockSoundsPlayForDonors() {
        Uri lockSound = Uri.parse("content://media/internal/audio/media/1");
        Uri unlockSound = Uri.parse("content://media/internal/audio/media/2");
        // Both sounds get 1000 ms of media with no preparation delay, and the ring stream volume
        // is set to 5. The create listener collects every player the app makes so that playing()
        // can inspect them.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app(), lockSound), new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app(), unlockSound), new ShadowMediaPlayer.MediaInfo(1000, 0));
        AudioManager audio = (AudioManager) app().getSystemService(Context.AUDIO_SERVICE);
        audio.setStreamVolume(AudioManager.STREAM_RING, 5, 0);
        List<ShadowMediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        AppPrefs.putString("lock_sound", lockSound.toString());
        AppPrefs.putString("unlock_sound", unlockSound.toString());
        startService();
        request("Lock");
        // Before donated is set, nothing plays on lock. Once it is set, a lock starts one player.
        // After the unlock, the unlock sound is playing and no lock player is still started.
        assertEquals(0, playing(players, lockSound));
        request("Unlock");

        AppPrefs.putBoolean("donated", true);
        request("Lock");
        assertEquals(1, playing(players, lockSound));
        request("Unlock");
        assertEquals(1, playing(players, unlockSound));
        assertEquals(0, playing(players, lockSound));
    }

    /**
     * Counts the players whose data source equals the one built from the URI and whose state is
     * STARTED. A player in any other state is not counted.
     */
    private static int playing(List<ShadowMediaPlayer> players, Uri sound) {
        int count = 0;
        for (ShadowMediaPlayer player : players) {
            if (DataSource.toDataSource(app(), sound).equals(player.getDataSource()) && player.getState() == ShadowMediaPlayer.State.STARTED) count++;
        }
        return count;
    }

    @Test
    public void describeListsTheWaysThatAreOn() {
        startService();
        // The default text names only the phone call. Turning that off and shake and proximity on
        // changes the list to match.
        assertEquals("Receive a phone call", UnlockWays.describe());
        AppPrefs.putBoolean("unlock_on_call", false);
        AppPrefs.putBoolean("unlock_shake", true);
        AppPrefs.putBoolean("unlock_proximity", true);
        String ways = UnlockWays.describe();
        assertTrue(ways, ways.contains("Shake the device"));
        assertTrue(ways, ways.contains("Cover the proximity sensor"));
        assertFalse(ways, ways.contains("phone call"));
    }
}

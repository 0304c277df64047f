/*
 * Tests for the two settings stores. AppPrefs is the persisted one: its getters fall back to
 * defaults, parse values stored as text and convert across types, and upgradeIfNeeded migrates old
 * keys by version_code. RamPrefs is the in-memory one: it holds a fixed set of keys with defaults,
 * refuses any other key and tells registered listeners of changes.
 */
package app.settings2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import testing.AppTest;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class PrefsStoresTest extends AppTest {

    @Test
    public void appPrefsReadDefaultsAndParseStoredText() {
        // With nothing written yet, these values come from the defaults.
        assertTrue(AppPrefs.getBoolean("auto_start"));
        assertEquals(-1, AppPrefs.getInt("backlight"));
        assertEquals("", AppPrefs.getString("lock_sound"));
        assertEquals("4.0", AppPrefs.getString("shake_sensitivity_max"));

        // A list setting stores text.
        AppPrefs.getPrefs().edit().putString("notif_lock_delay", "3000").putString("full_screen", "true").commit();
        // The text 3000 is parsed for getInt, and the text true for getBoolean.
        assertEquals(3000, AppPrefs.getInt("notif_lock_delay"));
        assertTrue(AppPrefs.getBoolean("full_screen"));
        // Text that does not parse gives the default -1 rather than throwing.
        AppPrefs.getPrefs().edit().putString("backlight", "bright").commit();
        assertEquals(-1, AppPrefs.getInt("backlight"));
        // An int written with putInt comes back from getString as its decimal text.
        AppPrefs.putInt("upside_down_sensitivity", -50);
        assertEquals("-50", AppPrefs.getString("upside_down_sensitivity"));
    }

    @Test
    public void upgradeRunsTheStepsOfNewerVersionsOnce() {
        // Removing version_code makes upgradeIfNeeded treat the prefs as older than every step;
        // the stored values use the old shapes: a positive angle, the PIN under require_pin and
        // the notice flag under its old name.
        AppPrefs.getPrefs().edit()
                .remove("version_code")
                .putInt("upside_down_sensitivity", 40)
                .putString("require_pin", "2468")
                .putBoolean("notice_closed_battery", true)
                .commit();
        AppPrefs.upgradeIfNeeded();
        // 40 becomes -40, the PIN text moves to pin with require_pin turned true, and the notice
        // flag moves to its new key with the old one removed; version_code ends at 118.
        assertEquals(-40, AppPrefs.getInt("upside_down_sensitivity"));
        assertTrue(AppPrefs.getBoolean("require_pin"));
        assertEquals("2468", AppPrefs.getString("pin"));
        assertTrue(AppPrefs.getBoolean("notice_battery_closed"));
        assertFalse(AppPrefs.getPrefs().contains("notice_closed_battery"));
        assertEquals(118, AppPrefs.getInt("version_code"));

        // A second run leaves 30 as it is, because version_code is already 118 and no step is
        // repeated.
        AppPrefs.putInt("upside_down_sensitivity", 30);
        AppPrefs.upgradeIfNeeded();
        assertEquals(30, AppPrefs.getInt("upside_down_sensitivity"));
    }

    @Test
    public void ramPrefsTellOnEverySetAndLetListenersChangeWhileTold() {
        List<String> told = new ArrayList<>();
        // first removes itself and adds second from inside its own callback.
        RamPrefs.RamPrefsListener second = key -> told.add("second " + key);
        RamPrefs.RamPrefsListener first = new RamPrefs.RamPrefsListener() {
            @Override
            public void onRamPrefsChanged(String key) {
                told.add("first " + key);
                RamPrefs.removeListener(this);
                RamPrefs.addListener(second);
            }
        };
        RamPrefs.addListener(first);
        RamPrefs.setString("PvToaster", "");
        RamPrefs.setString("PvToaster", "");
        RamPrefs.setBoolean("Sensors.Paused", true);
        // The expected list shows first told only once, second told only after it was added, and
        // that changing the listener set during a callback neither throws nor repeats a call.
        assertEquals(List.of("first PvToaster", "second PvToaster", "second Sensors.Paused"), told);
        // The value set is kept as well as reported.
        assertTrue(RamPrefs.getBoolean("Sensors.Paused"));
    }

    @Test
    public void ramPrefsHoldEveryPartsDefaultsAndRefuseUnknownKeys() {
        // Each key has a default before anything sets it, and TPAS.FrontApp starts out null.
        assertEquals("Stopped", RamPrefs.getString("TPService.State"));
        assertEquals("None", RamPrefs.getString("RequestChannel.Normal"));
        assertEquals("None", RamPrefs.getString("RequestChannel.Proximity"));
        assertEquals("None", RamPrefs.getString("RequestChannel.UpsideDown"));
        assertEquals("On", RamPrefs.getString("Screen.State"));
        assertEquals("Off", RamPrefs.getString("Phone.State"));
        assertEquals("0.0", RamPrefs.getString("Shake.Force"));
        assertEquals("0", RamPrefs.getString("ProximityLight.Lux"));
        assertEquals("", RamPrefs.getString("NotificationDrawerCloser.Trigger"));
        assertNull(RamPrefs.getString("TPAS.FrontApp"));
        // A key is never made up on demand: a misspelt read and a write to an unknown key both
        // throw PrefsException.
        assertThrows(PrefsException.class, () -> RamPrefs.getString("TPService.Stat"));
        assertThrows(PrefsException.class, () -> RamPrefs.setString("Unknown", "x"));
    }
}

/*
 * Robolectric tests that drive the app's entry points (MainActivity's settings list,
 * LockScreenNowActivity, the three quick-settings tiles and CustomApplication.onCreate) and check
 * their effects. The effects are read from AppPrefs and RamPrefs values, the activities and
 * services the app starts, the notification with id 1 and PackageManager component states. Most
 * tests go through openSettings, which launches MainActivity and then creates TPService from the
 * start intent the activity queued, so the state read by state() is live by the first assertion.
 */
package biz.calnenex.team.touchprotector.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.EditTextPreference;
import androidx.preference.PreferenceFragmentCompat;

import app.settings2.AppPrefs;
import app.settings2.RamPrefs;

import biz.calnenex.team.touchprotector.CustomApplication;
import biz.calnenex.team.touchprotector.donation.DonateActivity;
import biz.calnenex.team.touchprotector.features.proximity.ProximityActivity;
import biz.calnenex.team.touchprotector.features.proximity.ProximityLightActivity;
import biz.calnenex.team.touchprotector.features.shake.ShakeActivity;
import biz.calnenex.team.touchprotector.features.upsidedown.UpsideDownActivity;
import biz.calnenex.team.touchprotector.lfd.LfdCustomActivity;
import biz.calnenex.team.touchprotector.lfd.LfdPresetActivity;
import biz.calnenex.team.touchprotector.notice.NoticeManager;
import biz.calnenex.team.touchprotector.qstile.QSTileLockService;
import biz.calnenex.team.touchprotector.qstile.QSTileSensorService;
import biz.calnenex.team.touchprotector.qstile.QSTileSettingsService;
import biz.calnenex.team.touchprotector.tpservice.TPService;

import testing.AppTest;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import java.util.Map;

public class StartScreensTest extends AppTest {

    /**
     * The activity must be set up first. createStartedService pops the next queued service intent,
     * so calling it earlier would find none and leave the service uncreated. The cast holds only
     * while MainActivity puts a PreferenceFragmentCompat in android.R.id.content.
     */
    private PreferenceFragmentCompat openSettings() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        createStartedService();
        return (PreferenceFragmentCompat) activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    @Test
    public void openingTheAppStartsTheServiceAndListsTheSettings() {
        PreferenceFragmentCompat settings = openSettings();
        assertEquals("Unlocked", state());
        // A loose lower bound on the rows: adding or removing a few settings keeps it passing,
        // while an empty or cut-short list still fails.
        assertTrue(settings.getListView().getAdapter().getItemCount() > 50);
        assertEquals("Blue", settings.findPreference("current_design").getSummary().toString());

        // The first launch asks for both permissions, in this order. Once both are granted, a
        // fresh MainActivity asks for nothing.
        String[] permissions = {Manifest.permission.READ_PHONE_STATE, Manifest.permission.POST_NOTIFICATIONS};
        assertArrayEquals(permissions, shadowOf(settings.getActivity()).getLastRequestedPermission().requestedPermissions);
        shadowOf(app()).grantPermissions(permissions);
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNull(shadowOf(again).getLastRequestedPermission());
    }

    @Test
    public void aSettingsRowWritesThePreferenceAndTheServiceReacts() {
        PreferenceFragmentCompat settings = openSettings();
        // One click on each row changes its stored boolean. Afterwards lock_on_screen_off reads
        // true and show_notices_message reads false.
        settings.findPreference("lock_on_screen_off").performClick();
        assertTrue(AppPrefs.getBoolean("lock_on_screen_off"));
        settings.findPreference("show_notices_message").performClick();
        // Idling lets TPService act on the changed preference before the notification is read.
        // With notices hidden, the notification carries two actions.
        idle();
        assertFalse(AppPrefs.getBoolean("show_notices_message"));
        android.app.Notification n = shadowOf((android.app.NotificationManager) app().getSystemService(android.content.Context.NOTIFICATION_SERVICE)).getNotification(1);
        assertEquals(2, n.actions.length);
    }

    @Test
    public void theEntriesOpenTheirScreens() {
        PreferenceFragmentCompat settings = openSettings();
        // Map.of gives no iteration order. That does no harm, because each click is checked at
        // once against the next started activity; a click that started no activity, or two, would
        // fail or shift every later entry.
        Map<String, Class<?>> screens = Map.of(
                "design_presets", LfdPresetActivity.class,
                "design_custom", LfdCustomActivity.class,
                "proximity_screen", ProximityActivity.class,
                "proximity_light_screen", ProximityLightActivity.class,
                "shake_screen", ShakeActivity.class,
                "upside_down_screen", UpsideDownActivity.class,
                "donate_screen", DonateActivity.class);
        for (Map.Entry<String, Class<?>> screen : screens.entrySet()) {
            settings.findPreference(screen.getKey()).performClick();
            Intent started = shadowOf(app()).getNextStartedActivity();
            assertEquals(screen.getValue().getName(), started.getComponent().getClassName());
        }
    }

    @Test
    public void aPinOtherThanFourToEightDigitsIsDropped() {
        // "12a4" contains a letter, so both the stored value and the field stay empty. The
        // four-digit "2468" is saved as typed.
        EditTextPreference pin = openSettings().findPreference("pin");
        pin.setText("12a4");
        assertEquals("", AppPrefs.getString("pin"));
        assertEquals("", pin.getText());
        pin.setText("2468");
        assertEquals("2468", AppPrefs.getString("pin"));
    }

    @Test
    public void theNoticesActionAndTheLauncherShowAndCloseTheNotices() {
        // The notices action opens the dialog directly. Its negative button keeps the notices
        // (count above zero), so a launcher start shows the dialog again; the positive button
        // clears them to zero, and a later launch shows none. getLatestDialog still returns the
        // dismissed dialog, hence the isShowing check rather than a null check.
        Intent intent = new Intent(app(), MainActivity.class).setAction("biz.calnenex.team.touchprotector.notices");
        Robolectric.buildActivity(MainActivity.class, intent).setup();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        String text = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
        assertTrue(text, text.startsWith("From Android 8 on"));
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(NoticeManager.getInstance().getCount() > 0);

        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app(), MainActivity.class);
        Robolectric.buildActivity(MainActivity.class, launcher).setup();
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(0, NoticeManager.getInstance().getCount());
        Robolectric.buildActivity(MainActivity.class, launcher).setup();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void lockNowStartsTheServiceAndLocks() {
        // With no service running, the activity queues TPService's start, and the lock follows
        // once createStartedService creates it. After an unlock, a second launch locks the service
        // that is already running, so idling alone is enough.
        Robolectric.buildActivity(LockScreenNowActivity.class).setup();
        createStartedService();
        assertEquals("Locked", state());
        TPService.requestNormal("Unlock", "Test");
        idle();
        assertEquals("Unlocked", state());
        Robolectric.buildActivity(LockScreenNowActivity.class).setup();
        idle();
        assertEquals("Locked", state());
    }

    @Test
    public void theTilesLockPauseAndOpenTheSettings() {
        // startService runs TPService first, so the lock tile's click reaches a live service that
        // turns the state to Locked.
        startService();
        Robolectric.buildService(QSTileLockService.class).create().get().onClick();
        idle();
        assertEquals("Locked", state());

        // The sensor tile starts listening before the click. Pausing sets the RamPrefs flag and
        // relabels the tile to offer resuming.
        ServiceController<QSTileSensorService> sensorTile = Robolectric.buildService(QSTileSensorService.class).create();
        sensorTile.get().onStartListening();
        sensorTile.get().onClick();
        assertTrue(RamPrefs.getBoolean("Sensors.Paused"));
        assertEquals("Resume sensors", sensorTile.get().getQsTile().getLabel().toString());

        Robolectric.buildService(QSTileSettingsService.class).create().get().onClick();
        assertEquals(MainActivity.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theTileAndLockNowComponentsFollowTheirSettings() {
        // Both components start disabled. The preferences are written before onCreate runs again,
        // so CustomApplication enables the components from those values at start.
        PackageManager pm = app().getPackageManager();
        ComponentName lockTile = new ComponentName(app(), QSTileLockService.class);
        ComponentName lockNow = new ComponentName(app(), LockScreenNowActivity.class);
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, pm.getComponentEnabledSetting(lockTile));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, pm.getComponentEnabledSetting(lockNow));
        AppPrefs.putBoolean("qstile_lock", true);
        AppPrefs.putBoolean("lock_screen_now", true);
        ((CustomApplication) app()).onCreate();
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, pm.getComponentEnabledSetting(lockTile));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, pm.getComponentEnabledSetting(lockNow));

        // While the app runs, each switch turns its component on and off at once.
        PreferenceFragmentCompat settings = openSettings();
        Map<String, Class<?>> components = Map.of(
                "lock_screen_now", LockScreenNowActivity.class,
                "qstile_settings", QSTileSettingsService.class,
                "qstile_lock", QSTileLockService.class,
                "qstile_sensor", QSTileSensorService.class);
        // The current value is read before the first click, so the check works in either
        // direction. The first click gives the opposite enabled state and the second restores the
        // starting one, which leaves each switch as it was.
        for (Map.Entry<String, Class<?>> component : components.entrySet()) {
            ComponentName name = new ComponentName(app(), component.getValue());
            boolean on = AppPrefs.getBoolean(component.getKey());
            settings.findPreference(component.getKey()).performClick();
            assertEquals(on ? PackageManager.COMPONENT_ENABLED_STATE_DISABLED : PackageManager.COMPONENT_ENABLED_STATE_ENABLED, pm.getComponentEnabledSetting(name));
            settings.findPreference(component.getKey()).performClick();
            assertEquals(on ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED, pm.getComponentEnabledSetting(name));
        }
    }
}

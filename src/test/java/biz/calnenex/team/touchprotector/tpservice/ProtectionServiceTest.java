/*
 * Robolectric tests for the protection service: its foreground notification and buttons, locking
 * and unlocking on requests, the rules that refuse a lock, and the broadcasts that tap, pause,
 * resume and quit. Broadcasts go straight to StaticReceiver. The shown notification is read as id
 * 1 from the shadow NotificationManager. Prefs changed while the service runs are checked after
 * idle().
 */
package biz.calnenex.team.touchprotector.tpservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

import app.settings2.AppPrefs;
import app.settings2.RamPrefs;

import biz.calnenex.team.touchprotector.StaticReceiver;
import biz.calnenex.team.touchprotector.notice.NoticeManager;

import testing.AppTest;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSettings;

import java.util.ArrayList;
import java.util.List;

public class ProtectionServiceTest extends AppTest {

    /**
     * Collects the action titles in order, or an empty list when the notification has no actions.
     */
    private static List<String> buttons(Notification n) {
        List<String> titles = new ArrayList<>();
        if (n.actions != null) for (Notification.Action a : n.actions) titles.add(a.title.toString());
        return titles;
    }

    private static Notification shownNotification() {
        NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        // Reads the notification posted under id 1, the one the later checks follow.
        return shadowOf(nm).getNotification(1);
    }

    private static void broadcast(String action) {
        // Calls the receiver directly with a bare intent, so no broadcast delivery or extras are
        // involved.
        new StaticReceiver().onReceive(app(), new Intent(action));
    }

    @Test
    public void startShowsTheForegroundNotificationWithTheChosenButtons() {
        // sensor_quit gives Pause sensors and Quit, with Notices after them.
        AppPrefs.putString("action_buttons", "sensor_quit");
        TPService s = startService();
        Notification n = shadowOf(s).getLastForegroundNotification();
        assertEquals("Tap to lock the touch screen.", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(List.of("Pause sensors", "Quit", "Notices"), buttons(n));

        // An unknown value falls back to Settings in place of Quit, and the pref is rewritten to
        // sensor_settings.
        AppPrefs.putString("action_buttons", "bogus");
        idle();
        assertEquals(List.of("Pause sensors", "Settings", "Notices"), buttons(shownNotification()));
        assertEquals("sensor_settings", AppPrefs.getString("action_buttons"));
    }

    @Test
    public void theNoticesCountDrivesTheNoticesButton() {
        startService();
        // Closing the first visible notice drops the count to 0, and the Notices button goes with
        // it.
        NoticeManager.getInstance().close(NoticeManager.getInstance().getVisibleNotices().get(0));
        idle();
        assertEquals(0, NoticeManager.getInstance().getCount());
        assertEquals(List.of("Pause sensors", "Settings"), buttons(shownNotification()));
    }

    @Test
    public void lockUnlockAndStop() {
        startService();
        TPService.requestNormal("Lock", "Test");
        idle();
        assertEquals("Locked", state());
        // Locking adds one overlay and changes the title; unlocking removes every overlay.
        assertEquals(1, overlays().size());
        assertEquals("Protecting. Tap to unlock.", shownNotification().extras.getString(Notification.EXTRA_TITLE));
        TPService.requestNormal("Unlock", "Test");
        idle();
        assertEquals("Unlocked", state());
        assertEquals(0, overlays().size());
        // A Stop request ends the service, and the state then reads Stopped.
        TPService.requestNormal("Stop", "Test");
        assertTrue(destroyStoppedService());
        assertEquals("Stopped", state());
    }

    @Test
    public void theLockRulesRefuseALock() {
        startService();
        // The landscape qualifier stays for the rest of the test, so the later locks rely on
        // no_lock_landscape being turned off.
        RuntimeEnvironment.setQualifiers("+land");
        AppPrefs.putBoolean("no_lock_landscape", true);
        TPService.requestNormal("Lock", "Test");
        idle();
        assertEquals("Unlocked", state());

        AppPrefs.putBoolean("no_lock_landscape", false);
        // Names in the list are separated by a comma and a space, and the front app comes from
        // TPAS.FrontApp in RamPrefs.
        AppPrefs.putString("no_lock_apps", "com.example.video, com.example.maps");
        RamPrefs.setString("TPAS.FrontApp", "com.example.maps");
        TPService.requestNormal("Lock", "Test");
        idle();
        assertEquals("Unlocked", state());

        RamPrefs.setString("TPAS.FrontApp", "com.example.mail");
        // Without overlay permission the lock is refused and the system settings screen for that
        // permission is opened.
        ShadowSettings.setCanDrawOverlays(false);
        TPService.requestNormal("Lock", "Test");
        idle();
        assertEquals("Unlocked", state());
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(app()).getNextStartedActivity().getAction());

        ShadowSettings.setCanDrawOverlays(true);
        TPService.requestNormal("Lock", "Test");
        idle();
        assertEquals("Locked", state());
    }

    @Test
    public void theNotificationTapLocksAfterTheDelayAndItsButtonsPauseAndQuit() {
        startService();
        // The delay is stored as text, as a list setting stores it; the lock comes 1000 ms after
        // the tap, not before.
        AppPrefs.getPrefs().edit().putString("notif_lock_delay", "1000").commit();
        broadcast("biz.calnenex.team.touchprotector.notification");
        idle();
        assertEquals("Unlocked", state());
        later(1000);
        assertEquals("Locked", state());

        // Pausing sets Sensors.Paused and turns the first button into Resume sensors; resuming
        // clears the flag with no idle() before the check.
        broadcast("biz.calnenex.team.touchprotector.pause_sensor");
        idle();
        assertTrue(RamPrefs.getBoolean("Sensors.Paused"));
        assertEquals("Resume sensors", buttons(shownNotification()).get(0));
        broadcast("biz.calnenex.team.touchprotector.resume_sensor");
        assertFalse(RamPrefs.getBoolean("Sensors.Paused"));

        // Quit stops the service and leaves no overlay.
        broadcast("biz.calnenex.team.touchprotector.quit");
        assertTrue(destroyStoppedService());
        assertEquals(0, overlays().size());
    }

    @Test
    public void bootAndUpdateStartTheServiceWhenAutoStartIsOn() {
        broadcast(Intent.ACTION_BOOT_COMPLETED);
        // auto_start is on by default, so the boot broadcast starts the service unlocked; with no
        // service the expression gives null, and the assert fails without calling state().
        assertEquals("Unlocked", createStartedService() == null ? null : state());
        service.destroy();

        AppPrefs.putBoolean("auto_start", false);
        // With auto_start off, a package update starts nothing.
        broadcast(Intent.ACTION_MY_PACKAGE_REPLACED);
        assertNull(createStartedService());
    }
}

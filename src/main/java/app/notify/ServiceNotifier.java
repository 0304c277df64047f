/*
 * Builds and posts the ongoing notification for TPService and keeps it in step with the service
 * state. The constructor creates the "default" channel first. startForegroundNotification and
 * updateNotification then build a fresh notification from current AppPrefs and RamPrefs values and
 * post it under id 1, so each update replaces the foreground one. buildNotification picks the
 * text, the icon and the tap behaviour, and addActions adds buttons chosen by the "action_buttons"
 * preference. Each button wraps an intent that either broadcasts to StaticReceiver or opens
 * MainActivity.
 */
package app.notify;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import biz.calnenex.team.touchprotector.R;
import biz.calnenex.team.touchprotector.StaticReceiver;
import biz.calnenex.team.touchprotector.notice.NoticeManager;
import biz.calnenex.team.touchprotector.tpservice.TPService;
import biz.calnenex.team.touchprotector.ui.MainActivity;

import app.settings2.AppPrefs;
import app.settings2.RamPrefs;
import app.bridge.AndroidUtils;

public class ServiceNotifier {

    /**
     * Supplies the Context for intents and system services, and is the service that
     * startForeground is called on.
     */
    private TPService service;

    public ServiceNotifier(TPService service) {
        this.service = service;

        // Runs before any build because on API 26+ every built notification names the "default"
        // channel, which must already exist.
        this.createChannel();
    }

    private void addActions(Notification.Builder n) {
        String actionButtons = AppPrefs.getString("action_buttons");

        // Buttons appear in the order they are added, so "sensor_quit" shows the pause/resume
        // button before quit, and "quit_settings" shows quit before settings.
        switch (actionButtons) {
            case "none":
                // do nothing
                break;

            case "quit_settings":
                this.addQuitAction(n);
                this.addSettingsAction(n);
                break;

            default:
                // unknown value: reset to the default and fall through to it
                AppPrefs.putString("action_buttons", "sensor_settings");
            case "sensor_settings":
                this.addPauseResumeAction(n);
                this.addSettingsAction(n);
                break;

            case "sensor_quit":
                this.addPauseResumeAction(n);
                this.addQuitAction(n);
                break;
        }

        // Added after the switch, so when it appears the notices button is last, even with "none".
        this.addNoticesAction(n);
    }

    /**
     * Adds a button only when the preference is on and NoticeManager has at least one notice;
     * since every update rebuilds the notification, the button comes and goes as the count
     * changes.
     */
    private void addNoticesAction(Notification.Builder n) {
        if (!AppPrefs.getBoolean("show_notices_message")) {
            return;
        }

        if (NoticeManager.getInstance().getCount() == 0) {
            return;
        }

        final Intent intent = new Intent(this.service, MainActivity.class);
        intent.setAction("biz.calnenex.team.touchprotector.notices");

        // All buttons use request code 0 but carry different actions, so their PendingIntents stay
        // distinct; FLAG_CANCEL_CURRENT replaces any earlier one with the same intent.
        n.addAction(0, AndroidUtils.getString(R.string.menu_notices),
                PendingIntent.getActivity(this.service, 0, intent,
                        PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE));
    }

    private void addQuitAction(Notification.Builder n) {
        final Intent intent = new Intent(this.service, StaticReceiver.class);
        intent.setAction("biz.calnenex.team.touchprotector.quit");

        n.addAction(0, AndroidUtils.getString(R.string.menu_quit),
                PendingIntent.getBroadcast(this.service, 0, intent,
                        PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE));
    }

    private void addPauseResumeAction(Notification.Builder n) {
        Intent intent;
        int titleResId;

        // The label and broadcast follow the current paused flag, so the button toggles, but it
        // only changes when the notification is rebuilt.
        if (RamPrefs.getBoolean("Sensors.Paused")) {
            intent = new Intent(this.service, StaticReceiver.class);
            intent.setAction("biz.calnenex.team.touchprotector.resume_sensor");
            titleResId = R.string.menu_resume_sensor;
        }
        else {
            intent = new Intent(this.service, StaticReceiver.class);
            intent.setAction("biz.calnenex.team.touchprotector.pause_sensor");
            titleResId = R.string.menu_pause_sensor;
        }

        n.addAction(0, AndroidUtils.getString(titleResId),
                PendingIntent.getBroadcast(this.service, 0, intent,
                        PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE));
    }

    private void addSettingsAction(Notification.Builder n) {
        final Intent intent = new Intent(this.service, MainActivity.class);
        intent.setAction("biz.calnenex.team.touchprotector.settings");

        n.addAction(0, AndroidUtils.getString(R.string.menu_settings),
                PendingIntent.getActivity(this.service, 0, intent,
                        PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE));
    }

    private void setSmallIconFor(Notification.Builder n) {
        // Reads the same paused flag as the pause/resume button, so icon and button agree within
        // one build.
        n.setSmallIcon(RamPrefs.getBoolean("Sensors.Paused") ? R.drawable.ic_stat_notify_pause : R.drawable.ic_stat_notify);
    }

    private Notification buildNotification() {
        // Only the exact state "Locked" counts as protecting; a null or any other state shows the
        // waiting text.
        final boolean protecting = "Locked".equals(RamPrefs.getString("TPService.State"));
        final int textOnlyResId = protecting ? R.string.notify_protecting_text : R.string.notify_waiting_text;

        final Notification.Builder n = new Notification.Builder(this.service).setOngoing(true);

        this.setSmallIconFor(n);

        // A tap action exists only while waiting; while protecting, tapping the notification sends
        // nothing.
        if (!protecting) {
            final Intent intent = new Intent(this.service, StaticReceiver.class);
            intent.setAction("biz.calnenex.team.touchprotector.notification");

            n.setContentIntent(PendingIntent.getBroadcast(this.service, 0, intent,
                    PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        }

        // Below API 24 the app name is the title and the status is the body text; from 24 the
        // status text alone becomes the title.
        if (Build.VERSION.SDK_INT < 24) {
            n.setContentTitle(AndroidUtils.getString(R.string.app_name)).setContentText(AndroidUtils.getString(textOnlyResId));
        }
        else {
            n.setContentTitle(AndroidUtils.getString(textOnlyResId));
        }

        if (Build.VERSION.SDK_INT >= 26) {
            // Must match the id created in createChannel.
            n.setChannelId("default");
        }

        this.addActions(n);

        return n.build();
    }

    private void createChannel() {
        if (Build.VERSION.SDK_INT < 26) {
            return;
        }

        // No manager means no channel is created, and the method returns quietly.
        final NotificationManager nm = (NotificationManager) this.service.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) {
            return;
        }

        final NotificationChannel nc = new NotificationChannel("default", AndroidUtils.getString(R.string.notif_channel_name), NotificationManager.IMPORTANCE_DEFAULT);
        // Default importance with no badge, and a null sound, so the repeated updates make no
        // noise.
        nc.setShowBadge(false);
        nc.setSound(null, null);

        nm.createNotificationChannel(nc);
    }

    public void startForegroundNotification() {
        // Id 1 is shared with updateNotification, so later updates replace this notification in
        // place.
        this.service.startForeground(1, this.buildNotification());
    }

    public void updateNotification() {
        final NotificationManager nm = (NotificationManager) this.service.getSystemService(Context.NOTIFICATION_SERVICE);
        // Skips the update when the manager can't be obtained.
        if (nm == null) {
            return;
        }

        nm.notify(1, this.buildNotification());
    }
}

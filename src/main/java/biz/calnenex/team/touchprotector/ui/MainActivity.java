/*
 * Hosts the settings fragment, starts the service when RamPrefs reports it stopped, and asks for
 * missing runtime permissions on first creation. It shows the open notices for the notices action
 * or a launcher start, both on create and on a new intent. The fragment pushes the current
 * design's preview and name into its row on each resume. It launches the ringtone picker for the
 * two sound rows and stores the picked sound, and it reacts to saved preference changes only while
 * resumed.
 */
package biz.calnenex.team.touchprotector.ui;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.preference.EditTextPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import app.pin.PinSettings;
import app.settings2.AppPrefs;
import app.settings2.RamPrefs;

import biz.calnenex.team.touchprotector.CustomApplication;
import biz.calnenex.team.touchprotector.R;
import biz.calnenex.team.touchprotector.lfd.CurrentDesignPreference;
import biz.calnenex.team.touchprotector.lfd.PreviewSettings;
import biz.calnenex.team.touchprotector.notice.ClosableNotice;
import biz.calnenex.team.touchprotector.notice.NoticeManager;
import biz.calnenex.team.touchprotector.tpservice.TPService;

import base.BaseActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The launcher screen: starts the protection service when it is stopped and shows the settings,
 * and the open notices.
 */
public class MainActivity extends BaseActivity {

    public static class SettingsFragment extends PreferenceFragmentCompat
            implements SharedPreferences.OnSharedPreferenceChangeListener {

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            setPreferencesFromResource(R.xml.settings, rootKey);
        }

        @Override
        public void onResume() {
            super.onResume();
            // Refreshed on every resume, so a design chosen on another screen shows when the user
            // comes back; the settings xml must hold a CurrentDesignPreference keyed
            // "current_design".
            CurrentDesignPreference design = findPreference("current_design");
            design.setPreviewDrawable(PreviewSettings.getInstance().getBackground());
            design.setSummary(PreviewSettings.getInstance().designName());
            // Registered only between onResume and onPause, so preference changes made while this
            // screen is in the background are not checked here.
            AppPrefs.getPrefs().registerOnSharedPreferenceChangeListener(this);
        }

        @Override
        public void onPause() {
            super.onPause();
            AppPrefs.getPrefs().unregisterOnSharedPreferenceChangeListener(this);
        }

        @Override
        public boolean onPreferenceTreeClick(Preference preference) {
            switch (preference.getKey()) {
                case "lock_sound":
                case "unlock_sound": {
                    // An empty stored value means silent and is handed to the picker as no
                    // existing URI rather than as an empty Uri.
                    String sound = AppPrefs.getString(preference.getKey());
                    Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
                    intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
                    intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, sound.isEmpty() ? null : Uri.parse(sound));
                    // Request code 1 stands for the lock sound and 2 for the unlock sound;
                    // onActivityResult maps them back the same way, so both places must change
                    // together.
                    startActivityForResult(intent, "lock_sound".equals(preference.getKey()) ? 1 : 2);
                    return true;
                }
                case "backlight_preview":
                    // Returning true marks the click as handled, so the base class does nothing
                    // more with it.
                    TPService.requestNormal("Backlight", "Settings");
                    return true;
            }
            return super.onPreferenceTreeClick(preference);
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            super.onActivityResult(requestCode, resultCode, data);
            // A cancelled picker or a missing result leaves the stored sound as it was.
            if (resultCode != Activity.RESULT_OK || data == null) return;
            Uri uri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
            // No sound picked ("silent") is stored as "".
            AppPrefs.putString(requestCode == 1 ? "lock_sound" : "unlock_sound", uri == null ? "" : uri.toString());
        }

        @Override
        public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
            // A PIN must be 4 to 8 digits; another entry is dropped, from its row too.
            if ("pin".equals(key) && !PinSettings.isDigitsOnly()) {
                ((EditTextPreference) findPreference("pin")).setText("");
                // The toast follows the reset, so the user sees why the entry vanished.
                Toast.makeText(getContext(), R.string.pref_pin_invalid, Toast.LENGTH_SHORT).show();
            }
            // The launcher entry and the tiles follow their switches at once, as at app start.
            if (Arrays.asList("lock_screen_now", "qstile_settings", "qstile_lock", "qstile_sensor").contains(key)) {
                // Any other key, including "pin", skips this step.
                CustomApplication.followComponentSettings();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only the "Stopped" state starts the service; any other state leaves it alone.
        if ("Stopped".equals(RamPrefs.getString("TPService.State"))) TPService.start("MainActivity");
        // savedInstanceState is null only on first creation; on re-creation the fragment manager
        // restores the fragment itself, and the permissions are not asked for again.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().replace(android.R.id.content, new SettingsFragment()).commit();
            requestMissingPermissions();
        }
        // Runs on every creation, re-creations included, so a launcher start whose notices are
        // still open shows the dialog again.
        showNoticesIfAsked(getIntent());
    }

    /**
     * What protection needs at runtime: the call state for unlock_on_call, and from Android 13
     * the notification.
     */
    private void requestMissingPermissions() {
        String[] needed = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                ? new String[] {Manifest.permission.READ_PHONE_STATE, Manifest.permission.POST_NOTIFICATIONS}
                : new String[] {Manifest.permission.READ_PHONE_STATE};
        List<String> missing = new ArrayList<>();
        for (String permission : needed) {
            // Only permissions not yet granted are collected.
            if (ActivityCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) missing.add(permission);
        }
        // An empty list skips the request, so no system dialog appears when everything is already
        // granted.
        if (!missing.isEmpty()) ActivityCompat.requestPermissions(this, missing.toArray(new String[0]), 1);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent() calls return this newest intent instead of the one
        // that first created the activity.
        setIntent(intent);
        showNoticesIfAsked(intent);
    }

    /**
     * The notification's notices action and the launcher: the open notices in a dialog that can
     * close them.
     */
    private void showNoticesIfAsked(Intent intent) {
        // ACTION_MAIN is the launcher start; any other action returns without showing anything.
        if (!"biz.calnenex.team.touchprotector.notices".equals(intent.getAction())
                && !Intent.ACTION_MAIN.equals(intent.getAction())) return;
        // The list is captured once, so the close button closes exactly the notices that were
        // shown, even if their visibility changes while the dialog is open.
        final List<ClosableNotice> notices = NoticeManager.getInstance().getVisibleNotices();
        if (notices.isEmpty()) return;
        StringBuilder text = new StringBuilder();
        for (ClosableNotice notice : notices) {
            // Messages are joined with a blank line, e.g. "A" and "B" become "A\n\nB".
            if (text.length() > 0) text.append("\n\n");
            text.append(notice.getMessage());
        }
        new AlertDialog.Builder(this)
                .setTitle(R.string.menu_notices)
                .setMessage(text)
                .setPositiveButton(R.string.notices_close, (dialog, which) -> {
                    // Each notice is closed through the manager, so "Notice.Updated" is set once
                    // per closed notice.
                    for (ClosableNotice notice : notices) NoticeManager.getInstance().close(notice);
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }
}

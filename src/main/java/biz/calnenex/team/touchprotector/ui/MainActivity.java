package biz.calnenex.team.touchprotector.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import app.pin.PinSettings;
import app.settings2.AppPrefs;
import app.settings2.RamPrefs;

import biz.calnenex.team.touchprotector.R;
import biz.calnenex.team.touchprotector.lfd.CurrentDesignPreference;
import biz.calnenex.team.touchprotector.lfd.PreviewSettings;
import biz.calnenex.team.touchprotector.notice.ClosableNotice;
import biz.calnenex.team.touchprotector.notice.NoticeManager;
import biz.calnenex.team.touchprotector.tpservice.TPService;

import base.BaseActivity;

import java.util.List;

/**
 * The launcher screen: starts the protection service when it is stopped and shows the settings,
 * or the notices for the notification's notices action.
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
            CurrentDesignPreference design = findPreference("current_design");
            design.setPreviewDrawable(PreviewSettings.getInstance().getBackground());
            design.setSummary(PreviewSettings.getInstance().designName());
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
                    String sound = AppPrefs.getString2(preference.getKey());
                    Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
                    intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
                    intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, sound.isEmpty() ? null : Uri.parse(sound));
                    startActivityForResult(intent, "lock_sound".equals(preference.getKey()) ? 1 : 2);
                    return true;
                }
                case "backlight_preview":
                    TPService.requestNormal("Backlight", "Settings");
                    return true;
            }
            return super.onPreferenceTreeClick(preference);
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            super.onActivityResult(requestCode, resultCode, data);
            if (resultCode != Activity.RESULT_OK || data == null) return;
            Uri uri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
            // No sound picked ("silent") is stored as "".
            AppPrefs.putString2(requestCode == 1 ? "lock_sound" : "unlock_sound", uri == null ? "" : uri.toString());
        }

        @Override
        public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
            // A PIN must be 4 to 8 digits; another entry is dropped.
            if ("pin".equals(key) && !PinSettings.isDigitsOnly()) {
                PinSettings.clearPin();
                Toast.makeText(getContext(), R.string.pref_pin_invalid, Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if ("Stopped".equals(RamPrefs.getString("TPService.State"))) TPService.start("MainActivity");
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().replace(android.R.id.content, new SettingsFragment()).commit();
        }
        showNoticesIfAsked(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        showNoticesIfAsked(intent);
    }

    /**
     * The notification's notices action: the open notices in a dialog that can close them.
     */
    private void showNoticesIfAsked(Intent intent) {
        if (!"biz.calnenex.team.touchprotector.notices".equals(intent.getAction())) return;
        final List<ClosableNotice> notices = NoticeManager.getInstance().getVisibleNotices();
        if (notices.isEmpty()) return;
        StringBuilder text = new StringBuilder();
        for (ClosableNotice notice : notices) {
            if (text.length() > 0) text.append("\n\n");
            text.append(notice.getMessage());
        }
        new AlertDialog.Builder(this)
                .setTitle(R.string.menu_notices)
                .setMessage(text)
                .setPositiveButton(R.string.notices_close, (dialog, which) -> {
                    for (ClosableNotice notice : notices) NoticeManager.getInstance().close(notice);
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }
}

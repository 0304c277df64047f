/*
 * Lets the user set a shake threshold on a seek bar while watching the live shake force. onResume
 * attaches the widget listeners, registers for AppPrefs and RamPrefs changes, sets Shake.Preview
 * and draws the screen, and onPause undoes each of these. The widgets only write preferences, and
 * every redraw comes back through handleSettingKey and refreshUi. The threshold is stored as a
 * one-decimal string on one of getMax() + 1 equal steps up to the stored maximum.
 */
package biz.calnenex.team.touchprotector.features.shake;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import biz.calnenex.team.touchprotector.R;

import app.settings2.AppPrefs;
import app.settings2.RamPrefs;

import app.bridge.AndroidUtils;

import base.BaseActivity;

import java.util.Locale;

public class ShakeActivity extends BaseActivity implements SharedPreferences.OnSharedPreferenceChangeListener, RamPrefs.RamPrefsListener {

  private TextView sensorText;
  private TextView thresholdText;
  private SeekBar thresholdBar;
  private Switch expandMaxSwitch;

  private long lastShakeTime = 0;
  private float shakeMax = 0;


  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.shake_sensitivity_activity);

    sensorText = findViewById(R.id.sensor);
    thresholdText = findViewById(R.id.thresholdText);
    thresholdBar = findViewById(R.id.thresholdBar);
    expandMaxSwitch = findViewById(R.id.expandMaxSwitch);
  }


  @Override
  public void onPause() {
    super.onPause();
    thresholdBar.setOnSeekBarChangeListener(null);
    expandMaxSwitch.setOnCheckedChangeListener(null);
    AppPrefs.getPrefs().unregisterOnSharedPreferenceChangeListener(this);
    RamPrefs.removeListener(this);
    RamPrefs.setBoolean("Shake.Preview", false);
  }


  @Override
  public void onRamPrefsChanged(String key) {
    handleSettingKey(key);
  }


  @Override
  public void onResume() {
    super.onResume();

    thresholdBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
    {
      @Override
      public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
      {
        float max = Float.parseFloat(AppPrefs.getString("shake_sensitivity_max"));
        // Maps progress 0..getMax() onto getMax() + 1 equal steps that end at the maximum, so the
        // lowest step is above zero; with a bar maximum of 9 and max 4.0, progress 4 gives 4.0 * 5
        // / 10 = 2.0.
        float threshold = max * (progress + 1) / (ShakeActivity.this.thresholdBar.getMax() + 1);

        // Locale.US keeps a dot as the decimal mark so Float.parseFloat can read the value back.
        AppPrefs.putString("shake_sensitivity", String.format(Locale.US, "%.1f", threshold));
      }


      @Override
      public void onStartTrackingTouch(SeekBar seekBar)
      {
      }


      @Override
      public void onStopTrackingTouch(SeekBar seekBar)
      {
      }
    });

    expandMaxSwitch.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener()
    {
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
      {
        // refreshUi recognises the expanded maximum by comparing the stored string with "10.0".
        AppPrefs.putString("shake_sensitivity_max", isChecked ? "10.0" : "4.0");
      }
    });

    AppPrefs.getPrefs().registerOnSharedPreferenceChangeListener(this);
    RamPrefs.addListener(this);
    RamPrefs.setBoolean("Shake.Preview", true);

    // The listeners are attached before this first draw, so a setProgress here that moves the bar
    // reports through onProgressChanged and stores the stepped threshold.
    refreshUi();
  }


  @Override
  public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
  {
    handleSettingKey(key);
  }


  private void handleSettingKey(String key)
  {
    switch(key)
    {
      case "shake_sensitivity_max":
        // snap the threshold to a bar step of the new maximum
        float threshold = Float.parseFloat(AppPrefs.getString("shake_sensitivity"));
        // The listener runs after the write, so this read returns the newly stored maximum despite
        // the variable name.
        float oldMax = Float.parseFloat(AppPrefs.getString("shake_sensitivity_max"));
        // Rounds the threshold to the nearest step of the new scale and clamps it to 1..getMax() +
        // 1; with 10 steps, threshold 3.3 and maximum 10.0 give step 3 and a threshold of 3.0.
        int current = Math.round(threshold * (thresholdBar.getMax() + 1) / oldMax);
        if(current < 1) current = 1;
        else if(current > thresholdBar.getMax() + 1) current = thresholdBar.getMax() + 1;
        float newThreshold = oldMax * current / (thresholdBar.getMax() + 1);

        // This write raises its own shake_sensitivity change, and the fall-through below redraws
        // as well.
        AppPrefs.putString("shake_sensitivity", String.format(Locale.US, "%.1f", newThreshold));
        // no break

      case "Shake.Force":
      case "shake_sensitivity":
        refreshUi();
        break;
    }
  }


  private void refreshUi()
  {
    float shakeForce = Float.parseFloat(RamPrefs.getString("Shake.Force"));
    long currentTime = System.currentTimeMillis();
    // Peak hold: a larger reading, or any reading more than 1000 ms after the last reset, replaces
    // the shown value; 2.5 followed by 1.0 after 500 ms still shows 2.5, while 1.0 at 1200 ms
    // shows 1.0.
    if(shakeForce > shakeMax || currentTime - lastShakeTime > 1000)
    {
      shakeMax = shakeForce;
      lastShakeTime = currentTime;
    }

    String value = String.format(Locale.US, "%1.1f", (shakeMax));
    String text = AndroidUtils.getString(R.string.pref_shake_sensitivity_sensor).replace("{0}", value);
    sensorText.setText(text);

    String thresholdValue = AppPrefs.getString("shake_sensitivity");
    float threshold = Float.parseFloat(thresholdValue);
    String maxValue = AppPrefs.getString("shake_sensitivity_max");
    float max = Float.parseFloat(maxValue);
    int barMax = thresholdBar.getMax();
    int barNum = barMax + 1;
    boolean maxChecked = "10.0".equals(maxValue);
    // setChecked runs the switch listener, so it is called only when the switch disagrees with the
    // stored maximum.
    if(expandMaxSwitch.isChecked() != maxChecked)
    {
      expandMaxSwitch.setChecked(maxChecked);
    }

    text = AndroidUtils.getString(R.string.pref_shake_sensitivity_summary)
            .replace("{0}", thresholdValue);
    thresholdText.setText(text);

    // Inverse of the bar listener: the step is barNum * threshold / max, clamped to 1..barNum, and
    // the progress is one less.
    int current = Math.round(barNum * threshold / max);
    if(current < 1) current = 1;
    else if(current > barNum) current = barNum;
    thresholdBar.setProgress(current - 1);
  }
}

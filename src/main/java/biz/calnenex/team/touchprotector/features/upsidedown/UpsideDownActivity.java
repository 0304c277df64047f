/*
 * Tunes the two tilt angles used for upside-down detection while showing the device's live tilt.
 * Each seek bar writes its angle in 10-degree steps to AppPrefs, negative for
 * upside_down_sensitivity and positive for right_side_up_sensitivity. refreshDegrees maps the
 * stored values back onto the bars and labels. The accelerometer watcher runs from onResume to
 * onPause, and onSensorChanged only updates the current-angle label.
 */
package biz.calnenex.team.touchprotector.features.upsidedown;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.widget.SeekBar;
import android.widget.TextView;

import biz.calnenex.team.touchprotector.R;

import app.settings2.AppPrefs;
import app.settings2.SensorWatcher;

import app.bridge.AndroidUtils;

import base.BaseActivity;

public class UpsideDownActivity extends BaseActivity implements SensorEventListener {

  private TextView currentDegreeText;

  private TextView upsideDownDegreeText;
  private SeekBar upsideDownDegreeBar;

  private TextView rightSideUpDegreeText;
  private SeekBar rightSideUpDegreeBar;

  /**
   * SENSOR_DELAY_UI asks for a rate suited to on-screen updates.
   */
  private SensorWatcher upDownSensor = new SensorWatcher(this, Sensor.TYPE_ACCELEROMETER, SensorManager.SENSOR_DELAY_UI, "UpDownSense");
  

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.upsidedown_sensitivity_activity);

    currentDegreeText = findViewById(R.id.currentDegreeText);

    upsideDownDegreeText = findViewById(R.id.upsideDownDegreeText);
    upsideDownDegreeBar = findViewById(R.id.upsideDownDegreeBar);

    rightSideUpDegreeText = findViewById(R.id.rightSideUpDegreeText);
    rightSideUpDegreeBar = findViewById(R.id.rightSideUpDegreeBar);
  }

  
  @Override
  public void onPause()
  {
    super.onPause();
    upsideDownDegreeBar.setOnSeekBarChangeListener(null);
    rightSideUpDegreeBar.setOnSeekBarChangeListener(null);
    upDownSensor.stop();
  }


  @Override
  public void onResume()
  {
    super.onResume();

    upsideDownDegreeBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
    {
      @Override
      public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
      {
        // Progress 0 gives -10 degrees and each step goes 10 further, so progress 3 gives -40.
        int sensitivity = -(progress * 10 + 10);

        AppPrefs.putInt("upside_down_sensitivity", sensitivity);
        refreshDegrees();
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

    rightSideUpDegreeBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
    {
      @Override
      public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
      {
        // Mirror of the upside-down bar with a positive sign: progress 0 gives 10 and progress 5
        // gives 60.
        int sensitivity = progress * 10 + 10;

        AppPrefs.putInt("right_side_up_sensitivity", sensitivity);
        refreshDegrees();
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


    // The listeners are attached first, so a setProgress in refreshDegrees that moves a bar
    // reports through onProgressChanged and stores the value snapped to its step.
    refreshDegrees();

    // Shows a dash until a sensor reading replaces it.
    String text = AndroidUtils.getString(R.string.upsidedown_sensitivity_acitivity_current_angle).replace("{0}", "-");
    currentDegreeText.setText(text);

    upDownSensor.start();
  }


  @Override
  public void onAccuracyChanged(Sensor sensor, int accuracy) {
    // do nothing
  }


  @Override
  public void onSensorChanged(SensorEvent event)
  {
    float x = event.values[SensorManager.DATA_X];
    float y = event.values[SensorManager.DATA_Y];
    float z = event.values[SensorManager.DATA_Z];

    // Angle of the y axis above or below the x-z plane, from -90 to 90. Gravity wholly on y (x = z
    // = 0, y = 9.8) gives atan(+Infinity) = 90, lying flat with y = 0 gives 0, and the int cast
    // drops the fraction toward zero.
    int degrees = (int) Math.toDegrees(Math.atan(y / Math.sqrt(x * x + z * z)));

    // %3s pads the number to at least three characters, so 5 shows as two spaces followed by 5.
    String text = AndroidUtils.getString(R.string.upsidedown_sensitivity_acitivity_current_angle).replace("{0}", String.format("%3s", Integer.toString(degrees)));
    currentDegreeText.setText(text);
  }


  public void refreshDegrees()
  {
    // each bar step is 10 degrees, starting at 10
    int sensitivity = AppPrefs.getInt("upside_down_sensitivity");
    // Inverts the bar formula with integer division, which truncates toward zero: -40 gives
    // progress 3, and -45 also gives 3 while the label still shows -45; the result is then clamped
    // to 0..getMax().
    int progress = (-sensitivity - 10) / 10;
    int max = upsideDownDegreeBar.getMax();
    if(progress < 0) progress = 0;
    else if(max < progress) progress = max;
    String text = AndroidUtils.getString(R.string.upsidedown_sensitivity_activity_lock_angle).replace("{0}", Integer.toString(sensitivity));
    upsideDownDegreeBar.setProgress(progress);
    upsideDownDegreeText.setText(text);

    sensitivity = AppPrefs.getInt("right_side_up_sensitivity");
    // Same inversion for the positive angle, so 60 gives progress 5.
    progress = (sensitivity - 10) / 10;
    max = rightSideUpDegreeBar.getMax();
    if(progress < 0) progress = 0;
    else if(max < progress) progress = max;
    text = AndroidUtils.getString(R.string.upsidedown_sensitivity_activity_unlock_angle).replace("{0}", Integer.toString(sensitivity));
    rightSideUpDegreeBar.setProgress(progress);
    rightSideUpDegreeText.setText(text);
  }
}

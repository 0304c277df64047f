/*
 * Settings screen for the proximity sensor. It shows the live distance from a SensorWatcher and
 * edits four preferences: "proximity_distance" ("auto" or a number), plus the covered time,
 * uncovered time and false-testing time, each stored as a millisecond string with 100 ms per seek
 * bar step. refreshDisplay reads all four values and redraws every label and bar position. Each
 * change handler writes its preference and then calls refreshDisplay. onResume installs the seek
 * bar listeners, redraws and starts the sensor; onPause removes listeners and stops the sensor.
 */
package biz.calnenex.team.touchprotector.features.proximity;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import biz.calnenex.team.touchprotector.R;

import base.BaseActivity;
import app.bridge.AndroidUtils;
import app.settings2.AppPrefs;
import app.settings2.SensorWatcher;
import app.settings2.ToastHelper;

public class ProximityActivity extends BaseActivity implements SensorEventListener {
	
	private TextView currentDistanceText;
	private TextView distanceText;
	private EditText distanceEdit;
	private TextView timeCoveredText;
	private SeekBar timeCoveredBar;
	private TextView timeUncoveredText;
	private SeekBar timeUncoveredBar;
	private TextView falseTestingText;
	private SeekBar falseTestingBar;
	
	/**
	 * Delivers proximity readings to this activity at the UI rate once start is called; onResume
	 * starts it and onPause stops it.
	 */
	private SensorWatcher proxSense = new SensorWatcher(this,
			Sensor.TYPE_PROXIMITY, SensorManager.SENSOR_DELAY_UI, "ProxSense");
	
	public void refreshDisplay() {
		
		String value = AppPrefs.getString("proximity_distance");
		// "auto" selects its own format string, but both strings get the raw stored value in place
		// of "{0}".
		String format = (("auto".equals(value))
			? AndroidUtils.getString(R.string.proximity_sensitivity_activity_proximity_distance_auto)
			: AndroidUtils.getString(R.string.proximity_sensitivity_activity_proximity_distance));
		String text = format.replace("{0}", value);
		
		distanceText.setText(text);
		
		// The edit box shows 0 while the distance is "auto", so a number can be typed in straight
		// away.
		value = ("auto".equals(value)) ? "0" : value;
		distanceEdit.setText(value);
		
		value = AppPrefs.getString("proximity_sensitivity");
		// Milliseconds are shown as seconds: a stored "1500" displays as 1.5.
		text = AndroidUtils.getString(R.string.proximity_sensitivity_activity_proximity_time_covered)
				.replace("{0}", Float.toString(Float.parseFloat(value) / 1000F));
		timeCoveredText.setText(text);
		// Each bar step is 100 ms, so 1500 gives step 15, and 1550 rounds to 16. Values outside 0
		// to the bar's max are pinned to the nearest end.
		int progress = Math.round(Float.parseFloat(value) / 100F);
		int max = timeCoveredBar.getMax();
		progress = (progress < 0) ? 0 : ((progress > max) ? max : progress);
		timeCoveredBar.setProgress(progress);
		
		value = AppPrefs.getString("proximity_sensitivity_uncovered");
		text = AndroidUtils.getString(R.string.proximity_sensitivity_activity_proximity_time_uncovered)
				.replace("{0}", Float.toString(Float.parseFloat(value) / 1000F));
		timeUncoveredText.setText(text);
		progress = Math.round(Float.parseFloat(value) / 100F);
		max = timeUncoveredBar.getMax();
		progress = (progress < 0) ? 0 : ((progress > max) ? max : progress);
		timeUncoveredBar.setProgress(progress);
		
		value = AppPrefs.getString("proximity_false_testing");
		// "disabled" shows its own text at step 0. This matches the false-testing listener, which
		// stores "disabled" when the bar is at 0.
		if ("disabled".equals(value)) {
			text = AndroidUtils.getString(R.string.proximity_sensitivity_activity_false_testing_disabled);
			progress = 0;
		} else {
			text = AndroidUtils.getString(R.string.proximity_sensitivity_activity_false_testing)
					.replace("{0}", Float.toString(Float.parseFloat(value) / 1000F));
			progress = Math.round(Float.parseFloat(value) / 100F);
		}
		falseTestingText.setText(text);
		max = falseTestingBar.getMax();
		progress = (progress < 0) ? 0 : ((progress > max) ? max : progress);
		falseTestingBar.setProgress(progress);
	}

	
	// --------
	// OVERRIDES
	// --------
	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
		
	}

	public void onClickAuto(View view) {
		AppPrefs.putString("proximity_distance", "auto");
		refreshDisplay();
	}

	public void onClickCm(View view) {
		try {
			// The text is parsed and saved through Float.toString, so typing "5" stores "5.0".
			// Text that does not parse shows an error toast and keeps the old value.
			float value = Float.parseFloat(distanceEdit.getText().toString());
			AppPrefs.putString("proximity_distance", Float.toString(value));
			refreshDisplay();
		} catch (NumberFormatException e) {
			ToastHelper.showToastById(R.string.proximity_sensitivity_activity_proximity_distance_error, this);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.proximity_sensitivity_activity);

		currentDistanceText = findViewById(R.id.currentDistanceText);
		distanceText = findViewById(R.id.distanceText);
		distanceEdit = findViewById(R.id.distanceEdit);
		timeCoveredText = findViewById(R.id.timeCoveredText);
		timeCoveredBar = findViewById(R.id.timeCoveredBar);
		timeUncoveredText = findViewById(R.id.timeUncoveredText);
		timeUncoveredBar = findViewById(R.id.timeUncoveredBar);
		falseTestingText = findViewById(R.id.falseTestingText);
		falseTestingBar = findViewById(R.id.falseTestingBar);
	}

	@Override
	public void onPause() {
		super.onPause();
		
		timeCoveredBar.setOnSeekBarChangeListener(null);
		timeUncoveredBar.setOnSeekBarChangeListener(null);
		
		proxSense.stop();
	}

	@Override
	public void onResume() {
		super.onResume();
		
		timeCoveredBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// This reverses refreshDisplay's mapping: step 15 stores "1500".
				int ms = progress * 100;
				AppPrefs.putString("proximity_sensitivity", Integer.toString(ms));
				refreshDisplay();
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});
		
		timeUncoveredBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				int ms = progress * 100;
				AppPrefs.putString("proximity_sensitivity_uncovered", Integer.toString(ms));
				refreshDisplay();
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});
		
		falseTestingBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				String value = "disabled";
				// Step 0 turns false testing off; any other step is stored as milliseconds.
				if (progress != 0) {
					int ms = progress * 100;
					value = Integer.toString(ms);
				}
				AppPrefs.putString("proximity_false_testing", value);
				refreshDisplay();
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});
		
		
		refreshDisplay();
		// The current distance reads "-" until the first sensor event arrives.
		String text = AndroidUtils.getString(R.string.proximity_sensitivity_activity_current_distance)
				.replace("{0}", "-");
		currentDistanceText.setText(text);
		
		proxSense.start();
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		// For a proximity sensor, values[0] is the distance in centimetres, and it is shown
		// exactly as reported.
		float d = event.values[0];
		
		String text = AndroidUtils.getString(R.string.proximity_sensitivity_activity_current_distance)
				.replace("{0}", Float.toString(d));
		currentDistanceText.setText(text);
	}
}

/*
 * Previews the light sensor reading and edits "proximity_light_threshold". While the screen is
 * resumed, it sets "ProximityLight.Preview" in RamPrefs and listens to both AppPrefs and RamPrefs.
 * A change to the threshold or to "ProximityLight.Lux" redraws the screen through
 * updateLightDisplay. The seek bar maps steps 0 to max-1 onto a threshold of 0 to 200, and its
 * last step means "disabled". onPause removes the listeners and clears the preview flag.
 */
package biz.calnenex.team.touchprotector.features.proximity;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.SeekBar;
import android.widget.TextView;

import biz.calnenex.team.touchprotector.R;

import base.BaseActivity;
import app.bridge.AndroidUtils;
import app.settings2.AppPrefs;
import app.settings2.RamPrefs;

public class ProximityLightActivity extends BaseActivity
		implements SharedPreferences.OnSharedPreferenceChangeListener,
			RamPrefs.RamPrefsListener {
	/**
	 * Because this starts at 0, the time check passes on the first update, so the first reading is
	 * always shown.
	 */
	private long lastUpdateMillis = 0L;
	/**
	 * The lux value currently on screen; lower readings replace it at once, higher ones at most
	 * once a second.
	 */
	private int displayedLux = 1000;


	
	private TextView sensorText;
	private TextView thresholdText;
	private SeekBar thresholdBar;

	private void handlePreferenceChange(String key) {
		// Keys other than these two are ignored.
		switch (key) {
			case "proximity_light_threshold":
			case "ProximityLight.Lux":
				updateLightDisplay();
		}
	}
	
	// --------
	// PUBLIC
	// --------
	public void updateLightDisplay() {
		// The lux value is kept as a string in RamPrefs and parsed here.
		int lux = Integer.parseInt(RamPrefs.getString("ProximityLight.Lux"));

		// show a lower reading at once, a higher one at most once a second
		long currentMillis = System.currentTimeMillis();
		// Suppose 300 is shown: a reading of 500 that arrives 400 ms later is held back, while at
		// 1200 ms it is shown; a reading of 100 is shown immediately.
		if ((lux < displayedLux) || ((currentMillis - lastUpdateMillis) > 1000L)) {
			displayedLux = lux;
			lastUpdateMillis = currentMillis;
		}

		String text = AndroidUtils.getString(R.string.proximity_light_activity_sensor)
				.replace("{0}", Integer.toString(displayedLux));
		sensorText.setText(text);

		String value = AppPrefs.getString("proximity_light_threshold");
		if ("disabled".equals(value)) {
			thresholdText.setText(R.string.proximity_light_activity_threshold_disabled);
		} else {
			text = AndroidUtils.getString(R.string.proximity_light_activity_threshold).replace("{0}", value);
			thresholdText.setText(text);
		}

		// "disabled" puts the bar on its last step. Otherwise the threshold is clamped to 0–200
		// and scaled onto steps 0 to max-1: with max 101, 100 gives 100×100/200 = 50. Integer
		// division truncates.
		int max = thresholdBar.getMax();
		int progress = max;
		if (!"disabled".equals(value)) {
			progress = Integer.parseInt(value);
			progress = (progress < 0) ? 0 : ((progress > 200) ? 200 : progress);
			progress = ((max - 1) * progress / 200);
		}
		thresholdBar.setProgress(progress);
	}


	// --------
	// ACTIVITY
	// --------
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.proximity_light_activity);

		sensorText = findViewById(R.id.sensor);
		thresholdText = findViewById(R.id.thresholdText);
		thresholdBar = findViewById(R.id.thresholdBar);
	}

	@Override
	public void onPause() {
		super.onPause();
		
		thresholdBar.setOnSeekBarChangeListener(null);
		AppPrefs.getPrefs().unregisterOnSharedPreferenceChangeListener(this);
		RamPrefs.removeListener(this);
		RamPrefs.setBoolean("ProximityLight.Preview", false);
	}

	@Override
	public void onResume() {
		super.onResume();
		
		thresholdBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				String value;
				// Only the bar's last step means "disabled"; every lower step maps to a number.
				if (progress < seekBar.getMax()) {
					// Reverse of the mapping in updateLightDisplay, so opening the screen stores
					// back the same value: with max 101, progress 50 gives 50×200/100 = 100.
					value = Integer.toString(progress * 200 / (seekBar.getMax() - 1));
				} else {
					value = "disabled";
				}
				// The write calls onSharedPreferenceChanged through the registered listener, which
				// redraws the threshold text.
				AppPrefs.putString("proximity_light_threshold", value);
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});
		
		AppPrefs.getPrefs().registerOnSharedPreferenceChangeListener(this);
		RamPrefs.addListener(this);
		
		// The flag is set before the first redraw and stays true until onPause clears it.
		RamPrefs.setBoolean("ProximityLight.Preview", true);
		updateLightDisplay();
	}
	
	
	// --------
	// OVERRIDES
	// --------
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		handlePreferenceChange(key);
	}



	@Override
	public void onRamPrefsChanged(String key) {
		handlePreferenceChange(key);
	}
}

/*
 * Settings screen for the two tilt thresholds of the upside-down feature, where each SeekBar step
 * stands for 10 degrees. A user move writes the matching angle to Prefs and calls update(), which
 * reads both angles back, sets the bars and labels. While resumed, a SensorWatcher feeds the live
 * tilt angle to the screen so the user can compare it with the thresholds. onPause detaches the
 * bar listeners and stops the sensor.
 */
package biz.calnenex.team.touchprotector.upsidedown;

import android.app.Activity;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.widget.SeekBar;
import android.widget.TextView;

import biz.calnenex.team.touchprotector.R;
import app.bridge.AndroidUtils;
import app.settings2.SensorWatcher;

import biz.calnenex.team.touchprotector.util.Prefs;

public class UpsideDownSensitivityActivity extends Activity implements SensorEventListener
{
	private TextView mCurrentDegreeText;
	private TextView mUpsideDownDegreeText;
	private SeekBar mUpsideDownDegreeBar;
	private TextView mRightSideUpDegreeText;
	private SeekBar mRightSideUpDegreeBar;
	/**
	 * Started in onResume and stopped in onPause, so the accelerometer is registered only while
	 * this screen is in the foreground.
	 */
	private SensorWatcher mListenerRegisterer = new SensorWatcher(this, Sensor.TYPE_ACCELEROMETER, SensorManager.SENSOR_DELAY_UI, "UpDownSense");
	
	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy)
	{
		
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.upsidedown_sensitivity_activity);
	
		mCurrentDegreeText = (TextView) findViewById(R.id.currentDegreeText);
		mUpsideDownDegreeText = (TextView) findViewById(R.id.upsideDownDegreeText);
		mUpsideDownDegreeBar = (SeekBar) findViewById(R.id.upsideDownDegreeBar);
		mRightSideUpDegreeText = (TextView) findViewById(R.id.rightSideUpDegreeText);
		mRightSideUpDegreeBar = (SeekBar) findViewById(R.id.rightSideUpDegreeBar);
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();

		mUpsideDownDegreeBar.setOnSeekBarChangeListener(null);
		mRightSideUpDegreeBar.setOnSeekBarChangeListener(null);
		mListenerRegisterer.stop();
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		
		mUpsideDownDegreeBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
		{

			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
			{
				// Progress p maps to the lock angle -(10p + 10). For example p = 3 gives -40, the
				// default. Progress set by update() is not written back.
				if (!fromUser) return;
				Prefs.setIntPref("upside_down_sensitivity", -((progress * 10) + 10));
				update();
			}

			public void onStartTrackingTouch(SeekBar seekBar)
			{
			}

			public void onStopTrackingTouch(SeekBar seekBar)
			{
			}
		});
		mRightSideUpDegreeBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
		{
			
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
			{
				// Progress p maps to the unlock angle 10p + 10. For example p = 2 gives 30, the
				// default. Progress set by update() is not written back.
				if (!fromUser) return;
				Prefs.setIntPref("right_side_up_sensitivity", (progress * 10) + 10);
				update();
			}
			
			public void onStartTrackingTouch(SeekBar seekBar)
			{
			}
			
			public void onStopTrackingTouch(SeekBar seekBar)
			{
			}
		});

		update();

		String curr = AndroidUtils.getString(R.string.upsidedown_sensitivity_acitivity_current_angle);
		// A dash stands in the label until the first sensor reading replaces it.
		curr = curr.replace("{0}", "-");
		mCurrentDegreeText.setText(curr);


		mListenerRegisterer.start();
	}
	
	public void onSensorChanged(SensorEvent event)
	{
		float x = event.values[0];
		float y = event.values[1];
		float z = event.values[2];
		
		// Same tilt formula as the lock feature but with no gravity check, so readings taken while
		// the phone moves are shown as well.
		int degree = (int)Math.toDegrees(Math.atan(y / Math.sqrt(x * x + z * z)));
		
		String curr = AndroidUtils.getString(R.string.upsidedown_sensitivity_acitivity_current_angle);
		// Pads the angle on the left to three characters, for example 5 becomes "  5", so the
		// label width stays steady.
		curr = curr.replace("{0}", String.format("%3s", Integer.toString(degree)));
		mCurrentDegreeText.setText(curr);
	}

	protected void update()
	{
		{
			int sen = Prefs.getIntPref("upside_down_sensitivity");
			// Inverse of the bar mapping, with integer division truncating toward zero: -40 gives
			// 3, -45 also gives 3, and -5 gives 0. The result is then clamped to the bar range.
			int degree = (- sen - 10) / 10;
			
			int max = mUpsideDownDegreeBar.getMax();
			if (degree < 0)
				degree = 0;
			else if (max < degree) degree = max;
			
			String upsideDown = AndroidUtils.getString(R.string.upsidedown_sensitivity_activity_lock_angle);
			// The label shows the stored angle itself, not the clamped step, so it can differ from
			// what the bar position means.
			upsideDown = upsideDown.replace("{0}", Integer.toString(sen));
			
			mUpsideDownDegreeBar.setProgress(degree);
			mUpsideDownDegreeText.setText(upsideDown);
		}
		
		{
			int sen = Prefs.getIntPref("right_side_up_sensitivity");
			// Same inverse for the unlock angle: 30 gives 2, 35 also gives 2, and 5 gives 0 before
			// clamping.
			int degree = (sen - 10) / 10;
			
			int max = mRightSideUpDegreeBar.getMax();
			if (degree < 0)
				degree = 0;
			else if (max < degree) degree = max;
			
			String rightSideUp = AndroidUtils.getString(R.string.upsidedown_sensitivity_activity_unlock_angle);
			rightSideUp = rightSideUp.replace("{0}", Integer.toString(sen));

			mRightSideUpDegreeBar.setProgress(degree);
			mRightSideUpDegreeText.setText(rightSideUp);
		}
	}
}

/*
 * Sends lock and unlock requests to TPService from accelerometer readings, locking when the device
 * is turned upside down and unlocking when it is turned right side up. Preference changes decide
 * through startOrStopSensorListening whether the accelerometer is watched at all. Each reading
 * becomes a tilt angle, is classified into a State against the two sensitivity preferences, and
 * triggers a request only when that State changes. start() and stop() do nothing without an
 * accelerometer or without the phone resource flag.
 */
package biz.calnenex.team.touchprotector.upsidedown;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import app.settings2.AppPrefs;
import app.settings2.RamPrefs;
import app.settings2.SensorWatcher;

import biz.calnenex.team.android.AppContext;
import biz.calnenex.team.touchprotector.R;
import biz.calnenex.team.touchprotector.tpservice.TPService;

import service.BaseService;

import java.util.Map;

public class UpsideDownFeature extends BaseService implements SensorEventListener
{
	public static void putDefaults(Map<String, String> defaults)
	{
		defaults.put("RequestChannel.UpsideDown", "None");
	}

	private enum State
	{
		Neutral, RightSideUp, UpsideDown;
	}

	private static UpsideDownFeature sInstance;

	public static UpsideDownFeature getInstance()
	{
		if (sInstance == null) sInstance = new UpsideDownFeature();
		return sInstance;
	}

	public static boolean isAvailable()
	{
		return isSensorAvailable() && isPhone();
	}

	private static boolean isPhone()
	{
		return AppContext.getInstance().getResources().getBoolean(R.bool.flags_phone);
	}

	private static boolean isSensorAvailable()
	{
		SensorManager manager = (SensorManager) AppContext.getInstance().getSystemService(Context.SENSOR_SERVICE);
		return manager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) != null;
	}
	private SensorWatcher mListenerRegisterer = new SensorWatcher(this, Sensor.TYPE_ACCELEROMETER, SensorManager.SENSOR_DELAY_UI, "UpsideDown");

	/**
	 * Last classified orientation; a request goes out only on a change of State, and passing
	 * through Neutral lets the same trigger fire again.
	 */
	private State mState = State.Neutral;

	private void startOrStopSensorListening()
	{
		boolean isShining = "On".equals(RamPrefs.getString("Screen.State"));
		boolean isWorking = !RamPrefs.getBoolean("Sensors.Paused");
		String state = RamPrefs.getString("TPService.State");
		boolean lock_upside_down = AppPrefs.getBoolean("lock_upside_down");
		boolean unlock_right_side_up = AppPrefs.getBoolean("unlock_right_side_up");

		// Listening is needed only when a reading could cause an action: locking needs the
		// unlocked state, unlocking needs the locked state, and both need the screen on and
		// sensors not paused.
		boolean startLock = isShining && isWorking && "Unlocked".equals(state) && lock_upside_down;
		boolean startUnlock = isShining && isWorking && "Locked".equals(state) && unlock_right_side_up;

		if (startLock || startUnlock)
			mListenerRegisterer.start();
		else
			mListenerRegisterer.stop();
	}

	public void onAccuracyChanged(Sensor sensor, int accuracy)
	{

	}

	@Override
	protected void onPrefChanged(String pref)
	{
		if ("Screen.State".equals(pref) || "Sensors.Paused".equals(pref) || "TPService.State".equals(pref) || "lock_upside_down".equals(pref) || "unlock_right_side_up".equals(pref))
			startOrStopSensorListening();
	}

	public void onSensorChanged(SensorEvent event)
	{
		float x = event.values[0];
		float y = event.values[1];
		float z = event.values[2];

		double g = Math.sqrt(x * x + y * y + z * z) / SensorManager.GRAVITY_EARTH;
		// Drops readings whose magnitude is not within 10% of gravity, so moving or shaking the
		// phone is not taken as a tilt.
		if (g < 0.9 || 1.1 < g) return;

		// Angle of the y axis above the horizontal, from -90 to 90. For example x = 0, y = -8.5, z
		// = 4.9 gives g of about 1.0 and atan(-1.73), about -60 degrees; with an upside-down
		// sensitivity of -40 that is UpsideDown.
		int degree = (int) Math.toDegrees(Math.atan(y / Math.sqrt(x * x + z * z)));

		State newState = State.Neutral;
		int upsideDownSen = AppPrefs.getInt("upside_down_sensitivity");
		int rightSideUpSen = AppPrefs.getInt("right_side_up_sensitivity");
		if (degree < upsideDownSen)
		{
			newState = State.UpsideDown;
		}
		else if (rightSideUpSen < degree)
		{
			newState = State.RightSideUp;
		}

		if (mState == newState) return;

		switch (newState)
		{
			case Neutral:
				break;
			case RightSideUp:
				// Unlocks only a lock that came from this feature's request channel, so a lock
				// made by another trigger is left in place.
				if (AppPrefs.getBoolean("unlock_right_side_up") && "Locked".equals(RamPrefs.getString("TPService.State")) && "RequestChannel.UpsideDown".equals(RamPrefs.getString("TPService.LockedBy")))
					TPService.sendRequest("RequestChannel.UpsideDown", "UnlockForce", "RightSideUp");
				break;
			case UpsideDown:
				if (AppPrefs.getBoolean("lock_upside_down") && "Unlocked".equals(RamPrefs.getString("TPService.State")))
					TPService.sendRequest("RequestChannel.UpsideDown", "Lock", "UpsideDown");
				break;
			default:
				break;
		}

		mState = newState;
	}

	@Override
	public void start()
	{
		if (!isAvailable()) return;

		super.start();

		startOrStopSensorListening();
	}

	@Override
	public void stop()
	{
		if (!isAvailable()) return;

		super.stop();

		mListenerRegisterer.stop();
	}

}

/*
 * Registers one sensor listener on demand and retries on a handler when the sensor manager refuses
 * the registration. start() makes a first attempt and, if it fails, posts a retry every
 * RETRY_PERIOD ms until one succeeds or MAX_TRIES attempts have been made. stop() cancels pending
 * retries and unregisters. The mListening flag makes repeated start() or stop() calls return at
 * once.
 */
package app.settings2;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;

import biz.calnenex.team.android.AppContext;
import biz.calnenex.team.touchprotector.log.AppLog;

public class SensorWatcher
{
	private final int MAX_TRIES = 10;
	private final int RETRY_PERIOD = 100;	// ms
	/**
	 * Built with no Looper argument, so retries run on the looper of the thread that constructs
	 * the watcher.
	 */
	private Handler mHandler = new Handler();
	private SensorEventListener mListener;
	/**
	 * Reports that start() was called, not that registration succeeded; it stays true after every
	 * try has failed.
	 */
	private boolean mListening = false;
	private String mLogPrefix;
	private SensorManager mManager;
	private Sensor mSensor;
	private int mSamplingPeriodUs;
	private int mTryCount;
	
	public SensorWatcher(SensorEventListener listener, int type, int periodUs, String logPrefix)
	{
		mListener = listener;
		mSamplingPeriodUs = periodUs;
		mLogPrefix = logPrefix;
		
		mListening = false;

		mManager = (SensorManager) AppContext.getInstance().getSystemService(Context.SENSOR_SERVICE);
		mSensor = mManager.getDefaultSensor(type);
	}
	
	private boolean tryRegister()
	{
		if (mManager == null) return false;
		if (mSensor == null) return false;
		
		return mManager.registerListener(mListener, mSensor, mSamplingPeriodUs);
	}
	
	public Sensor getSensor()
	{
		return mSensor;
	}
	
	public boolean isActive()
	{
		return mListening;
	}

	public void start()
	{
		if (mListening) return;
		mListening = true;
		// Drops any retry left from an earlier start, so only the chain posted below can run.
		mHandler.removeCallbacksAndMessages(null);
		
		// The first attempt counts as try 1, so the runnable makes tries 2 to 10 and stops
		// reposting once the count reaches MAX_TRIES.
		mTryCount = 1;
		if (! tryRegister())
		{
			AppLog.getInstance().debug(String.format("%s: registerListener fails. retrying...", mLogPrefix));
			mHandler.postDelayed(new Runnable()
			{
				public void run()
				{
					mTryCount++;
					boolean b = tryRegister();
					if (b)
					{
						AppLog.getInstance().debug(String.format("%s: registerListener succeeded after %d tries.", mLogPrefix, mTryCount));
					}
					else if (mTryCount == MAX_TRIES)
					{
						AppLog.getInstance().debug(String.format("%s: registerListener fails after %d tries.", mLogPrefix, mTryCount));
					}
					else
					{
						mHandler.postDelayed(this, RETRY_PERIOD);
					}
				}
			}, RETRY_PERIOD);
		}
	}
	
	public void stop()
	{
		if (!mListening) return;
		mListening = false;
		mHandler.removeCallbacksAndMessages(null);

		if (mManager == null) return;
		if (mSensor == null) return;
		
		if (mSensor != null) mManager.unregisterListener(mListener, mSensor);
	}
}

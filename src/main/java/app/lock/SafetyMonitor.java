package app.lock;

import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import app.bridge.AndroidUtils;
import kotlin.jvm.internal.Intrinsics;
import app.settings2.PrefsException;
import app.settings2.RamPrefs;

import biz.calnenex.team.touchprotector.tpservice.TPService;

import screenlock.ScreenStateMonitor;

/**
 * Polls the service state while the screen is on. Counts the polls in which the state
 * is not "Locked" and escalates at 5, 10 and 15 such polls.
 */
public final class SafetyMonitor
{
    /**
     * Base poll interval in milliseconds.
     */
    private static final int POLL_PERIOD = 1000;

    /**
     * mStage counts consecutive polls without "Locked". mLockedPolls counts consecutive polls with
     * it. Each resets the other.
     */
    private int mStage;
    private int mLockedPolls;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private boolean mRunning;

    public SafetyMonitor()
    {}

    public void onEnabled(ProtectorView host)
    {
        RamPrefs.addListener(mStateListener);
        start();
    }

    public void onDisabled()
    {
        stop();
        RamPrefs.removeListener(mStateListener);
    }

    private final RamPrefs.RamPrefsListener mStateListener = (key) -> {
        if (Intrinsics.areEqual(key, "Screen.State")) {
            if (ScreenStateMonitor.syncScreenOn()) {
                start();
            } else {
                stop();
            }
        } else if (Intrinsics.areEqual(key, "TPAS.FrontApp")) {
            resetPolling();
        }
    };

    private void updateCounters()
    {
        if (Intrinsics.areEqual("Locked", RamPrefs.getString("TPService.State"))) {
            mStage = 0;
            // Capped at 1000 so the counter cannot overflow however long the state lasts.
            if (mLockedPolls < 1000) {
                ++mLockedPolls;
            }
        } else {
            if (mStage < 1000) {
                ++mStage;
            }
            mLockedPolls = 0;
        }
    }

    private void checkStage()
    {
        // Android 8+: close the system dialogs on every check
        if (Build.VERSION.SDK_INT >= 26) {
            AndroidUtils.sendCloseSystemDialogs();
        }

        // Each step fires only on the exact count. Counts 16 and above do nothing. At 15 the throw
        // leaves the poll task before it reposts itself.
        switch (mStage) {
            case 5:
                // 5 polls without the locked state: force unlocking
                TPService.requestNormal("UnlockForce", "SafetyMonitor");
                break;

            case 10:
                // 10 polls without the locked state: stop the service
                TPService.requestNormal("Stop", "SafetyMonitor");
                break;

            case 15:
                // 15 polls without the locked state: reset and throw
                ProtectorView.reset();
                throw new PrefsException("{B489F1A0-83FD-4F19-A01E-D4400BD4C999}");
        }
    }

    private final Runnable mPollTask = new Runnable() {
        @Override
        public void run()
        {
            updateCounters();

            // Stage 0 means this poll saw "Locked", so there is nothing to escalate.
            if (mStage > 0) {
                checkStage();
            }

            // Example: the first 10 locked polls run every 1 s, the next 10 every 5 s, then every
            // 300 s.
            int delay;
            // poll less often the longer the locked state lasts
            if (mLockedPolls < 10) {
                delay = POLL_PERIOD;
            } else if (mLockedPolls < 20) {
                delay = POLL_PERIOD * 5;
            } else {
                delay = POLL_PERIOD * 5 * 60;
            }

            // keep polling only while the screen is on
            if (ScreenStateMonitor.syncScreenOn()) {
                mHandler.postDelayed(this, delay);
            }
        }
    };

    private void resetPolling()
    {
        // A front app change returns to 1 s polling. mStage is kept, so escalation goes on.
        if (!mRunning) return;
        mLockedPolls = 0;
        mHandler.removeCallbacksAndMessages(null);
        mHandler.postDelayed(mPollTask, POLL_PERIOD);
    }

    private void start()
    {
        // A repeated start while running keeps the counters, so escalation is not restarted.
        if (mRunning) return;
        mRunning = true;
        mStage = 0;
        mLockedPolls = 0;
        // Drop any queued poll so only one poll chain runs.
        mHandler.removeCallbacksAndMessages(null);
        mHandler.postDelayed(mPollTask, POLL_PERIOD);
    }

    private void stop()
    {
        if (!mRunning) return;
        mRunning = false;
        mHandler.removeCallbacksAndMessages(null);
    }
}

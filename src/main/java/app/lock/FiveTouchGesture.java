/*
 * Counts touch-downs into a sequence and, on the fifth one, runs the action named by the
 * five_touches_action setting. onTouch reacts only to ACTION_DOWN, and isNewSequence decides
 * whether each down restarts the count or extends it. The counter, last time and anchor position
 * are fields that persist across calls. Reaching five resets the counter before the action runs
 * and consumes that one event; every other event is passed on.
 */
package app.lock;

import android.view.MotionEvent;

import app.bridge.AndroidUtils;
import app.settings2.AppPrefs;
import unlock.UnlockWays;

import biz.calnenex.team.touchprotector.R;
import biz.calnenex.team.touchprotector.log.AppLog;
import biz.calnenex.team.touchprotector.tpservice.TPService;

/**
 * Runs the configured action after five quick touches close to each other.
 */
public final class FiveTouchGesture
    implements ProtectorModule
{
    /**
     * Distance limit in pixels; it is compared squared below, so no square root is taken.
     */
    private final float SLOP = AndroidUtils.dpToPx(64.0F);

    /**
     * @return true if the touch is too late or too far from the previous one to continue the sequence
     */
    private boolean isNewSequence(MotionEvent event)
    {
        // The 1000 ms limit applies between consecutive downs, not over the whole sequence: downs
        // at 0, 900, 1800, 2700 and 3600 ms still reach five.
        if ((event.getEventTime() - mLastTime) > 1000) {
            return true;
        }
        float dx = event.getX() - mLastX;
        float dy = event.getY() - mLastY;

        // mLastX and mLastY are set only when a sequence starts, so each touch is measured from
        // the first touch of the sequence, not from the previous one.
        if ((dx * dx + dy * dy) > (SLOP * SLOP)) {
            return true;
        }
        return false;
    }

    private void performAction()
    {
        String action = AppPrefs.getString("five_touches_action");

        // An unset preference, or any value other than the three cases below, does nothing.
        if (action == null) return;

        switch (action) {
            case "unlock":
                TPService.requestNormal("Unlock", "FiveTouches");
                break;

            case "quit":
                TPService.requestNormal("Stop", "FiveTouches");
                break;

            case "toast":
                AppLog.getInstance().debug("FiveTouches: Toast");
                Toaster.Companion.show(String.format("%s\n%s\n%s",
                    AndroidUtils.getString(R.string.toast_protecting),
                    UnlockWays.describe(),
                    AndroidUtils.getString(R.string.toast_protecting_hiding_5times)));
                break;
        }
    }

    private int mCount;
    private long mLastTime;
    private float mLastX;
    private float mLastY;

    @Override
    public boolean onTouch(MotionEvent event)
    {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // start a new sequence or continue
                if (isNewSequence(event)) {
                    mCount = 1;
                    mLastTime = event.getEventTime();
                    mLastX = event.getX();
                    mLastY = event.getY();
                } else {
                    ++mCount;
                    mLastTime = event.getEventTime();
                }

                // 5 hits
                if (mCount == 5) {
                    mCount = 0;
                    performAction();
                    return true;
                }
        }
        return false;
    }

    @Override
    public void onShow()
    {
        ProtectorModule.ModuleDefaults.onShow(this);
    }

    @Override
    public void onHide()
    {
        ProtectorModule.ModuleDefaults.onHide(this);
    }

    @Override
    public void onPostLayout()
    {
        ProtectorModule.ModuleDefaults.onPostLayout(this);
    }

    @Override
    public void onAttach()
    {
        ProtectorModule.ModuleDefaults.onAttach(this);
    }
}

/*
 * Unlocks the protector when a touch stays down for one second without moving beyond the paging
 * touch slop. Each event goes to the current State object, which moves between idle, hold, unlock
 * and release through transitionTo. The states share the outer currentState, the down position and
 * one main-thread Handler that carries the hold timer. Every event is returned as unhandled, so
 * touches still reach the layer below.
 */
package app.lock;

import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import app.bridge.AndroidUtils;
import kotlin.jvm.internal.Intrinsics;
import app.pin.PinSettings;
import app.settings2.AppPrefs;

import biz.calnenex.team.android.AppContext;
import biz.calnenex.team.touchprotector.tpservice.TPService;

/**
 * This module manages the unlocking by long pressing the overlay.
 * Movement beyond a certain threshold prevents the long-press from being triggered.
 */
public final class LongPressUnlockController
    implements ProtectorModule
{
    private final ProtectorView host;
    private final long timeout = 1000L;
    private final int slop;
    private final int slopSquared;

    public LongPressUnlockController(ProtectorView host)
    {
        this.host = host;
        final ViewConfiguration vc = ViewConfiguration.get(AppContext.getInstance());
        slop = vc.getScaledPagingTouchSlop();
        // Kept squared so isMovedBeyondSlop can compare squared distances. For example, a slop of
        // 24 px gives 576, and a move of dx 15, dy 18 (225 + 324 = 549) still counts as holding.
        slopSquared = slop * slop;
    }

    private final Handler handler = new Handler(Looper.getMainLooper());

    private final IdleState idleState = new IdleState();
    private final HoldState holdState = new HoldState();
    private final UnlockState unlockState = new UnlockState();
    private final ReleaseState releaseState = new ReleaseState();

    private State currentState = idleState;

    private float downX;
    private float downY;

    private boolean isMovedBeyondSlop(MotionEvent event)
    {
        float dx = event.getX() - downX;
        float dy = event.getY() - downY;
        return (dx * dx + dy * dy) > slopSquared;
    }

    private void recordDownPosition(MotionEvent event)
    {
        downX = event.getX();
        downY = event.getY();
    }

    @Override
    public void onAttach()
    {
        // Resetting to idle also runs the exit of the state being left, so a pending hold timer is
        // cancelled.
        currentState.transitionTo(idleState);
    }

    @Override
    public void onHide()
    {
        currentState.transitionTo(idleState);
    }

    @Override
    public void onPostLayout()
    {
        ProtectorModule.ModuleDefaults.onPostLayout(this);
    }

    @Override
    public void onShow()
    {
        ProtectorModule.ModuleDefaults.onShow(this);
    }

    @Override
    public boolean onTouch(MotionEvent event)
    {
        // While inactive, events are not passed to the state machine at all, so the current state
        // is left as it was.
        boolean active = (!host.hasPreview()
            && AppPrefs.getBoolean("donated")
            && AppPrefs.getBoolean("longpress_unlocking")
            && PinSettings.isPinLengthValid()
            && (AppPrefs.getBoolean("require_pin") || AppPrefs.getBoolean("require_fingerprint")));
        if (active) {
            return currentState.onTouch(event);
        } else {
            return false;
        }
    }

    public class State
    {
        public boolean onTouch(MotionEvent event) { throw new AbstractMethodError(); }

        public void onEnter() {}
        public void onExit() {}

        public void transitionTo(State newState)
        {
            // This compares by identity, because State does not override equals. Transitioning to
            // the current state runs neither onExit nor onEnter, so no second timer is posted.
            if (!Intrinsics.areEqual(currentState, newState)) {
                currentState.onExit();
                currentState = newState;
                currentState.onEnter();
            }
        }
    }

    public final class IdleState
        extends State
    {
        @Override
        public boolean onTouch(MotionEvent event)
        {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    recordDownPosition(event);
                    transitionTo(holdState);
            }
            // event is always forwarded to the underlying layer
            return false;
        }
    }

    public final class HoldState
        extends State
    {
        @Override
        public void onEnter()
        {
            handler.postDelayed(() -> onHoldTimeout(this), timeout);
        }

        @Override
        public void onExit()
        {
            // Clears every pending message on the shared handler, which in this class carries only
            // the hold timer, so leaving hold by any route cancels the unlock.
            handler.removeCallbacksAndMessages(null);
        }

        @Override
        public boolean onTouch(MotionEvent event)
        {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_MOVE:
                    // A move within the slop keeps holding; a move beyond it falls through to the
                    // default branch.
                    if (!isMovedBeyondSlop(event)) {
                        return false;
                    }
                // Any action other than a move or up, such as a cancel or a second pointer,
                // abandons the hold until the finger is lifted.
                default:
                    transitionTo(releaseState);
                    break;

                case MotionEvent.ACTION_UP:
                    transitionTo(idleState);
                    break;
            }
            // event is always forwarded to the underlying layer
            return false;
        }

        private void onHoldTimeout(HoldState state)
        {
            // Fires on the main looper after the timeout, but only if hold was not left in the
            // meantime.
            state.transitionTo(unlockState);
        }
    }

    public final class UnlockState
        extends State
    {
        @Override
        public void onEnter()
        {
            AndroidUtils.vibrateFeedback();
            // Runs once per entry, when the timer fires while the finger is still down; the rest
            // of the gesture is then tracked as in hold.
            TPService.requestNormal("Unlock", "LongpressUnlocking");
        }

        @Override
        public boolean onTouch(MotionEvent event)
        {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_MOVE:
                    if (!isMovedBeyondSlop(event)) {
                        return false;
                    }
                default:
                    transitionTo(releaseState);
                    break;

                case MotionEvent.ACTION_UP:
                    transitionTo(idleState);
                    break;
            }
            // event is always forwarded to the underlying layer
            return false;
        }
    }

    public final class ReleaseState
        extends State
    {
        @Override
        public boolean onTouch(MotionEvent event)
        {
            // Only ACTION_UP leaves this state, so no new long press can start until the current
            // gesture ends with a lift.
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_UP:
                    transitionTo(idleState);
                    break;
            }
            // event is always forwarded to the underlying layer
            return false;
        }
    }
}

/*
 * Shows a full-screen overlay window that takes every touch and key press, and turns selected
 * gestures, keys, PIN entry and fingerprint results into requests sent through
 * TPService.sendEvent. A single lazily created instance is driven by the static methods:
 * startOverlaying attaches the view through updateSelf and starts a one-second monitor loop, and
 * stopOverlaying detaches it, unregisters from RamPrefs and clears every callback queued on the
 * shared Handler. The preview modes "design" and "backlight" show a control panel whose seek bars
 * write Prefs and then rebuild the window parameters through updateSelf. The PIN and fingerprint
 * panels are timed with delayed runnables on the same Handler, so clearing that Handler also
 * cancels their fades and sensor stops.
 */
package biz.calnenex.team.touchprotector;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.view.ContextThemeWrapper;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import biz.calnenex.team.touchprotector.fingerprint.FingerprintSensorActivity;
import biz.calnenex.team.touchprotector.lfd.LfdState;
import biz.calnenex.team.touchprotector.log.LogFeature;
import biz.calnenex.team.touchprotector.nolockapps.AppsPref;
import biz.calnenex.team.touchprotector.nolockapps.AppsPrefManager;
import biz.calnenex.team.touchprotector.notice.NoticeManager;
import biz.calnenex.team.touchprotector.util.Prefs;
import biz.calnenex.team.touchprotector.util.ProgramError;
import biz.calnenex.team.touchprotector.util.RamPrefs;

/**
 * Listens to RamPrefs only between attach and detach, because startOverlaying registers it and
 * stopOverlaying unregisters it.
 */
public class ProtectorView extends RelativeLayout implements RamPrefs.OnRamPrefsChangeListener {
    /**
     * Created on the first startOverlaying and kept after detaching, so later sessions reuse the
     * same view, its control panel position and its five-touch counters.
     */
    private static ProtectorView sView = null;

    /**
     * The ContextThemeWrapper makes the inflated layout resolve its attributes from AppTheme. Only
     * the context of the first call is used; later calls reuse sView and ignore ctx.
     */
    public static void startOverlaying(Context ctx, String previewMode) {
        if (sView == null) {
            Context ctxWithAppTheme = new ContextThemeWrapper(ctx, R.style.AppTheme);
            sView = new ProtectorView(ctxWithAppTheme);
        }
        sView.startOverlaying(previewMode);
    }

    /**
     * Detaches through WindowManager.removeView; does nothing if no view was ever created.
     */
    public static void stopOverlaying() {
        if (sView != null) {
            sView.stopOverlaying(false);
        }
    }

    /**
     * Same as stopOverlaying, except the forced path uses removeViewImmediate.
     */
    public static void forceToStopOverlaying() {
        if (sView != null) {
            sView.stopOverlaying(true);
        }
    }

    /**
     * Reports false when no view exists, which is also what happens while FLAG_NOT_FOCUSABLE keeps
     * the window from gaining focus.
     */
    public static boolean hasKeyFocus() {
        return (sView != null) ? sView.hasWindowFocus() : false;
    }

    /**
     * Returns false when there is no view or when showPinPanel refuses, for example when the
     * stored PIN is not 4 to 8 characters long.
     */
    public static boolean startPinAuth() {
        return sView != null && sView.showPinPanel();
    }

    /**
     * Returns false when there is no view or after five fingerprint errors in this session.
     */
    public static boolean startFingerprintAuth() {
        return sView != null && sView.showFingerprintPanel();
    }


    // Resources

    private Context mCtx;
    /**
     * Used both to add, update and remove this view as its own window and to read the default
     * display's rotation and real size.
     */
    private WindowManager mWm;

    private ImageView mImageView;
    private View mControlPanel;
    private ViewGroup mPinPanel;
    private ViewGroup mFingerprintPanel;
    private View mNoticesPanel;

    // States

    private String mPreviewMode = null;

    /**
     * Number of consecutive ACTION_DOWN taps, each within 1000 ms of the one before; it is reset
     * to 0 once five are reached.
     */
    private int mTouchCount = 0;

    /**
     * Kept in the MotionEvent.getEventTime time base, so gaps are measured between the event times
     * of the taps.
     */
    private long mLastTouchTime = 0;

    /**
     * Chosen from the vertical third of the last tap in preview mode, and applied as a
     * RelativeLayout rule in updateControlPanel.
     */
    private ControlPanelPosition mControlPanelPosition = ControlPanelPosition.MIDDLE;

    /**
     * Bound to the looper of the thread that built the view. The monitor loop, the PIN and notice
     * fades and the fingerprint timers all run here, which is why removeCallbacksAndMessages(null)
     * in stopOverlaying stops all of them at once.
     */
    private Handler mHandler = new Handler();

    /**
     * Counts consecutive monitor ticks with neither window focus nor an enabled accessibility
     * service; one good tick resets it.
     */
    private int mFatalCount = 0;

    /**
     * Set from TPAccessibilityService.isEnabled() only when the view is attached; after that only
     * maintainNotFocusable changes it, and only to false.
     */
    private boolean mNotFocusable
            = true; // The window can't get key focus while FLAG_NOT_FOCUSABLE is set.


    // Ctors

    private ProtectorView(Context ctx) {
        // Private, so instances come only from the static startOverlaying.
        super(ctx);

        // Resource

        mCtx = ctx;
        mWm = (WindowManager) mCtx.getSystemService(Context.WINDOW_SERVICE);

        // Init UI

        initSelf();
    }


    // Overlay View

    private void initSelf() {
        // attachToRoot is true, so the layout's views become children of this RelativeLayout and
        // the findViewById calls below find them.
        LayoutInflater.from(mCtx).inflate(R.layout.protector_view, this, true);

        mImageView = (ImageView) findViewById(R.id.imageView);
        mControlPanel = findViewById(R.id.controlPanel);
        mPinPanel = (ViewGroup) findViewById(R.id.pinPanel);
        mFingerprintPanel = (ViewGroup) findViewById(R.id.fingerprintPanel);
        mNoticesPanel = findViewById(R.id.noticesPanel);

        // Events

        ImageButton closeButton = (ImageButton) findViewById(R.id.closeButton);
        // The button does not detach the view itself; it only sends ReqWait tagged
        // "PreviewCloseButton".
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TPService.sendEvent(TPService.Event.ReqWait, "PreviewCloseButton");
            }
        });

        SeekBar opacityBar = (SeekBar) findViewById(R.id.opacityBar);
        // fromUser is ignored, so a programmatic setProgress from updateControlPanel also runs
        // this handler whenever the value actually changes, writing the pref and running
        // updateSelf again.
        opacityBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                onOpacityBarChanged(seekBar, progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        SeekBar backlightBar = (SeekBar) findViewById(R.id.backlightBar);
        backlightBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                onBacklightBarChanged(seekBar, progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        // Hooks every PIN button once; they stay hidden and disabled until showPinPanel fades the
        // panel in.
        initPinPanel();
    }

    /**
     * When the view is already attached, a call only resets the fingerprint state and
     * mPreviewMode; the panels keep their current look until the next updateSelf.
     */
    private void startOverlaying(String previewMode) {
        // Init states

        initFingerprint();

        // Mapping null to "no_preview" keeps the String switches in updateControlPanel and
        // updateNoticesPanel from receiving null, and it is the value onTouchEvent checks to block
        // control panel moves.
        mPreviewMode = (previewMode != null) ? previewMode : "no_preview";

        // Set layout params, and attach to Window if necessary.

        if (this.getParent() == null) {
            // Decided before updateSelf, so the first set of layout params built for addView
            // already carries the right focus flag.
            mNotFocusable = TPAccessibilityService.isEnabled();
            // updateLayoutParams at the end of updateSelf takes the addView branch here because
            // the view has no parent yet.
            updateSelf();

            // register event receivers.
            RamPrefs.getInstance().register(this);

            // Monitor
            // Bad ticks are counted from zero for this session.
            mFatalCount = 0;
            // Runs first one second after attaching and then re-posts itself every 1000 ms.
            // stopOverlaying ends the loop by clearing all Handler callbacks.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    monitorAbnormalState();
                    monitorPhoneCalling();
                    mHandler.postDelayed(this, 1000);
                }
            }, 1000);
        }
    }

    /**
     * Escalates on consecutive bad ticks, where a bad tick has neither window focus nor an enabled
     * accessibility service. Tick 1 sends ReqWaitForce, tick 2 sends ReqStop, and tick 3 or later
     * detaches the view and throws ProgramError. For example, three seconds without both in a row
     * reach the default branch. Any good tick sets the count back to 0.
     */
    private void monitorAbnormalState() {
        boolean windowFocus = hasWindowFocus();
        boolean tpasEnabled = TPAccessibilityService.isEnabled();
        boolean good = (windowFocus || tpasEnabled);
        if (good) {
            mFatalCount = 0;
        } else {
            ++mFatalCount;
            switch (mFatalCount) {
                case 1:
                    TPService.sendEvent(TPService.Event.ReqWaitForce, "{B489F1A0-83FD-4F19-A01E-D4400BD4C999}-1");
                    break;
                case 2:
                    TPService.sendEvent(TPService.Event.ReqStop, "{B489F1A0-83FD-4F19-A01E-D4400BD4C999}-2");
                    break;
                default:
                    // Because of the throw, the loop never reaches its re-post. Detaching first
                    // removes the window even though the exception then leaves the runnable.
                    this.stopOverlaying(true); // delayed removing must be disabled.
                    throw new ProgramError("{B489F1A0-83FD-4F19-A01E-D4400BD4C999}");
            }
        }
    }

    /**
     * Checked on every monitor tick, so ReqWait is sent again each second for as long as the call
     * lasts and "unlock_on_call" is on.
     */
    private void monitorPhoneCalling() {
        boolean unlock = Prefs.getBoolPref("unlock_on_call") && Utils.isPhoneCalling();
        if (unlock) {
            TPService.sendEvent(TPService.Event.ReqWait, "MonitorCalling");
        }
    }

    /**
     * Does nothing when not attached. Otherwise it removes the window, unregisters from RamPrefs,
     * cancels every pending Handler task (monitor, fades, fingerprint timers) and then stops the
     * fingerprint sensor through finishFingerprint.
     */
    private void stopOverlaying(boolean forced) {
        // detach from Window.
        if (this.getParent() != null) {
            // system ui visibility should be reset explicitly before removing self view from WindowManager.
            setSystemUiVisibility(SYSTEM_UI_FLAG_VISIBLE);

            // removeViewImmediate runs the detach callbacks before returning, while removeView may
            // finish the removal later.
            if (forced) {
                mWm.removeViewImmediate(this);
            } else {
                mWm.removeView(this);
            }

            // unregister event receivers.
            RamPrefs.getInstance().unregister(this);
            mHandler.removeCallbacksAndMessages(null);

            finishFingerprint();
        }
    }

    /**
     * Scales the bar to 0..100 with integer division. For example, with a max of 200, progress 150
     * gives 150*100/200 = 75.
     */
    private void onOpacityBarChanged(SeekBar seekBar, int progress) {
        // Update PrefData
        int newOpacity = progress * 100 / seekBar.getMax(); // max 100
        Prefs.setIntPref("lock_frame_opacity", newOpacity);

        // Apply changings
        updateSelf();
    }

    /**
     * The bar's last position means "no control" and is stored as -1; the other positions spread
     * 0..100 over max-1 steps. For example, with a max of 11, progress 5 gives 5*100/10 = 50, and
     * progress 11 gives -1.
     */
    private void onBacklightBarChanged(SeekBar seekBar, int progress) {
        // Update PrefData
        int newBacklight = (progress < seekBar.getMax()) ? progress * 100 / (seekBar.getMax() - 1) : -1; // max 100
        Prefs.setIntPref("backlight", newBacklight);

        // Apply changings
        updateSelf();
    }

    /**
     * The view's own panels are refreshed first, and the window parameters are applied last; that
     * last step also attaches the view when it has no parent.
     */
    private void updateSelf() {
        updateSystemUiVisibility();
        updateDesignDrawable();
        updateControlPanel();
        updateNoticesPanel();
        updateLayoutParams(generateLayoutParams());
    }

    /**
     * Builds the flags from 0 each time, so turning off "full_screen" also clears flags set
     * earlier. On API 26 and up, the navigation bar is hidden with sticky immersion whatever the
     * pref says.
     */
    private void updateSystemUiVisibility() {
        int ui_visibility = 0;

        boolean full_screen = Prefs.getBoolPref("full_screen");
        if (full_screen) {
            ui_visibility |= SYSTEM_UI_FLAG_HIDE_NAVIGATION;
            ui_visibility |= SYSTEM_UI_FLAG_FULLSCREEN;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                ui_visibility |= SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
            }
        }

        if (Build.VERSION.SDK_INT >= 26) { // 26:Android Oreo, O.
            ui_visibility |= SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
            ui_visibility |= SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        }

        setSystemUiVisibility(ui_visibility);
    }

    /**
     * A null drawable from LfdState clears the image. A drawable whose class is exactly
     * NinePatchDrawable is stretched with FIT_XY so its stretch regions apply, and any other
     * drawable is scaled with CENTER_CROP.
     */
    private void updateDesignDrawable() {
        // UpdateData
        Drawable d = LfdState.getInstance().getDrawable();

        // UpdateUI
        mImageView.setImageDrawable(d);
        if (d != null) {
            String drawableType = d.getClass().getSimpleName();
            ImageView.ScaleType scaleType = "NinePatchDrawable".equals(drawableType) ?
                    ImageView.ScaleType.FIT_XY : ImageView.ScaleType.CENTER_CROP;
            mImageView.setScaleType(scaleType);
        }
        mImageView.invalidate();
    }

    /**
     * Fills the panel from the preview mode. "design" shows the design title and, except for the
     * "preset:0" key, the opacity bar. "backlight" shows the backlight bar. Any other mode hides
     * the panel. The vertical placement rule is then set from mControlPanelPosition.
     */
    private void updateControlPanel() {
        TextView titleLabel = (TextView) findViewById(R.id.titleLabel);
        TextView barLabel = (TextView) findViewById(R.id.barLabel);
        SeekBar opacityBar = (SeekBar) findViewById(R.id.opacityBar);
        SeekBar backlightBar = (SeekBar) findViewById(R.id.backlightBar);

        switch (mPreviewMode) {
            case "design":
                mControlPanel.setVisibility(VISIBLE);
                titleLabel.setVisibility(VISIBLE);
                String titleText = Utils.resStr(R.string.pv_design_title);
                if (titleText != null)
                    titleText = titleText.replace("{0}", LfdState.getInstance().getTitle());
                titleLabel.setText(titleText);
                if ("preset:0".equals(LfdState.getInstance().getKey())) {
                    barLabel.setVisibility(GONE);
                    opacityBar.setVisibility(GONE);
                    backlightBar.setVisibility(GONE);
                } else {
                    barLabel.setVisibility(VISIBLE);
                    opacityBar.setVisibility(VISIBLE);
                    backlightBar.setVisibility(GONE);
                    barLabel.setText(Utils.resStr(R.string.pv_opacity));
                    int opacity = Prefs.getIntPref("lock_frame_opacity");
                    String strOpacity = Utils.resStr(R.string.pv_opacity);
                    strOpacity = strOpacity.replace("{0}", Integer.toString(opacity));
                    barLabel.setText(strOpacity);
                    // This is the inverse of onOpacityBarChanged. For example, with a max of 100,
                    // an opacity of 75 gives progress 75.
                    opacityBar.setProgress(Math.round(opacityBar.getMax() * opacity / 100.0f));
                }
                break;

            case "backlight":
                mControlPanel.setVisibility(VISIBLE);
                titleLabel.setVisibility(GONE);
                barLabel.setVisibility(VISIBLE);
                opacityBar.setVisibility(GONE);
                backlightBar.setVisibility(VISIBLE);
                int backlight = Prefs.getIntPref("backlight");
                String text = Utils.resStr(R.string.pv_backlight);
                // Only 0..100 is a real level, spread over 0..max-1. For example, with a max of
                // 11, a backlight of 50 gives round(10*50/100) = 5. The stored -1 pins the bar to
                // its last, "no control" position.
                if (0 <= backlight && backlight <= 100) {
                    text = text.replace("{0}", Integer.toString(backlight) + "%");
                    backlightBar.setProgress(Math.round((backlightBar.getMax() - 1) * backlight / 100.0f));
                } else {
                    text = text.replace("{0}", Utils.resStr(R.string.pv_backlignt_no_control));
                    backlightBar.setProgress(backlightBar.getMax());
                }
                barLabel.setText(text);
                break;

            default:
                mControlPanel.setVisibility(GONE);
                break;
        }

        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mControlPanel.getLayoutParams();
        // addRule with 0 removes that rule, so only one of the three vertical rules remains after
        // the switch.
        lp.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0);
        lp.addRule(RelativeLayout.CENTER_VERTICAL, 0);
        lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
        switch (mControlPanelPosition) {
            case TOP:
                lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                break;
            case MIDDLE:
                lp.addRule(RelativeLayout.CENTER_VERTICAL);
                break;
            case BOTTOM:
                lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                break;
        }
    }

    /**
     * Hidden in both preview modes. Otherwise the alert shows when NoticeManager has alerted
     * notices and the quick guide is not running: it fades in over 250 ms and fades out 3000 ms
     * later. Each updateSelf that sees alerts starts another fade-in and queues another fade-out.
     */
    private void updateNoticesPanel() {
        switch (mPreviewMode) {
            case "design":
            case "backlight":
                mNoticesPanel.setVisibility(GONE);
                break;

            default:
                boolean showNoticeAlert = (false
                        || NoticeManager.getInstance().countAlertedNotices() > 0
                );
                if (RamPrefs.getInstance().getBool("QuickGuide.Running")) {
                    showNoticeAlert = false;
                }
                if (showNoticeAlert) {
                    ((TextView) mNoticesPanel.findViewById(R.id.noticeAlertText)).setText(R.string.pv_notices_alert);
                    AlphaAnimation animation = new AlphaAnimation(0.0f, 1.0f);
                    animation.setDuration(250);
                    mNoticesPanel.startAnimation(animation);
                    mNoticesPanel.setVisibility(VISIBLE);
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            AlphaAnimation animation = new AlphaAnimation(1.0f, 0.0f);
                            animation.setDuration(250);
                            mNoticesPanel.startAnimation(animation);
                            mNoticesPanel.setVisibility(GONE);
                        }
                    }, 3000);
                } else {
                    mNoticesPanel.setVisibility(GONE);
                }
                break;
        }
    }

    /**
     * The three-argument constructor makes the window MATCH_PARENT in both directions. The screen
     * stays on unless "sleep" is set, and key focus is blocked while mNotFocusable is true.
     */
    private WindowManager.LayoutParams generateLayoutParams() {
        int type = (Build.VERSION.SDK_INT >= 26) ?
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : // 26:Android Oreo, O.
                WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;

        int flags = 0
                | (Prefs.getBoolPref("sleep") ? 0 : WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                | (mNotFocusable ? WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE : 0)
                ;

        WindowManager.LayoutParams params = new WindowManager.LayoutParams(type, flags, PixelFormat.TRANSLUCENT);

        // Levels 0..29 set the minimum brightness of 0.01 and dim the rest by 1 - b/30: 0 gives a
        // full dim, and 15 gives 0.5. Levels 30..100 map to (b-30)/70 clamped to 0.01..1: 65 gives
        // 0.5, and 30 gives 0, which is raised to 0.01. Anything else, such as -1, leaves
        // brightness to the system.
        int backlight = Prefs.getIntPref("backlight");
        if (0 <= backlight && backlight < 30) {
            float dimAmount = 1.0f - backlight / 30.0f;
            params.screenBrightness = 0.01f;
            params.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
            params.dimAmount = dimAmount;
        } else if (30 <= backlight && backlight <= 100) {
            float screenBrightness = (backlight - 30) / 70.0f;
            if (screenBrightness < 0.01f) {
                screenBrightness = 0.01f;
            } else if (1.0f < screenBrightness) {
                screenBrightness = 1.0f;
            }
            params.screenBrightness = screenBrightness;
        } else {
            params.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
        }

        // Locks the window to the orientation it has now; for example, ROTATION_90 becomes
        // LANDSCAPE. A rotation value outside the four constants falls back to portrait.
        if (Prefs.getBoolPref("fix_orientation")) {
            switch (mWm.getDefaultDisplay().getRotation()) {
                case Surface.ROTATION_0:
                    params.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                    break;
                case Surface.ROTATION_90:
                    params.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                    break;
                case Surface.ROTATION_180:
                    params.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                    break;
                case Surface.ROTATION_270:
                    params.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                    break;
                default:
                    params.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                    break;
            }
        }

        return params;
    }

    /**
     * Having no parent is taken to mean not yet added, so the first call adds the window and later
     * calls only update its parameters.
     */
    private void updateLayoutParams(WindowManager.LayoutParams params) {
        if (this.getParent() == null) {
            mWm.addView(this, params);
        } else {
            mWm.updateViewLayout(this, params);
        }
    }


    // NotFocusable Maintanence

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Runs after each layout because isFullScreen compares the laid-out size with the display,
        // and that size is known only from here on.
        super.onLayout(changed, l, t, r, b);

        // Keep focusable gracefully.
        // When 'WindowFocus' is lost, this view can NOT get 'KeyEvent's,
        // so drop FLAG_NOT_FOCUSABLE where it is allowed.
        maintainNotFocusable();
    }

    /**
     * Keys other than "Tpas.FrontApp" are ignored.
     */
    public void onRamPrefsChanged(RamPrefs ramPrefs, String key) {
        if ("Tpas.FrontApp".equals(key)) {
            maintainNotFocusable();
            maintainNoLockApps();
        }
    }

    /**
     * Clears FLAG_NOT_FOCUSABLE when the front app is not the package isNetflixFront checks and
     * the view does not cover the whole real display. The flag is never set back here. The
     * updateViewLayout that follows triggers another layout, but mNotFocusable is then false, so
     * the chain stops.
     */
    private void maintainNotFocusable() {
        boolean mustFocusable = (false
                || isNetflixFront()
                || isFullScreen()
        );
        if (mNotFocusable && !mustFocusable) {
            mNotFocusable = false;
            updateSelf();
        }
    }

    /**
     * If the new front app has an AppsPref marked no_lock, the overlay asks for ReqWait as soon as
     * that app comes to the front.
     */
    private void maintainNoLockApps() {
        String frontApp = RamPrefs.getInstance().getString("Tpas.FrontApp");
        AppsPref appsPref = AppsPrefManager.getInstance().getAppsPref(frontApp);
        if (appsPref != null && appsPref.no_lock) {
            TPService.sendEvent(TPService.Event.ReqWait, "NoLockApps");
        }
    }

    /**
     * getRealSize includes system decorations, and both orientations are compared, so a 1080x1920
     * view on a 1920x1080 display counts. Before the first layout, or below API 18, the result is
     * false.
     */
    private boolean isFullScreen() {
        boolean fullScreen = false;
        if (android.os.Build.VERSION.SDK_INT >= 18) {
            Point disp = new Point();
            Display d = mWm.getDefaultDisplay();
            d.getRealSize(disp);
            int w = getWidth();
            int h = getHeight();
            if ((w == disp.x && h == disp.y) || (w == disp.y && h == disp.x)) {
                fullScreen = true;
            }
        }
        return fullScreen;
    }

    private boolean isNetflixFront() {
        String frontApp = RamPrefs.getInstance().getString("Tpas.FrontApp");
        return "com.netflix.mediaclient".equals(frontApp);
    }


    // Overridables

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean handled = false;

        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            String trigger = null;

            boolean unlock = false;

            // The call check runs before the keyguard check. The trigger sent is the name of the
            // check that unlocked, because the later check overwrites the trigger only when the
            // earlier one did not unlock.
            if (!unlock && Prefs.getBoolPref("unlock_on_call")) {
                unlock = Utils.isPhoneCalling();
                trigger = "TouchOnCalling";
            }

            if (!unlock && Prefs.getBoolPref("unlockable_keyguarded")) {
                unlock = Utils.isKeyguarded();
                trigger = "TouchOnDeviceLockScreen";
            }

            if (unlock) {
                TPService.sendEvent(TPService.Event.ReqWait, trigger);
                handled = true;
            } else {
                // Five-touches
                long nowTime = event.getEventTime();
                boolean fiveTouches = false;
                if (nowTime - mLastTouchTime > 1000) {
                    mTouchCount = 1;
                    mLastTouchTime = nowTime;
                } else {
                    ++mTouchCount;
                    mLastTouchTime = nowTime;

                    if (mTouchCount == 5) {
                        fiveTouches = true;
                        mTouchCount = 0;
                    }
                }

                if (fiveTouches) {
                    // "unlock" sends ReqWait, "quit" sends ReqStop, and "toast" shows a toast; any
                    // other value does nothing.
                    String action = Prefs.getStringPref("five_touches_action");
                    if ("unlock".equals(action)) {
                        TPService.sendEvent(TPService.Event.ReqWait, "5TouchesOnLockScreen");
                    } else if ("quit".equals(action)) {
                        TPService.sendEvent(TPService.Event.ReqStop, "5TouchesOnLockScreen");
                    } else if ("toast".equals(action)) {
                        Toaster.show5Touches();
                    }
                } else {
                    // Change position of a control panel

                    if (!"no_preview".equals(mPreviewMode)) {
                        int top = getTop();
                        int bottom = getBottom();
                        int y = (int) event.getY();
                        if (y < top) y = top;
                        if (y > bottom) y = bottom;
                        int h = bottom - top;
                        int topHalf = top + h / 3;
                        int bottomHalf = bottom - h / 3;
                        ControlPanelPosition newPos = ControlPanelPosition.MIDDLE;
                        if (y < topHalf) {
                            newPos = ControlPanelPosition.TOP;
                        } else if (y > bottomHalf) {
                            newPos = ControlPanelPosition.BOTTOM;
                        }
                        if (mControlPanelPosition != newPos) {
                            mControlPanelPosition = newPos;
                            updateControlPanel();
                        }
                    }
                }

                handled = true;
            }
        }

        if (!handled) {
            handled = super.onTouchEvent(event);
        }

        return handled;
    }

    /**
     * Key events arrive only while the window has focus, which needs FLAG_NOT_FOCUSABLE to be
     * cleared. Down events are logged with their name, plus "_LONG" for a long press. KeyHandler
     * then decides from the event and the current TPParams whether to unlock and whether to
     * consume the key. Up events and unconsumed keys go to the superclass.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean handled = false;

        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            int keyCode = event.getKeyCode();
            String keyName = Utils.keyName(keyCode) + (event.isLongPress() ? "_LONG" : "");

            // Logging.
            LogFeature.getInstance().log(String.format("Key: %s(%d)(PV)", keyName, keyCode));

            TPParams params = TPParamsFactory.create();
            KeyHandler keyHandler = new KeyHandler(event, params);
            if (keyHandler.unlock) {
                TPService.sendEvent(TPService.Event.ReqWait, keyName + "(PV)");
            }
            handled = keyHandler.consume_event;
        }

        if (!handled) {
            handled = super.dispatchKeyEvent(event);
        }

        return handled;
    }


    // Listeners

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // The design is refreshed for the new size, for example after rotation, with forceEnsure
        // running before the drawable is fetched.
        super.onSizeChanged(w, h, oldw, oldh);

        // Design
        LfdState.getInstance().forceEnsure();
        updateDesignDrawable();
    }


    // PinPanel

    private void initPinPanel() {
        // Expects every child of the PIN panel to be a Button; the button's label text is the
        // digit it adds.
        for (int i = 0; i < mPinPanel.getChildCount(); ++i) {
            Button child = (Button) mPinPanel.getChildAt(i);
            child.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    Button btn = (Button) v;
                    String digit = btn.getText().toString();
                    putPinDigit(digit);
                }
            });
        }
    }

    /**
     * Refuses unless the stored PIN is 4 to 8 characters long. Each call starts a new entry, fades
     * the panel in and schedules a fade-out after 3250 ms. It also closes the fingerprint panel
     * and stops its sensor, so only one way of authenticating is shown at a time.
     */
    private boolean showPinPanel() {
        if (!isPinValid()) return false;

        mPinDigits = new StringBuilder();
        mPinPanelFadeIn.run();
        mHandler.removeCallbacks(mPinPanelFadeOut);
        mHandler.postDelayed(mPinPanelFadeOut, 3250);

        finishFingerprint();

        return true;
    }

    /**
     * Enabling the buttons here and disabling them in the fade-out means digits are accepted only
     * while the panel is meant to be visible.
     */
    private Runnable mPinPanelFadeIn = new Runnable() {
        public void run() {
            AlphaAnimation animation = new AlphaAnimation(0.0f, 1.0f);
            animation.setDuration(250);
            mPinPanel.startAnimation(animation);
            mPinPanel.setVisibility(VISIBLE);
            setPinButtonsEnabled(true);
        }
    };

    private Runnable mPinPanelFadeOut = new Runnable() {
        public void run() {
            AlphaAnimation animation = new AlphaAnimation(1.0f, 0.0f);
            animation.setDuration(250);
            mPinPanel.startAnimation(animation);
            mPinPanel.setVisibility(GONE);
            setPinButtonsEnabled(false);
        }
    };

    /**
     * The stored PIN is expected to be non-null, since its length is read directly.
     */
    private boolean isPinValid() {
        String pin = Prefs.getStringPref("require_pin");
        int pinLen = pin.length();
        return (4 <= pinLen && pinLen <= 8);
    }

    /**
     * Created by showPinPanel before the fade-in that enables the buttons, so each showing starts
     * from an empty entry.
     */
    private StringBuilder mPinDigits;

    /**
     * Each digit moves the hide timeout to 3000 ms from now. The entry is compared whole after
     * every digit, so for the stored PIN "1234", typing 1, 2, 3, 4 matches on the fourth digit. A
     * wrong start such as 5 can no longer match, but the panel stays until 8 digits are typed or
     * the timeout fires.
     */
    private void putPinDigit(String digit) {
        mHandler.removeCallbacks(mPinPanelFadeOut);
        mHandler.postDelayed(mPinPanelFadeOut, 3000);

        mPinDigits.append(digit);

        String input_pin = mPinDigits.toString();
        String right_pin = Prefs.getStringPref("require_pin");

        // A match hides the panel at once, without animation, and cancels the pending fade-out
        // before the forced wait request takes effect.
        if (input_pin.equals(right_pin)) {
            TPService.sendEvent(TPService.Event.ReqWaitForce, "PinAuthentication");
            mHandler.removeCallbacks(mPinPanelFadeOut);
            mPinPanel.setVisibility(GONE);
        } else {
            // After eight digits without a match, a toast is shown and the panel fades out and
            // disables its buttons right away.
            if (input_pin.length() >= 8) {
                Toaster.show(R.string.toast_pin_incorrect);
                // reset displaying in next call 'showPinPanel'.
                mHandler.removeCallbacks(mPinPanelFadeOut);
                mPinPanelFadeOut.run();
            }
        }
    }

    private void setPinButtonsEnabled(boolean enabled) {
        for (int i = 0; i < mPinPanel.getChildCount(); ++i) {
            Button child = (Button) mPinPanel.getChildAt(i);
            child.setEnabled(enabled);
        }
    }


    // Fingerprint

    private int mFingerprintErrorCount; // Errors after starting authentication until stopping.

    /**
     * While true, showFingerprintPanel returns true without starting the sensor again. Success,
     * finishFingerprint and the panel fade-out clear it.
     */
    private boolean mFingerprintPanelShown = false; // 1 auth / 1 aquire.

    private void initFingerprint() {
        mFingerprintPanelShown = false;
        mFingerprintErrorCount = 0;
    }

    /**
     * Cancels the pending start timeout and fade-out and hides the panel without animation. The
     * queued delayed stop is removed before the sensor is stopped now, so it does not run a second
     * time later.
     */
    private void finishFingerprint() {
        mHandler.removeCallbacks(timeoutFingerprintStarting);
        mHandler.removeCallbacks(fadeOutFingerprintPanel);
        mFingerprintPanel.setVisibility(View.GONE);

        mFingerprintPanelShown = false;

        mHandler.removeCallbacks(stopFingerprintSensor);
        stopFingerprintSensor.run();
    }

    /**
     * Resets the icon and status to the "starting" state, fades the panel in and starts the sensor
     * with mFingerprintListner. If onStarted or onError has not cancelled it,
     * timeoutFingerprintStarting fires after 5000 ms.
     */
    private boolean showFingerprintPanel() {
        if (mFingerprintErrorCount >= 5) return false;

        // 1 auth / 1 aquire.
        if (mFingerprintPanelShown) return true;
        mFingerprintPanelShown = true;

        final TextView textTitle = (TextView) mFingerprintPanel.findViewById(R.id.fingerprint_title);
        textTitle.setText(R.string.notice_fingerprint_title);

        ImageView imageFingerprint = (ImageView) mFingerprintPanel.findViewById(R.id.fingerprint_icon);
        imageFingerprint.setImageResource(R.drawable.fingerprint_40px);
        final TextView textDesc = (TextView) mFingerprintPanel.findViewById(R.id.fingerprint_status);
        textDesc.setText(R.string.panel_fingerprint_starting);

        AlphaAnimation animation = new AlphaAnimation(0.0f, 1.0f);
        animation.setDuration(250);
        mFingerprintPanel.startAnimation(animation);
        mFingerprintPanel.setVisibility(View.VISIBLE);

        FingerprintSensorActivity.start(mFingerprintListner);

        // Report an error if the sensor has not started within 5 seconds.
        mHandler.postDelayed(timeoutFingerprintStarting, 5000);

        return true;
    }

    /**
     * Goes through onError with code 0, so a sensor that never starts counts toward the limit of
     * five errors and shows the failure text.
     */
    private Runnable timeoutFingerprintStarting = new Runnable() {
        @Override
        public void run() {
            CharSequence errString = Utils.resStr(R.string.panel_fingerprint_failed_to_start);
            mFingerprintListner.onError(0, errString);
        }
    };

    private Runnable fadeOutFingerprintPanel = new Runnable() {
        public void run() {
            // Clearing the flag lets the next showFingerprintPanel start a fresh acquisition.
            mFingerprintPanelShown = false;
            AlphaAnimation animation = new AlphaAnimation(1.0f, 0.0f);
            animation.setDuration(250);
            mFingerprintPanel.startAnimation(animation);
            mFingerprintPanel.setVisibility(View.GONE);
        }
    };

    private Runnable stopFingerprintSensor = new Runnable() {
        @Override public void run() {
            FingerprintSensorActivity.stop();
        }
    };

    /**
     * onStarted cancels the start timeout and schedules the fade-out and sensor stop 3000 ms
     * later. onFailed and onHelp show the error icon and restart both 3000 ms timers. onError
     * counts the error and stops the sensor at once. onSucceeded only clears the flag and sends
     * ReqWaitForce.
     */
    private FingerprintSensorActivity.Listener mFingerprintListner = new FingerprintSensorActivity.Listener() {
        @Override public void onStarted() {
            // cancel failed-to-start.
            mHandler.removeCallbacks(timeoutFingerprintStarting);

            TextView textDesc = (TextView) mFingerprintPanel.findViewById(R.id.fingerprint_status);
            textDesc.setText(R.string.panel_fingerprint_start);

            mHandler.postDelayed(fadeOutFingerprintPanel, 3000);
            mHandler.postDelayed(stopFingerprintSensor, 3000);
        }

        @Override public void onFailed() {
            ImageView imageFingerprint = (ImageView) mFingerprintPanel.findViewById(R.id.fingerprint_icon);
            imageFingerprint.setImageResource(R.drawable.fingerprint_error);
            TextView textDesc = (TextView) mFingerprintPanel.findViewById(R.id.fingerprint_status);
            textDesc.setText(R.string.panel_fingerprint_failed);

            mHandler.removeCallbacks(fadeOutFingerprintPanel);
            mHandler.postDelayed(fadeOutFingerprintPanel, 3000);

            mHandler.removeCallbacks(stopFingerprintSensor);
            mHandler.postDelayed(stopFingerprintSensor, 3000);
        }

        @Override
        public void onHelp(int helpCode, CharSequence helpString) {
            ImageView imageFingerprint = (ImageView) mFingerprintPanel.findViewById(R.id.fingerprint_icon);
            imageFingerprint.setImageResource(R.drawable.fingerprint_error);
            TextView textDesc = (TextView) mFingerprintPanel.findViewById(R.id.fingerprint_status);
            textDesc.setText(helpString);

            mHandler.removeCallbacks(fadeOutFingerprintPanel);
            mHandler.postDelayed(fadeOutFingerprintPanel, 3000);

            mHandler.removeCallbacks(stopFingerprintSensor);
            mHandler.postDelayed(stopFingerprintSensor, 3000);
        }

        @Override public void onSucceeded() {
            mFingerprintPanelShown = false;
            TPService.sendEvent(TPService.Event.ReqWaitForce, "FingerprintAuthentication");
        }

        @Override
        public void onError(int errorCode, CharSequence errString) {
            // An error before onStarted ends the wait for it, so it is counted once.
            mHandler.removeCallbacks(timeoutFingerprintStarting);
            ++mFingerprintErrorCount;

            ImageView imageFingerprint = (ImageView) mFingerprintPanel.findViewById(R.id.fingerprint_icon);
            imageFingerprint.setImageResource(R.drawable.fingerprint_error);
            TextView textDesc = (TextView) mFingerprintPanel.findViewById(R.id.fingerprint_status);
            textDesc.setText(errString);

            mHandler.removeCallbacks(fadeOutFingerprintPanel);
            mHandler.postDelayed(fadeOutFingerprintPanel, 3000);

            mHandler.removeCallbacks(stopFingerprintSensor);
            stopFingerprintSensor.run();
        }
    };


    // Enums

    private enum ControlPanelPosition {
        /**
         * Each value is picked by the vertical third of a preview-mode tap and turned into one
         * RelativeLayout rule.
         */
        TOP, MIDDLE, BOTTOM,
    }
}

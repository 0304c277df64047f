/*
 * Singleton overlay window. show() builds the view once and adds it to the WindowManager, and
 * hide() or hideImmediately() remove it. The view passes its lifecycle to an ordered list of
 * ProtectorModule objects: onAttach on attach, onShow on each refresh followed by onPostLayout for
 * the active module only, onHide on detach, and onTouch in list order until one consumes the
 * event. refresh() rebuilds window parameters from preferences and adds or updates the window.
 * While attached, the view listens to shared preferences and RamPrefs so it can refresh, leave
 * half mode or request unlock for listed apps.
 */
package app.lock;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.os.Build;
import android.view.ContextThemeWrapper;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import app.keys.KeyInterceptor;
import app.settings2.AppPrefs;
import app.settings2.RamPrefs;

import biz.calnenex.team.touchprotector.R;
import biz.calnenex.team.touchprotector.lfd.PreviewSettings;
import biz.calnenex.team.touchprotector.log.AppLog;
import biz.calnenex.team.touchprotector.nolockapps.NoLockApp;
import biz.calnenex.team.touchprotector.nolockapps.NoLockApps;
import biz.calnenex.team.touchprotector.tpas.TPAccessibilityService;
import biz.calnenex.team.touchprotector.tpservice.TPService;

import java.util.ArrayList;
import java.util.List;

/**
 * Registered as a listener on both preference stores only between attach() and detach().
 */
public class ProtectorView extends RelativeLayout implements SharedPreferences.OnSharedPreferenceChangeListener, RamPrefs.RamPrefsListener {

    /**
     * The only overlay. show() creates it, and it is kept across hide and show cycles until
     * reset() clears it.
     */
    private static ProtectorView instance;

    /**
     * Does nothing when no overlay exists. detach() also returns early when the view is not in a
     * window, so repeated calls only remove it once.
     */
    public static void hideImmediately() {
        if (instance != null) {
            instance.detach(true);
        }
    }

    /**
     * The safety monitor's last step: removes the window at once and drops the instance, so the
     * next show() builds a fresh overlay.
     */
    public static void reset() {
        hideImmediately();
        // Cleared only after detaching, because hideImmediately() needs the instance to remove the
        // window.
        instance = null;
    }

    /**
     * Builds the parameters fresh on each call from current preferences, so every refresh picks up
     * changed settings.
     */
    private WindowManager.LayoutParams createLayoutParams() {
        // From API 26 on, overlays must use TYPE_APPLICATION_OVERLAY. Older versions use the
        // system-error type.
        int iType = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                : WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;

        int iFlags = WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;

        if (AppPrefs.getBoolean("prevent_sleep")) {
            iFlags = iFlags | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
        }

        // In half mode the window does not take key focus, so key input goes to the window below
        // instead of to dispatchKeyEvent here.
        if (this.halfMode) {
            iFlags = iFlags | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        }


        final WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams(iType
                , iFlags
                , PixelFormat.TRANSLUCENT);


        int backlightLevel = AppPrefs.getInt("backlight");
        // While the PIN panel is visible, the level becomes -1. That value matches neither range,
        // so brightness is left to the system.
        if (unlockHandler.isVisible()) {
            backlightLevel = -1;
        }


        // levels below 30 dim the screen behind, 30..100 map onto the window brightness
        if ((backlightLevel >= 0) && (backlightLevel < 30)) {

            // Example: level 15 gives brightness 0.01 and dimAmount 1 - 15/30 = 0.5. Level 0 gives
            // a dimAmount of 1.0.
            float fValue = 0.01f;

            layoutParams.screenBrightness = fValue;

            layoutParams.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;

            fValue = 1.0f - ((float) backlightLevel / 30);
            layoutParams.dimAmount = fValue;

        } else if ((30 <= backlightLevel) && (backlightLevel <= 100)) {

            // Example: 65 maps to (65-30)/70 = 0.5. 30 maps to 0 and is raised to the 0.01 floor,
            // and 100 maps to 1.0.
            float fValue = (float) (backlightLevel - 30) / 70;
            layoutParams.screenBrightness = (fValue < 0.01f) ? 0.01f : (1.0f < fValue) ? 1.0f :fValue;

        } else {

            // A negative level or one above 100 leaves brightness to the system setting.
            layoutParams.screenBrightness  = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;

        }


        // Locks the window to the orientation the display has at this moment. ROTATION_0 and any
        // unlisted value fall to portrait.
        if (AppPrefs.getBoolean("fix_orientation")) {
            final Display dspDefault = windowManager.getDefaultDisplay();
            switch (dspDefault.getRotation()) {

                case Surface.ROTATION_90:
                    layoutParams.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                    break;

                case Surface.ROTATION_180:
                    layoutParams.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                    break;

                case Surface.ROTATION_270:
                    layoutParams.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                    break;

                default:
                    layoutParams.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                    break;

            }
        }


        return layoutParams;
    }

    /**
     * Returns false when no overlay exists. Otherwise it returns what the fingerprint panel's
     * startListening() reports.
     */
    public static boolean startFingerprintAuth() {
        return (instance != null) && instance.showFingerprintPanel();
    }

    private boolean showFingerprintPanel() {
        return lockHandler.startListening();
    }

    /**
     * Calling equals on the literal means a null front app simply gives false.
     */
    private boolean isNetflixFront() {
        final String frontName = RamPrefs.getString("TPAS.FrontApp");
        return "com.netflix.mediaclient".equals(frontName);
    }

    private boolean isAmazonFront() {
        final String frontName = RamPrefs.getString("TPAS.FrontApp");
        return "com.amazon.avod.thirdpartyclient".equals(frontName);
    }

    /**
     * A size match in either orientation counts, so a rotated display still matches. Before the
     * first layout, width and height are 0, so this returns false for any real display.
     */
    boolean isFullScreen() {
        final Point sPoint = new Point();
        Display display = windowManager.getDefaultDisplay();
        display.getRealSize(sPoint);

        final int pvWidth = ProtectorView.this.getWidth();
        final int pvHeight = ProtectorView.this.getHeight();

        if (((pvWidth == sPoint.x) && (pvHeight == sPoint.y))
        || ((pvWidth == sPoint.y) && (pvHeight == sPoint.x))) {
            return true;
        }
        return false;
    }

    /**
     * Only turns half mode off, never on (attach() sets it). Half mode stays on while either video
     * app is in front or the overlay covers the whole display. Setting the flag before refresh()
     * means any onLayout the refresh causes returns at the first check instead of repeating this
     * work.
     */
    private void updateHalfMode() {
        if (!this.halfMode) return;

        if (isNetflixFront()) return;
        if (isAmazonFront()) return;

        if (isFullScreen()) return;

        this.halfMode = false;
        refresh();
    }

    /**
     * Requests normal mode only when the front app is found in NoLockApps and enabled. A null
     * lookup does nothing.
     */
    private void unlockNoLockApp() {
        String frontName = RamPrefs.getString("TPAS.FrontApp");
        NoLockApp nlApp = NoLockApps.getInstance().find(frontName);
        if ((nlApp != null) && nlApp.enabled) {
            TPService.requestNormal("Unlock", "NoLockApps: " + frontName);
        }
    }

    /**
     * The first call creates the overlay with the app theme applied to the context. A call while
     * the overlay is already in a window is ignored by attach(), so its previewMode is not
     * applied.
     */
    public static void show(Context context, String previewMode) {
        if (instance == null) {
            context = new ContextThemeWrapper(context, R.style.AppTheme);
            instance = new ProtectorView(context);
        }
        instance.attach(previewMode);
    }

    /**
     * Refreshes the overlay while it is in a window.
     */
    public static void refreshIfShowing() {
        if (instance != null && instance.getParent() != null) instance.refresh();
    }

    /**
     * Returns false when no overlay exists. Otherwise it dismisses the fingerprint panel first and
     * reports whether PIN entry started.
     */
    public static boolean startPinAuth() {
        return (instance != null) && instance.showPinPanel();
    }

    /**
     * Removes the window with the normal removeView and keeps the instance for the next show().
     */
    public static void hide() {
        if (instance != null) {
            instance.detach(false);
        }
    }

    ///////////////////////////////////////////////////////////////////

    private ProtectorView(Context context) {
        // Private, so instances come only through show(). Modules are built here once per instance
        // and survive hide and show cycles.
        super(context);
        this.context = context;
        this.windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        this.setupModules();
    }

    /**
     * The layout is inflated into this view before the modules are built, because modules such as
     * ToastModule look up child views in their constructors. List order is the order in which
     * hooks run and touches are offered.
     */
    private void setupModules() {
        final LayoutInflater inflater = InflaterFactories.createInflater(context);
        inflater.inflate(R.layout.protector_view, this);

        final ProtectorModule mVMod;
        // API 30 and above gets a different controller. Whichever one is built is also kept as
        // activeModule, the only module that receives onPostLayout.
        if (Build.VERSION.SDK_INT < 30) {
            mVMod = new SystemUiVisibilityController(ProtectorView.this);
        } else {
            mVMod = new InsetsVisibilityController(ProtectorView.this);
        }
        this.activeModule = mVMod;
        this.modules.add(mVMod);

        this.modules.add(new NotificationDrawerCloser(this));

        // The three panels are also kept in fields so other methods here can call them directly.
        this.overlayHandler = new BackgroundPanel(this);
        this.modules.add(overlayHandler);

        this.lockHandler = new FingerprintPanel(this);
        this.modules.add(lockHandler);

        this.unlockHandler = new PinPanel(this);
        this.modules.add(unlockHandler);

        this.modules.add(new PreviewControlPanel(this));

        this.modules.add(new NoticesPanel(this));

        this.modules.add(new BacklightGestureController(this));

        this.modules.add(new FiveTouchGesture());

        this.modules.add(new ToastModule(this));

        this.modules.add(new LongPressUnlockController(this));
    }

    private Context context;
    private WindowManager windowManager;
    /**
     * "no_preview" is the value meaning no preview. hasPreview() compares against it, and attach()
     * falls back to it for null.
     */
    private String previewMode = "no_preview";

    /**
     * Overwritten on every attach() from the accessibility service state.
     */
    private boolean halfMode = true;

    private List<ProtectorModule> modules = new ArrayList<>();

    private ProtectorModule activeModule;
    private BackgroundPanel overlayHandler;
    private FingerprintPanel lockHandler;
    private PinPanel unlockHandler;

    /**
     * Ignored while already in a window, so listeners are never registered twice. Modules get
     * onAttach before refresh(), so their setup comes before the first onShow. refresh() then adds
     * the window because getParent() is still null.
     */
    private void attach(String previewMode) {
        if (getParent() != null) return;

        this.previewMode = (previewMode == null) ? "no_preview" : previewMode;

        for (ProtectorModule mod : this.modules) {
            mod.onAttach();
        }

        this.halfMode = TPAccessibilityService.isTouchProtectorActive();

        refresh();


        // Listeners are registered after the first refresh and removed in detach().
        AppPrefs.getPrefs().registerOnSharedPreferenceChangeListener(this);
        RamPrefs.addListener(this);
    }

    private boolean showPinPanel() {
        lockHandler.dismiss();
        return unlockHandler.startPinEntry();
    }

    /**
     * Ignored when the view is not in a window. Modules get onHide before the view is removed. The
     * immediate path uses removeViewImmediate, which removes the view synchronously.
     */
    private void detach(boolean immediate) {
        if (getParent() == null) return;

        for (ProtectorModule mod : this.modules) {
            mod.onHide();
        }

        // Clears the system UI flags on this view before it leaves the window.
        this.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
        if (immediate) {
            this.windowManager.removeViewImmediate(this);
        } else {
            this.windowManager.removeView(this);
        }

        AppPrefs.getPrefs().unregisterOnSharedPreferenceChangeListener(this);
        RamPrefs.removeListener(this);
    }


    /**
     * The first call adds the window. Later calls only update its parameters, which is how
     * refresh() applies new brightness or flags to a live window.
     */
    private void applyLayout(WindowManager.LayoutParams layoutParams) {
        if (this.getParent() == null) {
            this.windowManager.addView(this, layoutParams);
        } else {
            this.windowManager.updateViewLayout(this, layoutParams);
        }
    }






    ///////////////////////////////////////////////////////////////////

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // KeyInterceptor sees each key event first. When it consumes the event, the view's normal
        // dispatch is skipped.
        if (KeyInterceptor.onKeyEvent(event.getAction(), event.getKeyCode(), event.getRepeatCount(), event.isLongPress(), event.getEventTime())) {
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * Started when the window becomes visible or invisible, and stopped when it becomes GONE.
     */
    private SafetyMonitor keyTracker = new SafetyMonitor();

    @Override
    public void onWindowVisibilityChanged(int visibility) {
        switch (visibility) {
            case View.VISIBLE:
            case View.INVISIBLE:
                if (this.keyTracker != null) { this.keyTracker.onEnabled(this); }
                break;
            case View.GONE:
                // On GONE, KeyInterceptor is reset before the monitor is stopped.
                KeyInterceptor.reset();
                if (this.keyTracker != null) { this.keyTracker.onDisabled(); }
        }
    }





    ///////////////////////////////////////////////////////////////////

    public boolean hasPreview() { return (!"no_preview".equals(this.previewMode)); }

    public String getPreviewMode() { return this.previewMode; }

    /**
     * Every layout pass rechecks half mode, so reaching full screen ends it.
     */
    @Override
    public void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        updateHalfMode();
    }

    /**
     * Only a front-app change matters here. It rechecks half mode first and then may request
     * unlock for a no-lock app.
     */
    @Override
    public void onRamPrefsChanged(String prefName) {
        switch (prefName) {
            case "TPAS.FrontApp":
                updateHalfMode();
                unlockNoLockApp();
                break;
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        // Only these two preferences trigger a refresh. Other keys take effect on the next
        // refresh(). clear() reports a null key.
        if (key == null) return;
        switch (key) {
            case "lock_frame_opacity":
            case "backlight":
                refresh();
                break;
        }
    }

    /**
     * Each size change reloads the preview settings and reruns the background panel's onShow,
     * outside the normal refresh() order.
     */
    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        PreviewSettings.getInstance().refresh();
        this.overlayHandler.onShow();
    }

    /**
     * Modules are offered the event in list order. The first one that returns true consumes it,
     * and later modules never see it.
     */
    @Override
    public boolean onTouchEvent(MotionEvent e) {
        for (ProtectorModule mod : this.modules) {
            if (mod.onTouch(e)) return true;
        }
        return super.onTouchEvent(e);
    }

    /**
     * Writes "pv" to NotificationDrawerCloser.Trigger on every focus change, whether focus is
     * gained or lost.
     */
    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        RamPrefs.setString("NotificationDrawerCloser.Trigger", "pv");
    }

    /**
     * Order matters: all modules get onShow, then the window parameters are applied, then the
     * active module gets onPostLayout once the window has its new parameters. The method ends by
     * logging the mode and the front app.
     */
    public void refresh() {
        for (ProtectorModule mod : this.modules) {
            mod.onShow();
        }

        applyLayout(createLayoutParams());

        this.activeModule.onPostLayout();


        final String mode = (this.halfMode) ? "Half" : "Full";
        final String frontName = RamPrefs.getString("TPAS.FrontApp");
        AppLog.getInstance().debug("PV: " + mode + ", " + frontName);
    }

}

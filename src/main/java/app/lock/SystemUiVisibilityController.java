/*
 * Keeps the host's legacy system UI visibility flags set from the full_screen and
 * show_navigation_bar settings. onAttach installs a listener, and both visibility changes and each
 * post-layout pass post one applyFlags call to the main-thread handler. onHide removes the
 * listener.
 */
package app.lock;

import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import app.settings2.AppPrefs;

/**
 * Applies the system UI visibility flags from the full screen and navigation bar settings
 * to the host whenever its system UI visibility changes.
 */
public final class SystemUiVisibilityController
    implements ProtectorModule
{
    private final ProtectorView host;
    private final Handler handler;

    public SystemUiVisibilityController(ProtectorView host)
    {
        this.host = host;
        handler = new Handler(Looper.getMainLooper());
    }

    private final View.OnSystemUiVisibilityChangeListener listener = this::onVisibilityChanged;

    private void applyFlagsOnVisibility()
    {
        applyFlags();
    }

    private void onVisibilityChanged(int mode)
    {
        // drop pending updates and apply the flags once
        handler.removeCallbacksAndMessages(null);
        handler.post(this::applyFlagsOnVisibility);
    }

    private void applyFlags()
    {
        // Starting from 0 means any flag not chosen below is cleared on the host; below Android 8
        // with full_screen off, all flags are cleared.
        int flags = 0;
        if (AppPrefs.getBoolean("full_screen")) {
            flags |= View.SYSTEM_UI_FLAG_IMMERSIVE;
            flags |= View.SYSTEM_UI_FLAG_FULLSCREEN;
            flags |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        }

        // Android 8+ always hides the navigation bar, sticky when it may be shown
        if (Build.VERSION.SDK_INT >= 26) {
            // Example on Android 8+ with full_screen off and show_navigation_bar on:
            // HIDE_NAVIGATION | IMMERSIVE becomes HIDE_NAVIGATION | IMMERSIVE_STICKY.
            flags |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE;
            if (AppPrefs.getBoolean("show_navigation_bar")) {
                flags &= ~View.SYSTEM_UI_FLAG_IMMERSIVE;
                flags |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
            }
        }

        host.setSystemUiVisibility(flags);
    }

    private void applyFlagsOnResume()
    {
        applyFlags();
    }

    @Override
    public void onHide()
    {
        host.setOnSystemUiVisibilityChangeListener(null);
    }

    @Override
    public void onPostLayout()
    {
        // The handler belongs only to this module, so clearing it leaves at most one pending
        // apply, whichever of the two paths posted it.
        handler.removeCallbacksAndMessages(null);
        handler.post(this::applyFlagsOnResume);
    }

    @Override
    public boolean onTouch(MotionEvent event)
    {
        return ProtectorModule.ModuleDefaults.onTouch(this, event);
    }

    @Override
    public void onShow()
    {
        ProtectorModule.ModuleDefaults.onShow(this);
    }

    @Override
    public void onAttach()
    {
        host.setOnSystemUiVisibilityChangeListener(listener);
    }
}

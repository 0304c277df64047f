/*
 * Keeps the status and navigation bars hidden while attached. onAttach installs a window-insets
 * listener on the host, and each insets dispatch reapplies the hide through the host's
 * WindowInsetsController. onHide removes the listener.
 */
package app.lock;

import android.view.MotionEvent;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowInsetsController;

import app.settings2.AppPrefs;

/**
 * Hides the system bars through the WindowInsetsController according to the
 * full screen and navigation bar settings.
 */
public final class InsetsVisibilityController
    implements ProtectorModule
{
    private final ProtectorView host;

    public InsetsVisibilityController(ProtectorView host)
    {
        this.host = host;
    }

    private final View.OnApplyWindowInsetsListener listener = this::onApplyInsets;

    /**
     * Returns the insets unchanged, so the view still receives them after the bars are hidden.
     */
    private WindowInsets onApplyInsets(View view, WindowInsets insets) {
        hideSystemBars();
        return insets;
    }

    private void hideSystemBars() {
        // With full_screen off and show_navigation_bar on, types stays 0 and hide hides nothing;
        // with full_screen on and the navigation bar off, both bar types are hidden.
        int types = 0;

        if (AppPrefs.getBoolean("full_screen")) {
            types |= WindowInsets.Type.statusBars();
        }
        if (!AppPrefs.getBoolean("show_navigation_bar")) {
            types |= WindowInsets.Type.navigationBars();
        }

        WindowInsetsController controller = host.getWindowInsetsController();

        // The controller may be null, in which case this step is skipped.
        if (controller != null) {
            controller.hide(types);
        }

        controller = host.getWindowInsetsController();

        if (controller != null) {
            // Lets a swipe from the screen edge reveal the hidden bars.
            controller.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_BARS_BY_SWIPE);
        }
    }

    @Override
    public void onHide()
    {
        host.setOnApplyWindowInsetsListener(null);
    }

    @Override
    public void onPostLayout()
    {
        ProtectorModule.ModuleDefaults.onPostLayout(this);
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
        host.setOnApplyWindowInsetsListener(listener);
    }
}

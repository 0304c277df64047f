/*
 * Overlay module that shows a text banner inside the protector view whenever the RamPrefs key
 * PvToaster changes to a non-null value. The banner fades in and hides after three seconds. Other
 * code posts a message through the static companion's setMessage or setMessageResource. The module
 * listens only between onAttach and onHide, and onHide also cancels any pending hide and hides the
 * banner at once.
 */
package app.lock;

import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.TextView;

import app.bridge.AndroidUtils;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.DefaultConstructorMarker;
import app.settings2.RamPrefs;

import biz.calnenex.team.touchprotector.R;

import java.util.Map;

public final class ToastModule implements ProtectorModule, RamPrefs.RamPrefsListener {
    private final ProtectorView owner;
    
    /**
     * The owner's layout must already be inflated, because toast_view is looked up here. The
     * banner starts hidden.
     */
    public ToastModule(ProtectorView owner) {
        this.owner = owner;
        // The Handler runs on the main looper, so the delayed hide touches the view on the UI
        // thread.
        this.handler = new Handler(Looper.getMainLooper());
        this.toastView = owner.findViewById(R.id.toast_view);
        this.toastView.setVisibility(View.GONE);
    }
    
    private final Handler handler;
    private final View toastView;
    
    private final void showToast(final String message) {
        
        ((TextView) this.toastView.findViewById(R.id.toast_view_text)).setText(message);
        
        // Fades in over 250 ms, from fully transparent to opaque.
        final Animation fadeIn = new AlphaAnimation(0, 1);
        fadeIn.setDuration(250);
        this.toastView.startAnimation(fadeIn);
        this.toastView.setVisibility(View.VISIBLE);
        
        // Cancels any earlier pending hide, so each new message restarts the timer. Example:
        // messages at 0 ms and 2000 ms hide at 5000 ms, not 3000 ms.
        this.handler.removeCallbacksAndMessages(null);
        this.handler.postDelayed(()->hideToast(this), 3000);
    }
    
    /**
     * Starts a 250 ms fade-out and sets the view to GONE in the same step.
     */
    private static final void hideToast(final ToastModule self) {
        final Animation fadeOut = new AlphaAnimation(1, 0);    
        fadeOut.setDuration(250);
        self.toastView.startAnimation(fadeOut);
        self.toastView.setVisibility(View.GONE);
    }
    
    @Override
    public void onAttach() {
        RamPrefs.addListener(this);
    }
    
    @Override
    public void onHide() {
        // Stops listening and drops any pending hide so no callback runs after the overlay is
        // removed, then hides the banner at once.
        RamPrefs.removeListener(this);
        this.handler.removeCallbacksAndMessages(null);
        this.toastView.setVisibility(View.GONE);
    }
    
    @Override
    public boolean onTouch(final MotionEvent e) {
        // These three overrides delegate explicitly to the no-op defaults, so touches always pass
        // on to later modules.
        return ProtectorModule.ModuleDefaults.onTouch(this, e);
    }
    
    @Override
    public void onShow() {
        ProtectorModule.ModuleDefaults.onShow(this);
    }
    
    @Override
    public void onPostLayout() {
        ProtectorModule.ModuleDefaults.onPostLayout(this);
    }
    
    @Override
    public void onRamPrefsChanged(final String key) {
       // The event carries only the key, so the message is read back from RamPrefs. A null value
       // shows nothing.
       if (Intrinsics.areEqual("PvToaster", key)) {
            final String message = RamPrefs.getString("PvToaster");
            if (message != null) {
                showToast(message);
            }       
        }
    }
    
    /**
     * One shared companion. The marker argument to its public constructor is ignored.
     */
    public static final ToastCompanion companion = new ToastCompanion(null);
    
    public static final void putDefaults(final Map<String, String> map) { companion.putDefaults(map); }
    
    public static final class ToastCompanion {
        
        private ToastCompanion() {}
        
        public ToastCompanion(final DefaultConstructorMarker marker) {
            this();
        }
        
        public final void putDefaults(final Map<String, String> map) {
            // Registers PvToaster with an empty default in the given map.
            map.put("PvToaster", "");
        }
        
        /**
         * Resolves the string resource, then posts it the same way as setMessage.
         */
        public final void setMessageResource(final int messageResourceId) {
            this.setMessage(AndroidUtils.getString(messageResourceId));
        }
        
        public final void setMessage(final String message) {
            // String.valueOf turns a null message into the text "null", so a null is never stored
            // under this key.
            RamPrefs.setString("PvToaster", String.valueOf(message));
        }
        
    }
    
}

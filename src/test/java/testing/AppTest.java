package testing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import app.lock.ProtectorView;
import app.settings2.RamPrefs;

import biz.calnenex.team.touchprotector.tpservice.TPService;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Runs the app as Android would: the Application from the manifest, services created from the
 * intents the app starts them with, the overlay permission granted by the user.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected ServiceController<TPService> service;

    @Before
    public void grantOverlayPermission() {
        ShadowSettings.setCanDrawOverlays(true);
    }

    @After
    public void stopService() {
        if (service != null && !"Stopped".equals(RamPrefs.getString("TPService.State"))) service.destroy();
        ProtectorView.reset();
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs the main looper as the given time passes.
     */
    public static void later(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Creates the service from the intent the app started it with, if it started one.
     */
    protected TPService createStartedService() {
        Intent intent = shadowOf(app()).getNextStartedService();
        if (intent == null || !TPService.class.getName().equals(intent.getComponent().getClassName())) return null;
        service = Robolectric.buildService(TPService.class, intent).create().startCommand(0, 1);
        idle();
        return service.get();
    }

    protected TPService startService() {
        TPService.start("Test");
        return createStartedService();
    }

    /**
     * Destroys the service when the app asked to stop it, as Android would.
     */
    protected boolean destroyStoppedService() {
        Intent intent = shadowOf(app()).getNextStoppedService();
        if (intent == null) return false;
        service.destroy();
        return true;
    }

    public static List<View> overlays() {
        ShadowWindowManagerImpl windowManager = Shadow.extract(app().getSystemService(Context.WINDOW_SERVICE));
        List<View> overlays = new ArrayList<>();
        for (View view : windowManager.getViews()) if (view instanceof ProtectorView) overlays.add(view);
        return overlays;
    }

    public static String state() {
        return RamPrefs.getString("TPService.State");
    }
}

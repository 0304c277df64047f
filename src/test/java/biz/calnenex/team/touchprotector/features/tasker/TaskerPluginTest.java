/*
 * Robolectric tests for the automation plug-in. Its edit screen turns a button press into a result
 * intent holding a blurb and a bundle with the command. Its fire receiver runs the command from
 * such a bundle, starting the service if it is not running. Bundles returned by edit() are passed
 * straight back to fire(), as the host app would pass them.
 */
package biz.calnenex.team.touchprotector.features.tasker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import testing.AppTest;

import org.junit.Test;
import org.robolectric.Robolectric;

import biz.calnenex.team.touchprotector.R;

public class TaskerPluginTest extends AppTest {

    /**
     * Extra key under which the plug-in bundle travels in both the edit result and the fire
     * intent.
     */
    private static final String BUNDLE = "com.twofortyfouram.locale.intent.extra.BUNDLE";

    /**
     * What Tasker gets back from the edit screen after a button.
     */
    private static Intent edit(int button) {
        Intent open = new Intent("com.twofortyfouram.locale.intent.action.EDIT_SETTING");
        // Opens the edit screen, clicks one button, requires it to finish with RESULT_OK and
        // returns its result intent.
        TaskerEditActivity activity = Robolectric.buildActivity(TaskerEditActivity.class, open).setup().get();
        activity.findViewById(button).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        return shadowOf(activity).getResultIntent();
    }

    private static void fire(Bundle bundle) {
        // The receiver is called directly with an intent aimed at this package, so no broadcast
        // delivery is involved.
        Intent intent = new Intent("com.twofortyfouram.locale.intent.action.FIRE_SETTING")
                .setPackage(app().getPackageName())
                .putExtra(BUNDLE, bundle);
        new TaskerFireReceiver().onReceive(app(), intent);
        idle();
    }

    @Test
    public void theEditScreenReturnsTheCommandAndItsBlurb() {
        Intent result = edit(R.id.lock_toggle);
        assertEquals("Lock or unlock", result.getStringExtra("com.twofortyfouram.locale.intent.extra.BLURB"));
        assertEquals("lock.toggle", result.getBundleExtra(BUNDLE).getString("biz.calnenex.team.touchprotector.extra.COMMAND"));
    }

    @Test
    public void firingTheBundleStartsLocksUnlocksTogglesAndQuits() {
        Bundle lock = edit(R.id.lock_lock).getBundleExtra(BUNDLE);
        // The first fire, with no service yet, starts it unlocked; only the second fire locks.
        fire(lock);
        createStartedService();
        assertEquals("Unlocked", state());
        fire(lock);
        assertEquals("Locked", state());
        fire(edit(R.id.lock_unlock).getBundleExtra(BUNDLE));
        assertEquals("Unlocked", state());
        Bundle toggle = edit(R.id.lock_toggle).getBundleExtra(BUNDLE);
        // The same toggle bundle locks and then unlocks, depending on the current state.
        fire(toggle);
        assertEquals("Locked", state());
        fire(toggle);
        assertEquals("Unlocked", state());
        fire(edit(R.id.app_quit).getBundleExtra(BUNDLE));
        assertTrue(destroyStoppedService());
        assertEquals("Stopped", state());
    }

    @Test
    public void aBundleThatFailsValidationDoesNothing() {
        startService();
        Bundle bad = new Bundle();
        // An unknown command and a bundle with no command are both ignored, leaving the service as
        // it was.
        bad.putString("biz.calnenex.team.touchprotector.extra.COMMAND", "lock.explode");
        fire(bad);
        fire(new Bundle());
        assertEquals("Unlocked", state());
    }
}

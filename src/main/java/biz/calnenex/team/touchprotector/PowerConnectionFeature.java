/*
 * Reacts to the device being plugged into power: when the unlock_usb preference is on, it sends
 * TPService a normal request with UnlockForce and PowerConnected. A single shared receiver comes
 * from getInstance, start registers it on the application context for the power-connected
 * broadcast only, and stop unregisters it.
 */
package biz.calnenex.team.touchprotector;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import biz.calnenex.team.android.AppContext;
import biz.calnenex.team.touchprotector.tpservice.TPService;
import biz.calnenex.team.touchprotector.util.Prefs;

import core.Lifecycle;

public class PowerConnectionFeature extends BroadcastReceiver implements Lifecycle {

    ////////////////////////////////////////////////////////////
    private static PowerConnectionFeature sInstance = null;

    ////////////////////////////////////////////////////////////
    public static PowerConnectionFeature getInstance() {

        // Built on the first call; later calls return the same object, so start and stop act on
        // one registration.
        if (sInstance == null) {
            sInstance = new PowerConnectionFeature();
        }

        return sInstance;
    }

    ////////////////////////////////////////////////////////////
    @Override
    public void onReceive(Context context, Intent intent) {

        // The action and the preference are checked on every broadcast, so a change to unlock_usb
        // takes effect without registering again.
        if (Intent.ACTION_POWER_CONNECTED.equals(intent.getAction()) && Prefs.getBoolPref("unlock_usb")) {
            TPService.requestNormal("UnlockForce", "PowerConnected");
        }
    }

    ////////////////////////////////////////////////////////////
    public void start() {

        IntentFilter intentFilter = new IntentFilter();

        intentFilter.addAction(Intent.ACTION_POWER_CONNECTED);

        AppContext.getInstance().registerReceiver(this, intentFilter);
    }

    ////////////////////////////////////////////////////////////
    public void stop() {

        AppContext.getInstance().unregisterReceiver(this);
    }
}

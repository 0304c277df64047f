/*
 * Handles plug-in fire broadcasts by dropping intents that sanitizeIntent flags, that carry
 * another action, or that are addressed neither to this package nor to this receiver's component.
 * It then reads the settings bundle and lets the subclass validate it. Valid bundles go to onFire,
 * either directly or, when isAsync is true on API 11 and above, wrapped in a callback that is
 * passed to a together with the ordered-broadcast flag.
 */
package app.locale.receiver;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import app.bundle.IntentUtils;

import com.twofortyfouram.locale.sdk.client.internal.c;

public abstract class PluginFireReceiver extends c {
    public PluginFireReceiver() {
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        if (IntentUtils.sanitizeIntent(intent)) {
            return;
        }
        if (!"com.twofortyfouram.locale.intent.action.FIRE_SETTING".equals(intent.getAction())) {
            return;
        }
        // Accept only intents aimed at this package or explicitly at this receiver
        if (!(context.getPackageName().equals(intent.getPackage())
                || (new ComponentName(context, this.getClass().getName())).equals(intent.getComponent()))) {
            return;
        }
        Bundle bundle = intent.getBundleExtra("com.twofortyfouram.locale.intent.extra.BUNDLE");
        // The intent is checked a second time after the bundle extra has been read.
        if (IntentUtils.sanitizeIntent(intent)) {
            return;
        }
        if (bundle == null) {
            return;
        }
        if (!this.isValid(bundle)) {
            return;
        }
        if (this.isAsync() && android.os.Build.VERSION.SDK_INT >= 11) {
            this.a(new c.a() {
                @Override
                public final int a() {
                    onFire(context, bundle);
                    return -1;
                }
            }, this.isOrderedBroadcast());
            return;
        }
        this.onFire(context, bundle);
    }

    public abstract boolean isValid(Bundle bundle);

    public abstract boolean isAsync();

    public abstract void onFire(Context context, Bundle bundle);
}

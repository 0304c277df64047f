/*
 * Shows messages as a long, centred toast built from a custom layout. A single static reference
 * keeps at most one toast from this class on screen: each new message cancels the one before it.
 */
package biz.calnenex.team.touchprotector;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import app.bridge.AndroidUtils;

import biz.calnenex.team.android.AppContext;

import unlock.UnlockWays;

public class Toaster {

    public static void show(int id) {
        show(AndroidUtils.getString(id));
    }

    /**
     * Cancels any toast still showing before building the new one, so quick calls replace each
     * other instead of queuing.
     */
    public static void show(String msg) {
        if (sToast != null) {
            sToast.cancel();
            sToast = null;
        }
        LayoutInflater inflater;
        inflater = (LayoutInflater) AppContext.getInstance().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.toast_view, null);
        TextView textView = (TextView) view.findViewById(R.id.toast_view_text);
        textView.setText(msg);
        sToast = new Toast(AppContext.getInstance());
        sToast.setDuration(Toast.LENGTH_LONG);
        sToast.setGravity(Gravity.CENTER, 0, 0);
        sToast.setView(view);
        sToast.show();
    }

    /**
     * Builds a three-part message: the protecting notice, a description of the unlock methods,
     * then a hint about tapping five times, with a blank line before the hint.
     */
    public static void show5Touches() {
        StringBuilder sb = new StringBuilder();
        sb.append(AndroidUtils.getString(R.string.toast_protecting));
        sb.append("\n" + UnlockWays.describe());
        sb.append("\n\n" + AndroidUtils.getString(R.string.toast_protecting_hiding_5times));
        show(sb.toString());
    }

    /**
     * Holds the most recent toast so that show can cancel it.
     */
    private static Toast sToast;

}

/*
 * Shows a short toast with a string resource's text, using the given context.
 */
package app.settings2;

import android.content.Context;
import android.widget.Toast;

public class ToastHelper {

    public static void showToastById(int resId, Context context) {
        Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
    }
}

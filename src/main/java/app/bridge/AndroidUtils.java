/*
 * Platform helpers with no state of their own. Each method fetches the application context from
 * AppContext and uses one system service, resource, setting or looper check with it, so the
 * methods do not depend on one another or on call order.
 */
package app.bridge;

import android.app.ActivityManager;
import android.app.Application;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.os.PowerManager;
import android.os.Process;
import android.os.Vibrator;
import android.provider.Settings;
import android.util.TypedValue;

import biz.calnenex.team.android.AppContext;

/**
 * Small platform helpers, all through the application context.
 */
public class AndroidUtils {

    private static Context context() {
        return AppContext.getInstance();
    }

    public static String getString(int resId) {
        return context().getString(resId);
    }

    public static boolean isScreenOn() {
        // PowerManager.isInteractive() is true while the device is awake for user interaction.
        return ((PowerManager) context().getSystemService(Context.POWER_SERVICE)).isInteractive();
    }

    public static boolean isKeyguardLocked() {
        return ((KeyguardManager) context().getSystemService(Context.KEYGUARD_SERVICE)).isKeyguardLocked();
    }

    /**
     * Closes the notification shade. Apps targeting API 31+ may not send this broadcast; there it
     * does nothing.
     */
    public static void sendCloseSystemDialogs() {
        try {
            context().sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
        } catch (SecurityException e) {
            // refused on API 31+
        }
    }

    public static void vibrateFeedback() {
        Vibrator vibrator = (Vibrator) context().getSystemService(Context.VIBRATOR_SERVICE);
        // The null check covers devices that return no vibrator service. The pulse lasts 75 ms.
        if (vibrator != null) vibrator.vibrate(75);
    }

    public static float dpToPx(float dp) {
        // applyDimension multiplies by the display density. For example, 10 dp at density 2.0
        // gives 20 px.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context().getResources().getDisplayMetrics());
    }

    public static float pxToDp(float px) {
        // This is the inverse of dpToPx. For example, 20 px at density 2.0 gives 10 dp.
        return px / context().getResources().getDisplayMetrics().density;
    }

    /**
     * The full name of this process, never null.
     */
    public static String getProcessName() {
        // From API 28 the platform reports the name directly. Older versions scan the running
        // processes for the one whose pid is this process.
        if (Build.VERSION.SDK_INT >= 28) return Application.getProcessName();
        ActivityManager manager = (ActivityManager) context().getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningAppProcessInfo info : manager.getRunningAppProcesses()) {
            if (info.pid == Process.myPid()) return info.processName;
        }
        // Reached when no running process entry matches this pid.
        return "";
    }

    /**
     * The view id named like the SKU, with its dots as underscores ("donate.1" is R.id.donate_1).
     */
    public static int getResourceId(String sku) {
        // getIdentifier returns 0 when this package has no id of that name.
        return context().getResources().getIdentifier(sku.replace('.', '_'), "id", context().getPackageName());
    }

    /**
     * Lower-case hexadecimal.
     */
    public static String toHex(byte[] bytes) {
        StringBuilder text = new StringBuilder();
        // %02x on a byte prints its unsigned value in two digits. For example, {0x0a, -1} gives
        // "0aff", and an empty array gives "".
        for (byte b : bytes) text.append(String.format("%02x", b));
        return text.toString();
    }

    /**
     * Whether an accessibility service of the package is switched on.
     */
    public static boolean isServiceEnabled(String packageName) {
        String services = Settings.Secure.getString(context().getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
        // The setting lists enabled services as "package/class" entries and is null when unset,
        // which reads as false.
        return services != null && services.contains(packageName + "/");
    }

    public static boolean isMainThread() {
        // On a thread without a looper, myLooper() is null, so the result is false there.
        return Looper.myLooper() == Looper.getMainLooper();
    }

    public static boolean canDrawOverlays() {
        // Below API 23 the overlay permission is granted at install, so no runtime check is made.
        return Build.VERSION.SDK_INT < 23 || Settings.canDrawOverlays(context());
    }

    public static void openOverlayPermissionSettings() {
        Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + context().getPackageName()));
        // NEW_TASK is required because the activity is started from the application context, not
        // from an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context().startActivity(intent);
    }

    public static boolean isLandscape() {
        // Portrait and undefined orientations both give false.
        return context().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }
}

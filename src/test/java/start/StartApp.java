package start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.DisplayMetrics;
import android.view.View;

import biz.calnenex.team.touchprotector.ui.MainActivity;

import testing.AppTest;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;

/**
 * The app's start, run as a launcher and Android run it: the Application from the manifest,
 * MainActivity launched, the service it starts created from its intent; the user has granted the
 * overlay permission (AppTest) and taps the notification. Prints the notification and saves each screen to
 * target/screens/. Run with: mvn -B test -Dtest=StartApp
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class StartApp extends AppTest {

    private PrintStream out;

    private void save(View view, String name) throws Exception {
        DisplayMetrics display = app().getResources().getDisplayMetrics();
        if (view.getWidth() == 0) {
            view.measure(View.MeasureSpec.makeMeasureSpec(display.widthPixels, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(display.heightPixels, View.MeasureSpec.EXACTLY));
            view.layout(0, 0, display.widthPixels, display.heightPixels);
        }
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        File file = new File("target/screens/" + name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream png = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        }
        out.println("Screen saved: " + file);
    }

    private void printNotification() {
        NotificationManager manager = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification n = shadowOf(manager).getNotification(1);
        out.println("Notification: " + n.extras.getString(Notification.EXTRA_TITLE));
        for (Notification.Action action : n.actions) out.println("  [" + action.title + "]");
    }

    @Test
    public void start() throws Exception {
        out = System.out; // the app silences System.out once it starts
        MainActivity settings = Robolectric.buildActivity(MainActivity.class, new Intent(app(), MainActivity.class)).setup().get();
        createStartedService();
        out.println("Protection: " + state());
        printNotification();
        save(settings.getWindow().getDecorView(), "settings");

        NotificationManager manager = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        shadowOf(manager).getNotification(1).contentIntent.send();
        later(100);
        out.println("Notification tapped. Protection: " + state());
        printNotification();
        save(overlays().get(0), "lock");
    }
}

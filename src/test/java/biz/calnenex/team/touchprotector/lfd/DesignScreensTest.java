/*
 * Robolectric tests for the screens that choose the lock frame's design. A preset or custom image
 * ends up as a key in lock_frame_design and as a locked preview overlay through PreviewSettings.
 * Custom images also become entries in CustomDesignSource that can be renamed and deleted. Images
 * arrive as PNG bytes registered with the shadow content resolver, by a pick result or a share
 * intent, and design packages are refused.
 */
package biz.calnenex.team.touchprotector.lfd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.settings2.AppPrefs;
import app.veldavan.CustomDesignSource;

import biz.calnenex.team.touchprotector.R;

import testing.AppTest;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;

/**
 * Native graphics mode lets Robolectric decode real bitmaps, which the thumbnail and failed-decode
 * checks need.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DesignScreensTest extends AppTest {

    private static Uri image(String name) throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB), "png", png);
        Uri uri = Uri.parse("content://images/" + name);
        shadowOf(app().getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(png.toByteArray()));
        return uri;
    }

    private static void clickItem(GridView grid, int position) {
        // Clicks the child view at the position, so the grid must be laid out first for that child
        // to exist; the id passed is the position too.
        grid.performItemClick(grid.getChildAt(position), position, position);
        idle();
    }

    @Test
    public void aPresetTapMakesItTheDesignAndPreviewsIt() {
        startService();
        LfdPresetActivity activity = Robolectric.buildActivity(LfdPresetActivity.class).setup().get();
        GridView grid = activity.findViewById(R.id.gridView);
        // Laying out the grid creates its child views so clickItem can find them.
        grid.layout(0, 0, 1000, 1000);
        assertEquals(2, grid.getAdapter().getCount());
        // Tapping the first preset stores preset:0 and locks; the overlay's image is the very
        // Drawable PreviewSettings holds, the control panel is up and the grid turns invisible.
        clickItem(grid, 0);
        assertEquals("preset:0", AppPrefs.getString("lock_frame_design"));
        assertEquals("Locked", state());
        View overlay = overlays().get(0);
        Drawable shown = ((ImageView) overlay.findViewById(R.id.imageView)).getDrawable();
        assertSame(PreviewSettings.getInstance().getBackground(), shown);
        assertEquals(View.VISIBLE, overlay.findViewById(R.id.controlPanel).getVisibility());
        assertEquals(View.INVISIBLE, grid.getVisibility());
    }

    @Test
    public void aPickedImageIsListedRenamedSetAndDeleted() throws Exception {
        startService();
        ActivityController<LfdCustomActivity> controller = Robolectric.buildActivity(LfdCustomActivity.class).setup();
        LfdCustomActivity activity = controller.get();
        // The add button starts a pick for a result; answering it with an image Uri adds one
        // entry.
        activity.findViewById(R.id.add).performClick();
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(image("picked")));
        GridView grid = activity.findViewById(R.id.gridView);
        grid.layout(0, 0, 1000, 1000);
        assertEquals(1, grid.getAdapter().getCount());

        // A long press, passed no view, opens the edit dialog, and its positive button saves the
        // typed title.
        grid.getOnItemLongClickListener().onItemLongClick(grid, null, 0, 0);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.editText)).setText("Beach");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("Beach", CustomDesignSource.getInstance().getTitle(0));

        // Tapping the entry stores a key starting with custom: and previews it under its title.
        clickItem(grid, 0);
        assertTrue(AppPrefs.getString("lock_frame_design").startsWith("custom:"));
        assertEquals("Beach", PreviewSettings.getInstance().designName());
        assertEquals("Locked", state());

        // The neutral button of the same dialog deletes the entry, and the preview falls back to
        // preset:1.
        grid.getOnItemLongClickListener().onItemLongClick(grid, null, 0, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        idle();
        assertEquals(0, CustomDesignSource.getInstance().getCount());
        assertEquals("preset:1", PreviewSettings.getInstance().getDesignKey());
    }

    @Test
    public void aSharedImageIsAddedAndAFailedOneExplained() throws Exception {
        // A share intent with a PNG stream adds one entry with a thumbnail.
        Intent share = new Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM, image("shared"));
        Robolectric.buildActivity(LfdCustomActivity.class, share).setup();
        assertEquals(1, CustomDesignSource.getInstance().getCount());
        assertNotNull(CustomDesignSource.getInstance().getThumbnail(0));

        Uri text = Uri.parse("content://images/notes");
        shadowOf(app().getContentResolver()).registerInputStream(text, new ByteArrayInputStream("notes".getBytes()));
        // putExtra on the same share intent replaces the stream; bytes that are not an image add
        // nothing and bring up an error dialog.
        Robolectric.buildActivity(LfdCustomActivity.class, share.putExtra(Intent.EXTRA_STREAM, text)).setup();
        assertEquals(1, CustomDesignSource.getInstance().getCount());
        AlertDialog error = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(((TextView) error.findViewById(android.R.id.message)).getText().toString().startsWith("This kind of image is not supported"));
    }

    @Test
    public void aDesignPackageIsRefused() {
        // The package is installed through the shadow package manager so it can be found by name.
        PackageInfo info = new PackageInfo();
        info.packageName = "com.example.designs";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = info.packageName;
        shadowOf(app().getPackageManager()).installPackage(info);
        Intent open = new Intent(app(), LfdPackageActivity.class).putExtra("packageName", "com.example.designs");
        // Only create() runs, and the screen is already finishing after it.
        LfdPackageActivity activity = Robolectric.buildActivity(LfdPackageActivity.class, open).create().get();
        assertTrue(activity.isFinishing());
        // Setting a design from that package directly still leaves the preview on preset:1.
        CurrentDesign.getInstance().setDesign("com.example.designs:design_1");
        assertEquals("preset:1", PreviewSettings.getInstance().getDesignKey());
    }
}

/*
 * Keeps lock frame designs that the user imports as pairs of private app files: an image file and
 * a JSON info file that share one suffix. It serves them to the design grid by index. The frame
 * list is rebuilt from the app's file list at construction, after a save and after a delete, with
 * the newest first, and each index-based accessor resolves its file names through that list.
 * saveImage runs a fixed chain: copy the picked content into a temporary file, probe its type,
 * size and EXIF rotation, write a scaled or unchanged copy, then write the info file. The steps
 * pass their results to each other through instance fields, so they only work in that order.
 */
package app.veldavan;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.NinePatch;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.media.ExifInterface;
import android.net.Uri;

import biz.calnenex.team.android.AppContext;
import biz.calnenex.team.android.IoUtils;
import biz.calnenex.team.android.NinePatchChunk;
import biz.calnenex.team.touchprotector.R;
import biz.calnenex.team.touchprotector.lfd.PreviewSettings;

import app.settings2.PrefsException;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

import app.bridge.AndroidUtils;

public class CustomDesignSource implements DesignSource
{
    /**
     * Single shared instance, created on first use; its fields also hold the state of the save in
     * progress.
     */
    private static CustomDesignSource theInstance;

    /**
     * Frame name suffixes, meaning info file names with their prefix removed, in descending order;
     * positions in this list are the idx arguments of every accessor.
     */
    private ArrayList<String> frameNames;
    private int screenWidth;
    private int screenHeight;
    /**
     * Longest screen side in pixels, reduced to a 320 dpi equivalent; set by computeSampleSize and
     * then read by writeScaledImage as the target size for the image's shorter side.
     */
    private int maxScreenSide;
    private String infoFileName;
    private String imageFileName;
    /**
     * Shared suffix of both file names for the frame being saved; with the yyyyMMddHHmmss pattern,
     * string order equals time order.
     */
    private String timestamp;
    private String mimeType;
    /**
     * The width, height and minSize fields are first set by the bounds probe and then overwritten
     * with the decoded size in writeScaledImage.
     */
    private int imageWidth;
    private int imageHeight;
    private int minSize;
    /**
     * Clockwise degrees taken from EXIF; it stays 0 for PNG files and for JPEG files without a
     * rotation tag.
     */
    private int rotation;

    /**
     * Holds "JPEG", "PNG" or "PNG_9PATCH", chosen in readImageInfo and stored as the info file's
     * type.
     */
    @SuppressWarnings("FieldCanBeLocal")
    private String format;


    private CustomDesignSource()
    {
        loadFrameList();
    }

    public static CustomDesignSource getInstance()
    {
        if (null == theInstance)
            theInstance = new CustomDesignSource();
        return theInstance;
    }

    private void loadFrameList()
    {
        // A fresh list on each reload, so an index obtained before a save or delete may point at a
        // different frame afterwards.
        frameNames = new ArrayList<>();
        final String[] files = AppContext.getInstance().fileList();
        for (String file : files)
        {
            if (file.startsWith("lock_frame_info_"))
            {
                // 16 is the length of "lock_frame_info_", so "lock_frame_info_X" yields "X"; image
                // files and the temp file start with a different prefix and never match.
                final String filename = file.substring(16);
                frameNames.add(filename);
            }
        }
        Collections.sort(frameNames);
        // Ascending order reversed puts the latest timestamp at index 0.
        Collections.reverse(frameNames);
    }

    @Override
    public int getCount()
    {
        return frameNames.size();
    }

    @Override
    public Drawable getThumbnail(int idx)
    {
        InputStream inp = null;
        Drawable res = null;
        try
        {
            final String imageFile = "lock_frame_image_" + frameNames.get(idx);
            // getFrameType throws an unchecked PrefsException when the type can't be read; the
            // catch below turns that into a null result.
            final String frameFormat = getFrameType(idx);

            final Resources resources = AppContext.getInstance().getResources();
            inp = AppContext.getInstance().openFileInput(imageFile);
            // Any other type string leaves res null.
            switch (frameFormat)
            {
                case "PNG_9PATCH":
                {
                    final Bitmap src = BitmapFactory.decodeStream(inp);
                    // Parses the nine-patch data from the decoded bitmap at 320 dpi, the same
                    // density that computeSampleSize uses as its cap.
                    final NinePatchChunk chunk = new NinePatchChunk(src)
                            .setTargetDensity(320);
                    final NinePatch patch = new NinePatch(chunk.toBitmap(), chunk.toByteArray(), null);
                    res = new NinePatchDrawable(resources, patch);
                    break;
                }
                case "PNG":
                case "JPEG":
                {
                    final Bitmap bitmap = BitmapFactory.decodeStream(inp);
                    res = new BitmapDrawable(resources, bitmap);
                    break;
                }
            }
        }
        catch (Exception ignored)
        {
        }
        finally
        {
            IoUtils.closeQuietly(inp);
        }
        return res;
    }

    @Override
    public String getTitle(int idx)
    {
        String title = "";

        try
        {
            final String filename = "lock_frame_info_" + frameNames.get(idx);
            final String text = IoUtils.readInternalText(filename);
            final JSONObject data = new JSONObject(text);
            title = data.getString("title");
        }
        catch (Exception ignored)
        {
        }

        // writeInfo stores an empty title, so new frames, and frames whose info file can't be
        // read, show the hint text.
        if ("".equals(title))
            title = AndroidUtils.getString(R.string.lfd_custom_title_hint);

        return title;
    }

    @Override
    public String getKey(int idx)
    {
        // Key format is "custom:" plus the frame name; indexOfFrame reverses it.
        return String.format("custom:%s", frameNames.get(idx));
    }

    public int indexOfFrame(String frameKey)
    {
        // Drops the 7-character "custom:" prefix, so "custom:X" looks up "X"; returns -1 when no
        // such frame is listed, for example after a delete.
        final String frameName = frameKey.substring(7);
        return frameNames.indexOf(frameName);
    }

    public String getFrameType(int idx)
    {
        String title = "";

        try
        {
            // A missing file, bad JSON or a missing "type" key all leave the result empty.
            final String filename = "lock_frame_info_" + frameNames.get(idx);
            final String text = IoUtils.readInternalText(filename);
            final JSONObject data = new JSONObject(text);
            title = data.getString("type");
        }
        catch (IOException | JSONException ignored)
        {
        }

        // An empty type ends in an unchecked PrefsException carrying the frame index, not in a
        // return value.
        if ("".equals(title))
            throw new PrefsException("{0C738814-C8F3-44DD-B573-683C54CCC6EE}",
                    "id:%d", idx);

        return title;
    }

    public void deleteFrame(int idx)
    {
        // Both names are built before the reload, because the reload shifts later indices down by
        // one.
        final String imageFileName = "lock_frame_image_" + frameNames.get(idx);
        final String infoFileName = "lock_frame_info_" + frameNames.get(idx);

        AppContext.getInstance().deleteFile(imageFileName);
        AppContext.getInstance().deleteFile(infoFileName);

        // The list must be rebuilt here, or the index would still point at the deleted files.
        loadFrameList();

        PreviewSettings.getInstance().refresh();
    }

    public void setTitle(int frameIdx, String title)
    {
        try
        {
            final String infoFileName = "lock_frame_info_" + frameNames.get(frameIdx);
            final String text = IoUtils.readInternalText(infoFileName);
            final JSONObject data = new JSONObject(text);
            // Only the title is replaced; the stored type is kept.
            data.put("title", title);
            IoUtils.writeInternalText(data.toString(), infoFileName);

            // Read or write failures are swallowed and skip this refresh.
            PreviewSettings.getInstance().refresh();
        }
        catch (IOException | JSONException ignored)
        {
        }
    }

    public void saveImage(Uri selectedImageUri) throws Exception
    {
        // The suffix has one-second resolution.
        timestamp = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
        infoFileName = "lock_frame_info_" + timestamp;
        imageFileName = "lock_frame_image_" + timestamp;
        try
        {
            // Order matters: each step reads the fields and files the previous step produced.
            copyFromUri(selectedImageUri);
            readImageInfo();
            convertImage();
            writeInfo();
            loadFrameList();
        }
        catch (Throwable e)
        {
            // Removes whatever part of the new frame was written; the list is not reloaded, so it
            // keeps its earlier contents.
            AppContext.getInstance().deleteFile(infoFileName);
            AppContext.getInstance().deleteFile(imageFileName);
            // The original error reaches the caller unchanged.
            throw e;
        }
    }


    private void copyFromUri(Uri uri) throws IOException
    {
        InputStream inp = null;
        try
        {
            inp = AppContext.getInstance().getContentResolver().openInputStream(uri);
            // The whole picked stream goes into one fixed temp file, which each save overwrites.
            IoUtils.writeInternalStream(inp, "lock_frame_image_tmp");
        }
        finally
        {
            IoUtils.closeQuietly(inp);
        }
    }

    private void readImageInfo() throws Exception
    {
        // decodeFile and ExifInterface need a filesystem path, not a stream.
        final String src = AppContext.getInstance().getFileStreamPath("lock_frame_image_tmp")
                .getAbsolutePath();
        final BitmapFactory.Options opts = new BitmapFactory.Options();
        // Only the header is read: size and MIME type, with no pixel memory allocated.
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(src, opts);

        imageWidth = opts.outWidth;
        imageHeight = opts.outHeight;
        minSize = Math.min(imageWidth, imageHeight);

        // Stays null when the file can't be decoded, which leads to the wrong-type exception
        // below.
        mimeType = opts.outMimeType;

        if ("image/jpeg".equals(mimeType))
        {
            format = "JPEG";
        }
        else if ("image/png".equals(mimeType))
        {
            // A PNG counts as nine-patch only if NinePatchChunk accepts the decoded bitmap.
            format = isDecodablePng()
                    ? "PNG_9PATCH"
                    : "PNG";
        }
        else
        {
            // The exception carries a localized message; saveImage deletes the partial files and
            // rethrows it.
            throw new Exception(AndroidUtils.getString(R.string.lfd_custom_err_wrong_type));
        }

        // Reset on each save because the singleton keeps the previous save's value.
        rotation = 0;

        if ("image/jpeg".equals(mimeType))
        {
            ExifInterface exif = new ExifInterface(src);
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);

            // Normal, flipped and transposed orientations keep rotation at 0.
            switch (orientation)
            {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    rotation = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    rotation = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    rotation = 270;
                    break;
            }
        }
    }

    // True if the temporary image can be parsed as a nine-patch
    private boolean isDecodablePng()
    {
        InputStream inp = null;
        try
        {
            inp = AppContext.getInstance().openFileInput("lock_frame_image_tmp");
            final Bitmap src = BitmapFactory.decodeStream(inp);
            // Used only for its exception: construction fails when the bitmap isn't a valid
            // nine-patch.
            new NinePatchChunk(src);
            return true;
        }
        catch (Exception ignored)
        {
        }
        finally
        {
            IoUtils.closeQuietly(inp);
        }
        // Any failure means the image is treated as a plain PNG.
        return false;
    }

    // Target size is the screen's longest side, scaled down to 320 dpi on denser screens
    private int computeSampleSize()
    {
        final int SCREEN_DENSITY = 320;

        final Resources res = AppContext.getInstance().getResources();
        screenWidth = res.getDisplayMetrics().widthPixels;
        screenHeight = res.getDisplayMetrics().heightPixels;
        maxScreenSide = Math.max(screenWidth, screenHeight);
        final int dpi = res.getDisplayMetrics().densityDpi;
        if (dpi > SCREEN_DENSITY)
        {
            // Example: a 1080x1920 screen at 480 dpi gives 1920 * 320 / 480 = 1280.
            maxScreenSide = maxScreenSide * SCREEN_DENSITY / dpi;
        }
        // Example: a 4000x3000 image with maxScreenSide 1280 gives 3000 / 1280 = 2, so
        // highestOneBit gives 2; a shorter side of 5000 gives 3, which rounds down to 2.
        int sampleSize = Integer.highestOneBit(minSize / maxScreenSide);
        // Images whose shorter side is smaller than maxScreenSide give a quotient of 0, which
        // would be an invalid sample size.
        if (sampleSize == 0)
            sampleSize = 1;
        return sampleSize;
    }

    private void convertImage() throws Exception
    {
        switch (format)
        {
            case "PNG_9PATCH":
            {
                InputStream inp = null;
                try
                {
                    inp = AppContext.getInstance().openFileInput("lock_frame_image_tmp");
                    // Nine-patch files are copied byte for byte without scaling or re-encoding, so
                    // getThumbnail later parses the same pixels that isDecodablePng accepted.
                    IoUtils.writeInternalStream(inp, imageFileName);
                }
                finally
                {
                    IoUtils.closeQuietly(inp);
                }
                break;
            }
            case "PNG":
            case "JPEG":
            {
                // This call also sets maxScreenSide, which writeScaledImage reads.
                int sampleSize = computeSampleSize();
                while (true)
                {
                    InputStream inp = null;
                    try
                    {
                        inp = AppContext.getInstance().openFileInput("lock_frame_image_tmp");
                        // A fresh stream is opened on each attempt, because a failed decode has
                        // consumed the previous one.
                        writeScaledImage(inp, sampleSize);
                        return;
                    }
                    catch (OutOfMemoryError e)
                    {
                        // Retry with a coarser sample size until the limit is reached
                        sampleSize <<= 1;
                        // The sample size doubles after each out-of-memory error, for example 1,
                        // 2, 4, 8, 16; the next value, 32, aborts with a too-large message.
                        if (sampleSize > 16)
                            throw new Exception(AndroidUtils.getString(R.string.lfd_custom_err_too_large_image));
                    }
                    finally
                    {
                        IoUtils.closeQuietly(inp);
                    }
                }
            }
        }
    }

    private void writeScaledImage(InputStream inp, int sampleSize) throws IOException
    {
        FileOutputStream out = null;
        try
        {
            BitmapFactory.Options opts = new BitmapFactory.Options();
            // The decoder subsamples by this power of two, so 2 halves each side.
            opts.inSampleSize = sampleSize;
            Bitmap src = BitmapFactory.decodeStream(inp, null, opts);
            if (src == null)
                throw new IOException("Can't decode bitmap.");
            // The decoded size replaces the probed size; with a sample of 2, a 4000x3000 image
            // becomes 2000x1500.
            imageWidth = src.getWidth();
            imageHeight = src.getHeight();
            minSize = Math.min(imageWidth, imageHeight);

            Matrix m = new Matrix();
            boolean needConvert = false;
            // Only downscales: the shorter side is brought to maxScreenSide, so 1500 versus 1280
            // gives a factor of about 0.853 and a result of about 1707x1280.
            if (minSize > maxScreenSide)
            {
                float factor = (float) maxScreenSide / (float) minSize;
                m.postScale(factor, factor);
                needConvert = true;
            }
            if (rotation > 0)
            {
                // Rotation is added after the scale, so the size check above uses the unrotated
                // shorter side.
                m.postRotate(rotation);
                needConvert = true;
            }
            if (needConvert)
            {
                // Builds the transformed bitmap with filtering, then frees the source.
                Bitmap dst = Bitmap.createBitmap(src, 0, 0, imageWidth, imageHeight, m, true);
                if (dst == null)
                    throw new IOException("Can't rotate bitmap.");
                src.recycle();
                src = dst;
            }

            // JPEG input is saved as JPEG and PNG input as PNG, at quality 100, which PNG ignores.
            Bitmap.CompressFormat cf = "image/jpeg".equals(mimeType)
                    ? Bitmap.CompressFormat.JPEG
                    : Bitmap.CompressFormat.PNG;
            out = AppContext.getInstance().openFileOutput(imageFileName, Context.MODE_PRIVATE);
            src.compress(cf, 100, out);
        }
        finally
        {
            IoUtils.closeQuietly(out);
        }
    }

    private void writeInfo() throws JSONException
    {
        final JSONObject data = new JSONObject();
        // New frames start with an empty title, and getTitle shows a hint text in its place.
        data.put("title", "");
        data.put("type", format);
        IoUtils.writeInternalText(data.toString(), infoFileName);
    }
}

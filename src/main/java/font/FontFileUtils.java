/*
 * Stages font data from raw resources or content URIs and maps it read-only into a ByteBuffer. A
 * resource is first copied into a uniquely named temp file in the cache directory, which is
 * deleted once mapped. A URI is mapped straight from the descriptor the ContentResolver opens.
 * TypefaceCache reuses the temp file, copy and close helpers, and failures come back as null or
 * false rather than as IOException.
 */
package font;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Resources;
import android.net.Uri;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.os.Process;
import android.os.StrictMode;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import androidx.core.provider.FontsContractCompat;

public class FontFileUtils {
    /**
     * Names are ".font<pid>-<tid>-<n>" with n from 0 to 99, so ".font1234-1240-0" is tried first.
     * createNewFile returns false for a taken name, and an IOException just moves on to the next
     * n. Returns null when there is no cache dir or after 100 misses.
     */
    public static File createCacheFile(Context context) {
        File cacheDir = context.getCacheDir();
        if (cacheDir == null) {
            return null;
        }
        String prefix = ".font" + Process.myPid() + "-" + Process.myTid() + "-";
        for (int i = 0; i < 100; i++) {
            File file = new File(cacheDir, prefix + i);
            try {
                if (file.createNewFile()) {
                    return file;
                }
            } catch (IOException e) {
            }
        }
        return null;
    }

    public static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
            }
        }
    }

    /**
     * The finally deletes the temp file on every path; a mapping, once made, stays valid after its
     * channel is closed.
     */
    public static ByteBuffer loadResourceBuffer(Context context, Resources resources, int resId) {
        File createCacheFile = createCacheFile(context);
        if (createCacheFile == null) {
            return null;
        }
        try {
            if (copyResource(createCacheFile, resources, resId)) {
                return mapFile(createCacheFile);
            }
            return null;
        } finally {
            createCacheFile.delete();
        }
    }

    /**
     * A missing resId throws from openRawResource and passes through to the caller; the stream is
     * closed either way.
     */
    public static boolean copyResource(File file, Resources resources, int resId) {
        InputStream inputStream = null;
        try {
            inputStream = resources.openRawResource(resId);
            return copyStream(file, inputStream);
        } finally {
            closeQuietly(inputStream);
        }
    }

    /**
     * Truncates the file and copies in 1 KB chunks until read returns -1. Disk writes are allowed
     * under StrictMode for the copy, and every exit closes the output and restores the earlier
     * thread policy. An IOException yields false; any other Throwable is rethrown after the same
     * cleanup.
     */
    public static boolean copyStream(File file, InputStream inputStream) {
        StrictMode.ThreadPolicy oldPolicy = StrictMode.allowThreadDiskWrites();
        FileOutputStream outputStream = null;
        try {
            outputStream = new FileOutputStream(file, false);
            byte[] buffer = new byte[1024];
            while (true) {
                int read = inputStream.read(buffer);
                if (read == -1) {
                    break;
                }
                outputStream.write(buffer, 0, read);
            }
            closeQuietly(outputStream);
            StrictMode.setThreadPolicy(oldPolicy);
            return true;
        } catch (IOException e) {
            e.getMessage();
            closeQuietly(outputStream);
            StrictMode.setThreadPolicy(oldPolicy);
            return false;
        } catch (Throwable th) {
            closeQuietly(outputStream);
            StrictMode.setThreadPolicy(oldPolicy);
            throw th;
        }
    }

    private static ByteBuffer mapFile(File file) {
        try (FileInputStream fileInputStream = new FileInputStream(file)) {
            FileChannel channel = fileInputStream.getChannel();
            return channel.map(FileChannel.MapMode.READ_ONLY, 0, channel.size());
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * A null descriptor or an IOException gives null; the whole content is mapped, and both
     * descriptor and stream are closed on return.
     */
    public static ByteBuffer mapUri(Context context, CancellationSignal cancellationSignal, Uri uri) {
        ContentResolver contentResolver = context.getContentResolver();
        try (ParcelFileDescriptor parcelFileDescriptor = contentResolver.openFileDescriptor(uri, "r", cancellationSignal)) {
            if (parcelFileDescriptor == null) {
                return null;
            }
            try (FileInputStream fileInputStream = new FileInputStream(parcelFileDescriptor.getFileDescriptor())) {
                FileChannel channel = fileInputStream.getChannel();
                long size = channel.size();
                return channel.map(FileChannel.MapMode.READ_ONLY, 0, size);
            }
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Maps each distinct URI whose result code is 0 only once. A mapping that failed is kept as a
     * null value, and the returned map is read-only.
     */
    public static Map loadFontsByUri(Context context, FontsContractCompat.FontInfo[] results, CancellationSignal cancellationSignal) {
        HashMap hashMap = new HashMap();
        for (FontsContractCompat.FontInfo result : results) {
            if (result.getResultCode() == 0) {
                Uri uri = result.getUri();
                if (!hashMap.containsKey(uri)) {
                    hashMap.put(uri, mapUri(context, cancellationSignal, uri));
                }
            }
        }
        return Collections.unmodifiableMap(hashMap);
    }
}

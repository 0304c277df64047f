/*
 * Loads ColorStateLists on Android versions below API 23 and caches them. From API 23 it uses the
 * platform call. Below that it checks a cache per Context keyed by resource id, then inflates the
 * XML and caches the result with the current Configuration, and otherwise falls back to
 * ContextCompat. The cache is a WeakHashMap guarded by cacheLock, and a lookup drops any entry
 * whose Configuration no longer matches.
 */
package app.resources;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.SparseArray;
import android.util.TypedValue;

import androidx.appcompat.widget.ResourceManagerInternal;
import androidx.core.content.ContextCompat;

import java.util.WeakHashMap;

import androidx.core.content.res.ColorStateListInflaterCompat;

public final class ColorResources {

    /**
     * Stores the Configuration that was current when the list was inflated, so a later lookup can
     * tell whether it is stale.
     */
    public static class CacheEntry {

        public final ColorStateList colors;

        public final Configuration config;

        public CacheEntry(ColorStateList colors, Configuration config) {
            this.colors = colors;
            this.config = config;
        }
    }

    /**
     * Gives each thread its own reusable TypedValue, so isColorResource needs no locking.
     */
    private static final ThreadLocal<TypedValue> typedValueHolder = new ThreadLocal<TypedValue>();

    /**
     * Returns null when the id resolves to a plain color value, which has no XML, or when
     * inflation throws; the parser is closed in both cases.
     */
    private static ColorStateList loadColorStateListFromXml(Context context, int colorId) {
        if (ColorResources.isColorResource(context, colorId)) {
            return null;
        }

        final Resources resources = context.getResources();

        final XmlResourceParser parser = resources.getXml(colorId);
        try {
            return ColorStateListInflaterCompat.createFromXml(resources, parser, context.getTheme());
        } catch (Exception e) {
            // do nothing
        } finally {
            parser.close();
        }

        return null;
    }

    private static boolean isColorResource(Context context, int colorId) {
        final Resources resources = context.getResources();

        TypedValue value = ColorResources.getTypedValue();
        // Resolving references means an id that points to another color is judged by its final
        // value.
        resources.getValue(colorId, value, true);

        return value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT;
    }

    private static TypedValue getTypedValue() {
        TypedValue tv = ColorResources.typedValueHolder.get();
        if (tv == null) {
            tv = new TypedValue();
            ColorResources.typedValueHolder.set(tv);
        }

        return tv;
    }

    private static final WeakHashMap<Context, SparseArray<CacheEntry>> colorCache =
            new WeakHashMap<Context, SparseArray<CacheEntry>>(0);

    private static final Object cacheLock = new Object();

    private static void addToCache(Context context, int colorId, ColorStateList colors) {
        synchronized (ColorResources.cacheLock) {
            final WeakHashMap<Context, SparseArray<CacheEntry>> colorCache = ColorResources.colorCache;

            SparseArray<CacheEntry> entries = colorCache.get(context);
            if (entries == null) {
                entries = new SparseArray<CacheEntry>();
                colorCache.put(context, entries);
            }

            // Cached lists are keyed by the Context they were loaded for; each keeps the
            // Configuration at the time of inflation.
            entries.append(colorId, new CacheEntry(colors, context.getResources().getConfiguration()));
        }
    }

    private static ColorStateList getCachedColorStateList(Context context, int colorId) {
        synchronized (ColorResources.cacheLock) {
            final SparseArray<CacheEntry> entries = ColorResources.colorCache.get(context);
            if (entries != null && entries.size() > 0) {
                final CacheEntry entry = entries.get(colorId);
                if (entry != null) {
                    // Example: a list cached in portrait and looked up after rotating to landscape
                    // fails this check, is removed, and null is returned, so the caller inflates
                    // and caches it again.
                    if (entry.config.equals(context.getResources().getConfiguration())) {
                        return entry.colors;
                    }

                    entries.remove(colorId);
                }
            }

            return null;
        }
    }

    public static ColorStateList loadColorStateList(Context context, int colorId) {
        if (Build.VERSION.SDK_INT >= 23) {
            return context.getColorStateList(colorId);
        }

        final ColorStateList cachedStateList = ColorResources.getCachedColorStateList(context, colorId);
        if (cachedStateList != null) {
            return cachedStateList;
        }

        final ColorStateList stateList = ColorResources.loadColorStateListFromXml(context, colorId);
        if (stateList != null) {
            ColorResources.addToCache(context, colorId, stateList);
            return stateList;
        }

        // Reached for plain color values and failed XML parses, which are never cached here.
        return ContextCompat.getColorStateList(context, colorId);
    }

    public static Drawable getDrawable(Context context, int resourceId) {
        return ResourceManagerInternal.get().getDrawable(context, resourceId);
    }
}

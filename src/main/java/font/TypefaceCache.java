/*
 * Builds Typefaces for a requested style and remembers which font family each one came from.
 * Family file entries and provider results are both ranked by pickBest, which scores distance from
 * weight 400 or 700 plus italic match. Stream and resource fonts are copied to a temp cache file
 * through FontFileUtils, loaded with Typeface.createFromFile, then the file is deleted. Typefaces
 * built from a family are keyed by the native handle read by reflection, so getCachedFont can map
 * a Typeface back to its family.
 */
package font;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.CancellationSignal;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.concurrent.ConcurrentHashMap;

import provider.FontLookup;
import res.FontEntries;

class TypefaceCache {
    /**
     * Keyed by the Typeface's native handle; 0 marks a handle that could not be read and is never
     * stored.
     */
    private ConcurrentHashMap<Long, FontEntries.FamilyEntry> cache = new ConcurrentHashMap<>();

    public TypefaceCache() {
    }

    private void cacheTypeface(Typeface typeface, FontEntries.FamilyEntry cacheable) {
        long number = getNativeInstance(typeface);
        if (number != 0) {
            cache.put(number, cacheable);
        }
    }

    private FontEntries.FileEntry chooseFont(FontEntries.FamilyEntry cacheable, final int style) {
        return pickBest(cacheable.getEntries(), style, new FontScorer<FontEntries.FileEntry>() {
            @Override
            public int getWeight(FontEntries.FileEntry entry) {
                return entry.getWeight();
            }

            @Override
            public boolean isItalic(FontEntries.FileEntry entry) {
                return entry.isItalic();
            }
        });
    }

    // Picks the item closest in weight to the requested style; an italic mismatch only breaks ties.
    private static <T> T pickBest(T[] items, int style, FontScorer<T> fontScorer) {
        // Bit 1 of style (Typeface.BOLD) selects weight 700, else 400; bit 2 (Typeface.ITALIC)
        // asks for italic.
        int targetWeight = (style & 1) == 0 ? 400 : 700;
        boolean italic = (style & 2) != 0;
        int bestScore = Integer.MAX_VALUE;
        T best = null;
        for (T candidate : items) {
            // Example for style 3 (target 700, italic): weight 700 upright scores 1, weight 600
            // italic scores 200, and weight 400 upright scores 601.
            int score = (Math.abs(fontScorer.getWeight(candidate) - targetWeight) * 2) + (fontScorer.isItalic(candidate) == italic ? 0 : 1);
            // The strict comparison keeps the earliest of equal scores; an empty array returns
            // null.
            if (best == null || bestScore > score) {
                best = candidate;
                bestScore = score;
            }
        }
        return best;
    }

    /**
     * Reads the private field native_instance; a null typeface or a missing or inaccessible field
     * gives 0, which callers treat as no key.
     */
    private static long getNativeInstance(Typeface typeface) {
        if (typeface == null) {
            return 0;
        }
        try {
            Field declaredField = Typeface.class.getDeclaredField("native_instance");
            declaredField.setAccessible(true);
            return ((Number) declaredField.get(typeface)).longValue();
        } catch (NoSuchFieldException | IllegalAccessException e) {
            return 0;
        }
    }

    /**
     * Returns null when the family has no entries. If loading yields null, the key is 0 and
     * nothing is cached.
     */
    public Typeface createTypeface(Context context, FontEntries.FamilyEntry family, Resources resources, int style) {
        FontEntries.FileEntry chooseFont = chooseFont(family, style);
        if (chooseFont == null) {
            return null;
        }
        Typeface typeface = TypefaceLoader.loadFontFile(context, resources, chooseFont.getResourceId(), chooseFont.getFileName(), style);
        cacheTypeface(typeface, family);
        return typeface;
    }

    public FontLookup.FontResult chooseBestUri(FontLookup.FontResult[] results, int style) {
        return pickBest(results, style, new FontScorer<FontLookup.FontResult>() {
            @Override
            public int getWeight(FontLookup.FontResult result) {
                return result.getWeight();
            }

            @Override
            public boolean isItalic(FontLookup.FontResult result) {
                return result.isItalic();
            }
        });
    }

    /**
     * Only the best-scoring result is opened; if that throws IOException the method returns null
     * without trying the others.
     */
    public Typeface createFromUris(Context context, CancellationSignal cancellationSignal, FontLookup.FontResult[] results, int style) {
        if (results.length < 1) {
            return null;
        }
        InputStream inputStream = null;
        try {
            inputStream = context.getContentResolver().openInputStream(chooseBestUri(results, style).getUri());
            return createFromStream(context, inputStream);
        } catch (IOException e) {
            return null;
        } finally {
            FontFileUtils.closeQuietly(inputStream);
        }
    }

    public FontEntries.FamilyEntry getCachedFont(Typeface typeface) {
        long nativeInstance = getNativeInstance(typeface);
        if (nativeInstance == 0) {
            return null;
        }
        return cache.get(Long.valueOf(nativeInstance));
    }

    /**
     * Returns null when no temp file can be made, the copy fails or createFromFile throws a
     * RuntimeException; the temp file is deleted in every case.
     */
    public Typeface createFromStream(Context context, InputStream inputStream) {
        File createCacheFile = FontFileUtils.createCacheFile(context);
        if (createCacheFile == null) {
            return null;
        }
        try {
            if (!FontFileUtils.copyStream(createCacheFile, inputStream)) {
                return null;
            }
            Typeface createFromFile = Typeface.createFromFile(createCacheFile.getPath());
            return createFromFile;
        } catch (RuntimeException e) {
            return null;
        } finally {
            createCacheFile.delete();
        }
    }

    /**
     * Same staging as createFromStream, with bytes from the raw resource resId; a missing resource
     * surfaces as a RuntimeException and also yields null.
     */
    public Typeface createFromResource(Context context, Resources resources, int resId, String fileName, int style) {
        File createCacheFile = FontFileUtils.createCacheFile(context);
        if (createCacheFile == null) {
            return null;
        }
        try {
            if (!FontFileUtils.copyResource(createCacheFile, resources, resId)) {
                return null;
            }
            Typeface createFromFile = Typeface.createFromFile(createCacheFile.getPath());
            return createFromFile;
        } catch (RuntimeException e) {
            return null;
        } finally {
            createCacheFile.delete();
        }
    }

    public interface FontScorer<T> {
        int getWeight(T item);

        boolean isItalic(T item);
    }
}

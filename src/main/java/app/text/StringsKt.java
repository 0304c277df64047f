/*
 * Public entry points that forward to the package-private StringReplace.replaceAllDefault and
 * StringSearch.substringAfterDefault, passing the mask through unchanged, so callers outside
 * app.text can reach them.
 */
package app.text;

public final class StringsKt extends StringFunctions {
    public static String replaceDefault(String text, String oldValue, String newValue, boolean ignoreCase, int mask, Object marker) {
        return StringReplace.replaceAllDefault(text, oldValue, newValue, ignoreCase, mask, marker);
    }

    public static String substringAfterDefault(String text, char delimiter, String missingDelimiterValue, int mask, Object marker) {
        return StringSearch.substringAfterDefault(text, delimiter, missingDelimiterValue, mask, marker);
    }
}

/*
 * Static helpers that resolve theme colors from attributes or strings through AttrResolver and
 * combine two colors through ColorMath, optionally scaling the second color's alpha first.
 */
package app.theme;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;

import attrs.AttrResolver;

import colors.ColorMath;

public class ThemeColors {

    public static int withAlpha(int color, int alphaColor) {
        return ColorMath.composite(alphaColor, color);
    }

    /**
     * Only the alpha of alphaColor is scaled, rounded to the nearest integer: alpha 200 with
     * factor 0.5 becomes 100, and the result is passed to withAlpha.
     */
    public static int withAlphaScaled(int color, int alphaColor, float factor) {
        return withAlpha(color, ColorMath.setAlpha(alphaColor, Math.round(Color.alpha(alphaColor) * factor)));
    }

    public static int resolveViewColor(View view, int attr) {
        return AttrResolver.resolveForView(view, attr);
    }


    public static int resolveStringColor(Context context, int defaultColor, String colorRef) {
        return AttrResolver.resolveRequired(context, defaultColor, colorRef);
    }

    public static int resolveViewColorOr(View view, int attr, int defaultColor) {
        return resolveAttrColor(view.getContext(), attr, defaultColor);
    }

    /**
     * The TypedValue's raw data is used as the color; a null resolution yields defaultColor.
     */
    public static int resolveAttrColor(Context context, int attr, int defaultColor) {
        TypedValue value = AttrResolver.resolve(context, attr);
        return value != null ? value.data : defaultColor;
    }

    /**
     * Resolves both attributes on the view, then combines them as in withAlphaScaled.
     */
    public static int blendViewColors(
            View view,
            int colorAttr,
            int alphaColorAttr,
            float factor) {
        return withAlphaScaled(
                resolveViewColor(view, colorAttr),
                resolveViewColor(view, alphaColorAttr),
                factor);
    }
}

/*
 * The three methods chain: the attribute resolves to a style id, and that style's textColorPrimary
 * is read into a TypedArray. The colour is then taken out while the array is recycled, so
 * getTextColor must be the last use of the array it gets.
 */
package com.mivorio.dev22397.app273762;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;

/**
 * Reads the text colour of a theme that the screen's theme names in an attribute, such as
 * R.attr.toolbar_theme: getTextColor(obtainAttributes(context, getAttributeResourceId(context, attr))).
 */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    /** The style the attribute names in the context's theme, or 0 when it names none. */
    public static int getAttributeResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // Following references makes resourceId the style itself rather than an attribute that
        // points to it.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /** The style's text colour attribute, for getTextColor. */
    public static TypedArray obtainAttributes(Context context, int styleResId) {
        return context.obtainStyledAttributes(styleResId, new int[] {android.R.attr.textColorPrimary});
    }

    /** The text colour, -1 when the style has none; the attributes are recycled. */
    public static int getTextColor(TypedArray attributes) {
        int color = attributes.getColor(0, -1);
        attributes.recycle();
        return color;
    }
}

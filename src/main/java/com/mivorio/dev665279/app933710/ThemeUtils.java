/*
 * Resolves theme attributes into resource ids and colours, and wraps a context in a given theme.
 * Each colour lookup reads one attribute through a TypedArray and falls back to a caller's default
 * when the theme lacks it.
 */
package com.mivorio.dev665279.app933710;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

/** Looks up values of the current theme, e.g. the toolbar theme and its icon colours. */
final class ThemeUtils {
    private ThemeUtils() {
    }

    /** The resource id an attribute of the context's theme points at, or 0 if it has none. */
    static int resolveThemeAttribute(Context context, int attr) {
        TypedValue value = new TypedValue();
        // With resolveRefs true, the reference is followed to its final value. A literal value has
        // no resource id, so the answer is also 0 then.
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    static Context createThemedContext(Context context, int theme) {
        // The wrapper uses the support library class, so AppCompat attributes resolve against the
        // given theme.
        return new ContextThemeWrapper(context, theme);
    }

    /** The theme's colour for normal controls (colorControlNormal), white if it has none. */
    static int getIconColor(Context context) {
        return getColor(context, android.support.v7.appcompat.R.attr.colorControlNormal, Color.WHITE);
    }

    /** The theme's secondary text colour, or the given colour if it has none. */
    static int getSecondaryIconColor(Context context, int color) {
        return getColor(context, android.R.attr.textColorSecondary, color);
    }

    private static int getColor(Context context, int attr, int defaultColor) {
        // One attribute is requested, so its value sits at index 0.
        TypedArray array = context.obtainStyledAttributes(new int[]{attr});
        try {
            return array.getColor(0, defaultColor);
        } finally {
            // The TypedArray is recycled even if getColor throws, returning it to the system's
            // pool.
            array.recycle();
        }
    }
}

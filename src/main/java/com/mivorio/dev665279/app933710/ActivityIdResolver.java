/*
 * Finds a running activity's index in Dashboard_000.SCREENS and turns an index into the string
 * resource at the same index of Dashboard_000.TITLES, so the two arrays must stay in the same
 * order and have the same length.
 */
package com.mivorio.dev665279.app933710;

import android.app.Activity;
import android.content.Context;

/** Identifies a screen by its position among the dashboard's entries. */
public class ActivityIdResolver {
    /** Returns the dashboard position of the activity's screen, or -1 when it has none. */
    public static int resolve(Activity activity) {
        for (int i = 0; i < Dashboard_000.SCREENS.length; i++) {
            // Only the exact class matches; a subclass of a listed screen gets -1.
            if (Dashboard_000.SCREENS[i] == activity.getClass()) return i;
        }
        return -1;
    }

    /** Returns the dashboard title of the screen at index, or the app name for -1. */
    public static String getTitle(Context context, int index) {
        // Any out-of-range index falls back to the app name, not just -1.
        if (index < 0 || index >= Dashboard_000.TITLES.length) return context.getString(R.string.app_name);
        return context.getString(Dashboard_000.TITLES[index]);
    }
}

package com.mivorio.dev22397.app273762;

import android.app.Activity;
import android.content.Context;

import java.util.Arrays;

/**
 * The sections' registry: a section's id is its place in R.array.activity_000_classes, and its
 * name is the title at the same place in R.array.activity_000_titles.
 */
public final class ActivityHelper {

    private ActivityHelper() {
    }

    /** The id of the section with this class name, or -1 when the launcher doesn't list it. */
    public static int getActivityId(Context context, String className) {
        return Arrays.asList(context.getResources().getStringArray(R.array.activity_000_classes)).indexOf(className);
    }

    public static int getActivityId(Activity activity) {
        return getActivityId(activity, activity.getClass().getName());
    }

    /** The section's title, or the app's name for an id that names no section. */
    public static String getActivityName(Context context, int id) {
        String[] titles = context.getResources().getStringArray(R.array.activity_000_titles);
        return id >= 0 && id < titles.length ? titles[id] : context.getString(R.string.app_name);
    }
}

package com.zalnoren.chleh2018;

import android.content.Context;

public final class ActivityNames {
    /**
     * The string "<entry>_activity_title" for the entry at index of activity_000_classes, or ""
     * for an index out of range or an entry without one.
     */
    public static String getTitle(Context context, int index) {
        String[] classNames = context.getResources().getStringArray(R.array.activity_000_classes);
        if (index < 0 || index >= classNames.length)
            return "";
        int id = context.getResources().getIdentifier(classNames[index] + "_activity_title", "string", context.getPackageName());
        return id != 0 ? context.getString(id) : "";
    }
}

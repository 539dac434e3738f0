package com.mivorio.dev245803.app671607;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * The app's screens as R.array.activity_000_classes lists them: a screen's index there, and its
 * title from the manifest.
 */
public class ActivityIdLookup {

    public static int getActivityIndex(Context context) {
        return getActivityIndex(context, context.getClass().getName());
    }

    /** -1 for a class that is not listed. */
    public static int getActivityIndex(Context context, String className) {
        String[] classes = context.getResources().getStringArray(R.array.activity_000_classes);
        for (int i = 0; i < classes.length; i++) {
            if (classes[i].equals(className)) {
                return i;
            }
        }
        return -1;
    }

    /** The screen's label, or "" for an index that lists no screen. */
    public static String getActivityTitle(Context context, int index) {
        String[] classes = context.getResources().getStringArray(R.array.activity_000_classes);
        if (index < 0 || index >= classes.length) {
            return "";
        }
        try {
            PackageManager pm = context.getPackageManager();
            return pm.getActivityInfo(new ComponentName(context, classes[index]), 0).loadLabel(pm).toString();
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}

/*
 * Turns an index into the activity_000_classes array into a display title. The index picks a class
 * name, which is joined to the app's package to name an activity, and that activity's manifest
 * label is loaded. If the name cannot be resolved, the application label is used instead.
 */
package com.Belvera.Sounds.Notification.Effects.Music.Ringtones;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

final class ActivityTitles {

    private ActivityTitles() {
    }

    /**
     * The manifest label of the activity at that index of activity_000_classes, or the app's label
     * for an index outside the array, such as -1.
     */
    static String getTitle(Context context, int index) {
        PackageManager packageManager = context.getPackageManager();
        String[] classes = context.getResources().getStringArray(R.array.activity_000_classes);
        // The bounds check lets callers pass -1 to get the app's own title without reading the
        // array.
        if (index >= 0 && index < classes.length) {
            try {
                return packageManager.getActivityInfo(new ComponentName(context.getPackageName(),
                        context.getPackageName() + "." + classes[index]), 0)
                        .loadLabel(packageManager).toString();
            } catch (PackageManager.NameNotFoundException e) {
                // Falls back to the app's label.
            }
        }
        return context.getApplicationInfo().loadLabel(packageManager).toString();
    }
}

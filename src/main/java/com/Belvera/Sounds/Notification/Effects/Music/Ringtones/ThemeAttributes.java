/*
 * Reads colours and resource ids from the theme of a given context, and derives contrast and
 * secondary colours from colours it is given. The attribute lookups resolve references through the
 * theme and return 0 when the attribute is absent. The colour helpers work on plain ARGB ints.
 */
package com.Belvera.Sounds.Notification.Effects.Music.Ringtones;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.ColorUtils;
import android.util.TypedValue;

final class ThemeAttributes {

    private ThemeAttributes() {
    }

    /**
     * The colour the context's theme gives the attribute, or 0 when the theme has none.
     */
    static int getColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        // resolveRefs set to true follows attribute references to their final value.
        if (!context.getTheme().resolveAttribute(attr, value, true)) {
            return 0;
        }
        // An attribute that points to a colour resource carries its id; an inline colour literal
        // has resourceId 0 and keeps its ARGB value in data.
        if (value.resourceId != 0) {
            return ContextCompat.getColor(context, value.resourceId);
        }
        return value.data;
    }

    /**
     * The resource the theme attribute refers to, such as a style, or 0 when the theme has none.
     */
    static int getThemeResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, value, true)) {
            return 0;
        }
        return value.resourceId;
    }

    /**
     * The window background colour (android:colorBackground) of a theme or theme overlay.
     */
    static int getBackgroundColor(Context context, int themeResId) {
        TypedArray array = context.obtainStyledAttributes(themeResId,
                new int[]{android.R.attr.colorBackground});
        try {
            // White is used when the theme does not set colorBackground.
            return array.getColor(0, Color.WHITE);
        } finally {
            // Recycling in finally returns the array to the pool even if reading fails.
            array.recycle();
        }
    }

    /**
     * Near-black on a light colour, white on a dark one.
     */
    static int getContrastColor(int color) {
        // Luminance runs from 0 to 1: white (1.0) gets 0xDE000000, which is black at alpha 0xDE,
        // while mid grey 0xFF808080 (about 0.22) gets white.
        return ColorUtils.calculateLuminance(color) > 0.5 ? 0xDE000000 : Color.WHITE;
    }

    /**
     * The accent faded towards the background, for controls that are less prominent.
     */
    static int getSecondaryColor(int background, int accent) {
        // Each channel becomes 40% background plus 60% accent: a channel of 255 in the background
        // and 0 in the accent gives 102.
        return ColorUtils.blendARGB(background, accent, 0.6f);
    }
}

/*
 * Reads the chosen player type from the app's default shared preferences; the private constructor
 * keeps the class to static use.
 */
package com.Belvera.Sounds.Notification.Effects.Music.Ringtones;

import android.content.Context;
import android.preference.PreferenceManager;

final class PodcastPreferences {

    private PodcastPreferences() {
    }

    /**
     * The player type stored in the default preferences under "player_type", STREAM when none is.
     */
    static PlayerType getPlayerType(Context context) {
        // valueOf throws IllegalArgumentException when the stored string names no PlayerType
        // constant.
        return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString("player_type", PlayerType.STREAM.name()));
    }
}

package com.dralerio.dangdutpanturaoffline;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Reads the app's playback settings from its default shared preferences.
 */
final class PodcastPreferences {

    /** Key of the player type, stored as a PlayerType name. */
    static final String KEY_PLAYER_TYPE = "player_type";

    private PodcastPreferences() {
    }

    static PlayerType getPlayerType(Context context) {
        String name = PreferenceManager.getDefaultSharedPreferences(context)
                .getString(KEY_PLAYER_TYPE, PlayerType.STREAM.name());
        return PlayerType.valueOf(name);
    }
}

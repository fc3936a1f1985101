/*
 * Reads which player to use from the default shared preferences, where it is stored as a
 * PlayerType name, and falls back to STREAM when nothing is saved.
 */
package com.mivorio.dev676590.app682354;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The player settings, read from the default shared preferences.
 */
public final class PodcastPreferences {
    static final String PLAYER_TYPE = "player_type";

    private PodcastPreferences() {
    }

    public static PlayerType getPlayerType(Context context) {
        // valueOf throws IllegalArgumentException if the stored string matches no PlayerType
        // constant.
        return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString(PLAYER_TYPE, PlayerType.STREAM.name()));
    }
}

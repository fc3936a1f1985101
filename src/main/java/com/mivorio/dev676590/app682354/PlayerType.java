package com.mivorio.dev676590.app682354;

/**
 * How the player screens play their tracks; PodcastPreferences holds the user's choice.
 */
public enum PlayerType {
    STREAM
}

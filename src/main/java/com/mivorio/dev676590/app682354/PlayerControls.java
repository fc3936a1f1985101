package com.mivorio.dev676590.app682354;

/**
 * The controls of AudioService's player that depend on what it plays: a live stream cannot seek.
 */
public interface PlayerControls {
    enum Action {
        SEEK_TO
    }

    boolean isActionSupported(Action action);

    void seekTo(int positionMs);
}

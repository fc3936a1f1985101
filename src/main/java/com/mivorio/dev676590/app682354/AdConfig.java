package com.mivorio.dev676590.app682354;

/**
 * Where an ad is shown.
 */
public final class AdConfig {
    public enum Placement {
        CONTENT
    }
}

package com.mivorio.dev676590.app682354;

/**
 * When an interstitial runs the action it was shown for (InterstitialHelperBase.getState()). If
 * no ad is shown, the action runs at once whatever the timing.
 */
final class ActionTiming {
    /** Before the ad is shown. */
    static final int BEFORE_SHOW = 0;
    /** Right after the ad is shown. */
    static final int AFTER_SHOW = 1;
    /** When the ad closes. */
    static final int ON_CLOSE = 2;
    /** When the ad closes or fails. */
    static final int ON_CLOSE_OR_FAILURE = 3;

    private ActionTiming() {
    }
}

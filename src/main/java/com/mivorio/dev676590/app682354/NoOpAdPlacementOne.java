/*
 * Fills every AdPlacement hook shown here with a constant: isEnabled, shouldShow and showAd return
 * false and getPriority returns 0, so none of the arguments passed in are ever read.
 */
package com.mivorio.dev676590.app682354;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

// Ad placement that is never enabled and never shows anything.
public final class NoOpAdPlacementOne extends AdPlacement {

    @Override
    protected final boolean isEnabled() {
        return false;
    }

    @Override
    protected final boolean shouldShow(final Activity context,
                                       final View contentView) {
        return false;
    }

    /**
     * Reports false without touching adViewContainer, whatever maxHeight is.
     */
    @Override
    public final boolean showAd(final Activity context,
                                final ViewGroup adViewContainer,
                                int maxHeight) {
        return false;
    }

    @Override
    protected final int getPriority() {
        return 0;
    }
}

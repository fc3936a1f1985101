package com.mivorio.dev676590.app682354;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

/**
 * One way of showing a content ad; AdManager tries the enabled placements by priority.
 */
public abstract class AdPlacement {
    protected abstract boolean isEnabled();

    protected abstract boolean shouldShow(Activity context, View contentView);

    public abstract boolean showAd(Activity context, ViewGroup adViewContainer, int maxHeight);

    protected abstract int getPriority();
}

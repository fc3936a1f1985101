package com.mivorio.dev676590.app682354;

import android.app.Activity;
import android.content.Context;
import android.view.ViewGroup;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Shows content ads through the registered placements, highest priority first.
 */
public final class AdManager {
    // Height of a banner, in dp.
    private static final int BANNER_HEIGHT_DP = 50;
    private static final List<AdPlacement> placements = new ArrayList<>();
    private static WeakReference<Activity> lastActivity = new WeakReference<>(null);
    private static WeakReference<ViewGroup> lastContainer = new WeakReference<>(null);

    private AdManager() {
    }

    public static synchronized void init(Context app) {
        placements.clear();
        placements.add(new NoOpAdPlacementOne());
        placements.add(new NoOpAdPlacementTwo());
        placements.add(new NoOpAdPlacementThree());
        placements.add(new NoOpAdPlacementFour());
        placements.sort(Comparator.comparingInt(AdPlacement::getPriority).reversed());
    }

    public static boolean showAd(Activity activity, ViewGroup container, AdConfig.Placement placement) {
        return showAd(activity, container);
    }

    /** Shows an ad in the container through the first placement that shows one. */
    public static synchronized boolean showAd(Activity activity, ViewGroup container) {
        if (activity == null || container == null) {
            return false;
        }
        lastActivity = new WeakReference<>(activity);
        lastContainer = new WeakReference<>(container);
        int maxHeight = (int) (BANNER_HEIGHT_DP * activity.getResources().getDisplayMetrics().density);
        for (AdPlacement placement : placements) {
            if (placement.isEnabled() && placement.shouldShow(activity, container)
                    && placement.showAd(activity, container, maxHeight)) {
                FlurryEvents.logBannerAd();
                return true;
            }
        }
        return false;
    }

    /** Shows the ad again where it was last shown, as a screen comes back or after an interstitial. */
    public static void refresh() {
        showAd(lastActivity.get(), lastContainer.get());
    }
}

/*
 * Static helpers that build string maps tagged with the package name and pass them, with an event
 * label, to a.a; each method first checks isAnalyticsEnabled and does nothing when it is false.
 */
package com.mivorio.dev676590.app682354;

import com.flurry.android.a;

import java.util.HashMap;
import java.util.Map;

public final class FlurryEvents {

    public static void trackPageView(final String activityType) {
        if (!isAnalyticsEnabled()) {
            return;
        }
        final Map<String, String> params = new HashMap<>();
        params.put("package_name", "com.mivorio.dev676590.app682354");
        // A null or empty activityType leaves out the activity_type key, so the map then holds
        // only package_name.
        if (activityType != null && !activityType.equals("")) {
            params.put("activity_type", activityType);
        }
        a.a("page_view", params);
    }

    /**
     * Returns a.a() unchanged; the other three methods all rely on this check.
     */
    public static boolean isAnalyticsEnabled() {
        return a.a();
    }

    public static void endSession() {
        if (isAnalyticsEnabled()) {
            a.b();
        }
    }

    public static void logBannerAd() {
        if (!isAnalyticsEnabled()) {
            return;
        }
        final Map<String, String> params = new HashMap<>();
        params.put("package_name", "com.mivorio.dev676590.app682354");
        a.a("banner_ad", params);
    }

}

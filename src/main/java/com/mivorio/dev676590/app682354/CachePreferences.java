package com.mivorio.dev676590.app682354;

import android.preference.PreferenceManager;

/**
 * The user's cache settings, from the app's default preferences.
 */
final class CachePreferences {
    private CachePreferences() {
    }

    /** Downloaded copies are kept; when off, the screens mark every copy unavailable. */
    static boolean isCachingEnabled() {
        return PreferenceManager.getDefaultSharedPreferences(MivorioApplication.getAppContext())
                .getBoolean("caching_enabled", true);
    }

    /** Queued downloads are started by the screens, while a network is there to fetch them. */
    static boolean isAutoDownloadEnabled() {
        return PreferenceManager.getDefaultSharedPreferences(MivorioApplication.getAppContext())
                .getBoolean("auto_download", true) && NetworkUtils.isNetworkAvailable();
    }
}

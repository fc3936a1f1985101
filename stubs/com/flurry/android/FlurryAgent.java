package com.flurry.android;

import android.content.Context;

/**
 * Stand-in for Flurry's agent: analytics are not rebuilt. init starts the local session that
 * {@link a} records events into and tells the listener; nothing is sent anywhere.
 */
public final class FlurryAgent {
    /** The version name reported with the session: nothing is reported here. */
    public static void a(String version) {
    }

    /** Starts the session with the builder's settings and tells the listener. */
    public static void a(b listener, boolean logEnabled, int logLevel, long continueSessionMillis,
                         boolean captureUncaughtExceptions, boolean pulseEnabled, boolean g, int h,
                         Context context, String apiKey) {
        a.startSession(apiKey);
        if (listener != null) {
            listener.a();
        }
    }

    /** The settings init takes, as the app sets them. */
    public static class Builder {
        public static b a;
        public boolean b = true;
        public int c = 5;
        public long d = 10000L;
        public boolean e = true;
        public boolean f;
        public boolean g = true;
        public int h;
    }
}

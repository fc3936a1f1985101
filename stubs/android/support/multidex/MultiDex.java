package android.support.multidex;

import android.content.Context;

/** Stand-in for the support MultiDex: on the JVM every class is on one class path already. */
public final class MultiDex {
    public static void install(Context context) {
    }
}

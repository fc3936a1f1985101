package android.support.v7.c.a;

import android.content.Context;
import android.content.res.ColorStateList;

/** Stand-in for the support AppCompatResources, called by its obfuscated name: hands on to the platform. */
public final class b {
    public static ColorStateList a(Context context, int resId) {
        return context.getColorStateList(resId);
    }
}

package com.mivorio.dev676590.app682354;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads colours from the current theme and from theme overlays such as R.attr.toolbar_theme.
 */
public final class ThemeUtils {
    private ThemeUtils() {
    }

    /** The resource id a theme attribute points to, or 0 when it is not set. */
    public static int getAttrResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, false) && value.type == TypedValue.TYPE_REFERENCE
                ? value.data : 0;
    }

    /** The context with a theme laid over its own. */
    public static Context getThemedContext(Context context, int themeRes) {
        return new ContextThemeWrapper(context, themeRes);
    }

    /** The theme's primary text colour. */
    public static int getPrimaryTextColor(Context themed) {
        return resolveColor(themed, android.R.attr.textColorPrimary, 0);
    }

    /** The theme's secondary text colour, or the fallback when it has none. */
    public static int getSecondaryTextColor(Context themed, int fallback) {
        return resolveColor(themed, android.R.attr.textColorSecondary, fallback);
    }

    /** The colour value of a theme attribute, or 0 when it is not set. */
    public static int getAttrColor(Context context, int attr) {
        return resolveColor(context, attr, 0);
    }

    private static int resolveColor(Context context, int attr, int fallback) {
        TypedArray array = context.obtainStyledAttributes(new int[]{attr});
        try {
            return array.getColor(0, fallback);
        } finally {
            array.recycle();
        }
    }
}

package com.mivorio.dev676590.app682354;

import android.content.Context;

/**
 * The application's label: its resource id, resolved once by each screen, and its text.
 */
final class AppLabels {
    private AppLabels() {
    }

    /** The string resource of the application's label, 0 when the label is not a resource. */
    static int getLabelId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    /** The label text for an id from getLabelId. */
    static String getLabel(Context context, int id) {
        if (id > 0) {
            return context.getString(id);
        }
        return context.getPackageManager().getApplicationLabel(context.getApplicationInfo()).toString();
    }
}

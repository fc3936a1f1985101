package com.mivorio.dev676590.app682354;

import android.net.Uri;

/**
 * The form in which the web screen hands a link to another app.
 */
final class UriIntents {
    private UriIntents() {
    }

    /**
     * The link for the app of the kind the mode numbers (5432 dialer, messages and store, 5418 mail
     * and maps, 5383 video): each takes the link as the page gives it.
     */
    static Uri rewrite(Uri uri, int mode) {
        return uri;
    }

    /** The link with its scheme in lower case, as other apps' intent filters match it. */
    static Uri toExternalUri(Uri uri) {
        return uri.normalizeScheme();
    }
}

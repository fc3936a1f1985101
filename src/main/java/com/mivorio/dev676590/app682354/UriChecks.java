package com.mivorio.dev676590.app682354;

import android.net.Uri;

/**
 * Tells the kinds of link the web screen meets apart, and names them in its messages.
 */
final class UriChecks {
    // The longest link a message shows in full.
    private static final int SHORT_LENGTH = 40;

    private UriChecks() {
    }

    /** An in-app link (mivorio:), opened by LinkUtils.openUri. */
    static boolean isAppLink(Uri uri) {
        return "mivorio".equals(uri.getScheme());
    }

    /** A page bundled with the app (file:///android_asset/...), which the WebView shows itself. */
    static boolean isLocalContent(Uri uri) {
        return "file".equals(uri.getScheme()) && uri.getPath() != null && uri.getPath().startsWith("/android_asset/");
    }

    /** The link as a message names it. */
    static String describe(Uri uri) {
        return Uri.decode(uri.toString());
    }

    /** The text cut to SHORT_LENGTH characters, an ellipsis marking the cut. */
    static String shorten(String text) {
        return text.length() <= SHORT_LENGTH ? text : text.substring(0, SHORT_LENGTH - 1) + "\u2026";
    }

    /** The tel: link as the dialer takes it: tel:NUMBER, also for a link written tel://NUMBER. */
    static Uri toDialUri(Uri uri) {
        String number = uri.getEncodedSchemeSpecificPart();
        return Uri.parse("tel:" + (number.startsWith("//") ? number.substring(2) : number));
    }
}

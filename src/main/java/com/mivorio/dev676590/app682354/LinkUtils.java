package com.mivorio.dev676590.app682354;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Opens the links of the web screen: in-app links on the app's own screens, the rest in other apps.
 */
final class LinkUtils {
    private LinkUtils() {
    }

    /** Opens the URL in the app that views it; throws ActivityNotFoundException when there is none. */
    static void openUrl(Context context, String url) {
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    /** The intent that writes a message to an sms: or smsto: link. */
    static Intent buildIntent(Uri uri, String scheme) {
        return new Intent(Intent.ACTION_SENDTO, uri);
    }

    /**
     * Opens an in-app link, mivorio://SCREEN or mivorio://SCREEN/PAGE: SCREEN is the simple name of
     * one of the app's activities, and a PAGE path is handed to it as the bundled web page to show.
     * Returns false when the link names no screen of the app.
     */
    static boolean openUri(Context context, Uri uri) {
        Class<? extends Activity> screen = MivorioActivity.findParentClass(
                new String[] {LinkUtils.class.getPackage().getName() + "." + uri.getHost()});
        if (screen == null) {
            return false;
        }
        Intent intent = new Intent(context, screen);
        String page = uri.getPath();
        if (page != null && !page.isEmpty()) {
            intent.putExtra("com.mivorio.dev676590.app682354.NAVIGATION_PAGE", page);
        }
        try {
            context.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }
}

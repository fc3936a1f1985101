package com.mivorio.dev676590.app682354;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

/**
 * Opens store pages. This build is for Google Play, not the Amazon or another store.
 */
final class MarketUtils {
    private MarketUtils() {
    }

    static boolean isAmazonBuild() {
        return false;
    }

    static boolean isOtherStoreBuild() {
        return false;
    }

    /** The id= value of a store link, or "" when it has none. */
    static String getAmazonProductId(String link) {
        String id = Uri.parse("market://" + link).getQueryParameter("id");
        return id == null ? "" : id;
    }

    /** The store page of the link on the other store. */
    static String getStoreLink(Context context, String link) {
        return link;
    }

    /** Opens the store app at appUri, else the browser at browserUrl, else says neither opened. */
    static void openMarketLink(Context context, String appUri, String browserUrl) {
        if (!open(context, appUri) && !open(context, browserUrl)) {
            Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
        }
    }

    private static boolean open(Context context, String uri) {
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }
}

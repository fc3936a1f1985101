/*
 * Same store-opening logic, driven by the Market151040_sublink resource. The build type chooses
 * Amazon, another store through MarketUtils.getStoreLink, or Google Play, and each branch passes
 * MarketUtils.openMarketLink an app-scheme link and a browser fallback.
 */
package com.mivorio.dev676590.app682354;

import android.content.Context;
import android.widget.Toast;

public class Market151040 {
    public void runIntent(Context context) {
        String link = context.getApplicationContext().getResources().getString(R.string.Market151040_sublink);
        if (MarketUtils.isAmazonBuild())
        {
            String productId = MarketUtils.getAmazonProductId(link);
            // If no Amazon product id can be extracted, a toast reports that the link cannot be
            // opened.
            if (productId.length() > 0) {
                String amazonIntent = "amzn://apps/" + productId;
                String amazonBrowser = "http://www.amazon.com/gp/mas/dl/" + productId;
                MarketUtils.openMarketLink(context, amazonIntent, amazonBrowser);
            }
            else
            {
                Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
            }
        }
        else if (MarketUtils.isOtherStoreBuild()) {
            String brightPearlLink = MarketUtils.getStoreLink(context, link);
            // Nothing is opened and no message appears when getStoreLink yields null or an empty
            // string.
            if (brightPearlLink != null && !brightPearlLink.equals(""))
                MarketUtils.openMarketLink(context, brightPearlLink, brightPearlLink);
        } else {
            String googlePlayIntent = "market://" + link;

            String googlePlayBrowser;
            if (link.startsWith("details?") || link.startsWith("developer?"))
                googlePlayBrowser = "http://play.google.com/store/apps/" + link;
            else if (link.startsWith("dev?"))
                googlePlayBrowser = "https://play.google.com/store/apps/" + link;
            else
                googlePlayBrowser = "http://play.google.com/store/" + link;

            MarketUtils.openMarketLink(context, googlePlayIntent, googlePlayBrowser);
        }
    }
}

/*
 * Robolectric tests of the Website422026 screen: opening it from the dashboard, routing links by
 * scheme, downloads, geolocation prompts, the refresh item, Back and Up. The shadow WebView runs
 * no pages, so helpers do its part. link reads an address out of a bundled asset, follow asks the
 * screen's client whether it takes a URL and otherwise loads it, and loaded records the URL in
 * history and reports the page's start and finish. Activities the screen starts are not launched;
 * they are read back from the shadow one by one, oldest first.
 */
package com.mivorio.dev676590.app682354;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The web screen, opened from the dashboard. Robolectric's WebView runs no pages, so the tests do
 * what the WebView would: ask the screen's WebViewClient about each link and report the page loads.
 */
@RunWith(RobolectricTestRunner.class)
public class WebsiteTest {
    /**
     * Base address of the bundled pages. link reads the same pages through the asset manager,
     * using only the folder name.
     */
    private static final String ASSETS = "file:///android_asset/Website422026/";

    static Website422026 openWebsite() {
        // Tapping the dashboard entry only records the started intent, so the web screen is then
        // built from that intent.
        Activity000 dashboard = DashboardTest.startDashboard();
        DashboardTest.openEntry(dashboard, dashboard.getString(R.string.Website422026_activity_title));
        return start(shadowOf(dashboard).getNextStartedActivity());
    }

    static Website422026 start(Intent intent) {
        // setup runs create, start and resume and makes the activity visible, so its WebView and
        // options menu exist before a test uses them.
        return Robolectric.buildActivity(Website422026.class, intent).setup().get();
    }

    /** The first link of the bundled page whose address starts with the prefix. */
    static String link(Website422026 web, String page, String prefix) throws IOException {
        try (InputStream in = web.getAssets().open("Website422026/" + page)) {
            // The prefix is quoted so that a dot, as in "vnd.youtube:" or the asset address,
            // matches literally. The group ends at the closing quote, so the prefix "tel:" returns
            // the whole address of the first href="tel:...".
            Matcher href = Pattern.compile("href=\"(" + Pattern.quote(prefix) + "[^\"]*)\"")
                    .matcher(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            // A missing link fails here, naming the prefix and the page, instead of failing later
            // on a null.
            assertTrue("no link " + prefix + " in " + page, href.find());
            return href.group(1);
        }
    }

    /** The page the screen asked for has loaded. */
    static void loaded(WebView view) {
        String url = shadowOf(view).getLastLoadedUrl();
        // The URL is added to the shadow's history as a real WebView would add it, so a later Back
        // has a page to step back to.
        shadowOf(view).pushEntryToHistory(url);
        // Start and then finish, in the order a real load reports them. The screen's refresh
        // spinner follows these two calls.
        shadowOf(view).getWebViewClient().onPageStarted(view, url, null);
        shadowOf(view).getWebViewClient().onPageFinished(view, url);
    }

    /** A tap on a link: the client may take it, else the WebView loads it. */
    static void follow(WebView view, String url) {
        // true means the client dealt with the link itself, by an intent or a toast; only false
        // lets the WebView load it.
        if (!shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, request(url))) {
            view.loadUrl(url);
            loaded(view);
        }
    }

    private static WebResourceRequest request(String url) {
        // A main-frame GET with a user gesture, as a tapped link would be; only getUrl carries the
        // test's input.
        return new WebResourceRequest() {
            public Uri getUrl() {
                return Uri.parse(url);
            }

            public boolean isForMainFrame() {
                return true;
            }

            public boolean isRedirect() {
                return false;
            }

            public boolean hasGesture() {
                return true;
            }

            public String getMethod() {
                return "GET";
            }

            public Map<String, String> getRequestHeaders() {
                return Collections.emptyMap();
            }
        };
    }

    private static void pressBack(Website422026 web) {
        // Down and up are both sent, as a real key press would send them.
        web.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        web.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void dashboardOpensStartPageAndAppLinkOpensAnotherBundledPage() throws IOException {
        Website422026 web = openWebsite();
        // The screen starts on index.html of the bundled pages.
        assertEquals(ASSETS + "index.html", shadowOf(web.webView).getLastLoadedUrl());
        assertEquals(web.getString(R.string.Website422026_activity_title), web.getTitle().toString());

        // The start page's in-app link opens a new web screen on another bundled page.
        follow(web.webView, link(web, "index.html", "mivorio://Website422026/"));
        // The in-app link starts a second screen instead of loading in the first. That screen is
        // built from the intent to check which page it loads.
        Website422026 about = start(shadowOf(web).getNextStartedActivity());
        assertEquals(ASSETS + "about.html", shadowOf(about.webView).getLastLoadedUrl());
        assertTrue(link(about, "about.html", ASSETS).endsWith("index.html"));
    }

    @Test
    public void refreshSpinsWhileReloadingAndBackStepsThroughHistory() throws IOException {
        Website422026 web = openWebsite();
        WebView view = web.webView;
        // The start page is reported loaded first, so the history holds index.html before
        // about.html is followed.
        loaded(view);
        MenuItem refresh = shadowOf(web).getOptionsMenu().findItem(R.id.refresh);
        // The refresh item shows its spinner by expanding its action view. It stays collapsed
        // until a page load starts.
        assertFalse(refresh.isActionViewExpanded());
        assertTrue(shadowOf(web).clickMenuItem(R.id.refresh));
        // The click only calls reload; the shadow loads nothing, so the test reports the page's
        // start and finish itself.
        assertEquals(1, shadowOf(view).getReloadInvocations());
        WebViewClient client = shadowOf(view).getWebViewClient();
        client.onPageStarted(view, ASSETS + "index.html", null);
        assertTrue(refresh.isActionViewExpanded());
        client.onPageFinished(view, ASSETS + "index.html");
        assertFalse(refresh.isActionViewExpanded());

        // The first asset link of index.html is about.html, which loads in this WebView, so the
        // history becomes index, then about.
        follow(view, link(web, "index.html", ASSETS));
        assertEquals(ASSETS + "about.html", view.getUrl());
        // The first Back steps back in the WebView and keeps the screen open; the second has no
        // history left and finishes the screen.
        pressBack(web);
        assertEquals(ASSETS + "index.html", view.getUrl());
        assertFalse(web.isFinishing());
        pressBack(web);
        assertTrue(web.isFinishing());
    }

    @Test
    public void linksGoToDialerOtherAppsAppScreensOrStayInTheWebView() throws IOException {
        Website422026 web = openWebsite();
        WebView view = web.webView;
        // A tel link becomes ACTION_DIAL with the same URI.
        String tel = link(web, "index.html", "tel:");
        follow(view, tel);
        Intent dial = shadowOf(web).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals(tel, dial.getDataString());
        // Each of these schemes goes out as ACTION_VIEW carrying the link unchanged.
        for (String scheme : new String[] {"mailto:", "geo:", "market:", "vnd.youtube:"}) {
            String url = link(web, "index.html", scheme);
            follow(view, url);
            Intent outside = shadowOf(web).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, outside.getAction());
            assertEquals(url, outside.getDataString());
        }
        // A mivorio link that names the dashboard starts that activity, not a new web screen.
        follow(view, link(web, "index.html", "mivorio://Activity000"));
        assertEquals(Activity000.class.getName(), shadowOf(web).getNextStartedActivity().getComponent().getClassName());
        // A link under the bundled folder stays in the WebView, and no activity is started.
        follow(view, link(web, "index.html", ASSETS));
        assertNull(shadowOf(web).getNextStartedActivity());
        assertEquals(ASSETS + "about.html", view.getUrl());

        // No app takes the link: a toast says which kind found none.
        shadowOf(web.getApplication()).checkActivities(true);
        // Each pair holds a scheme and the toast text the screen shows when no app takes that
        // scheme.
        String[][] toasts = {
            {"tel:", web.getString(R.string.dialer_not_available)},
            {"mailto:", web.getString(R.string.no_email_clients_configured)},
            {"geo:", web.getString(R.string.no_app_found_to_open_map_location)},
            {"market:", web.getString(R.string.no_app_found_to_open_market_link)},
            {"vnd.youtube:", web.getString(R.string.no_app_found_to_open_url)},
        };
        for (String[] toast : toasts) {
            follow(view, link(web, "index.html", toast[0]));
            assertEquals(toast[1], ShadowToast.getTextOfLatestToast());
        }
        // An unknown in-app target gives the generic toast, with the URL filled into its format,
        // and starts nothing.
        follow(view, "mivorio://Nowhere");
        assertEquals(web.getString(R.string.failed_to_open_url, "mivorio://Nowhere"), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(web).getNextStartedActivity());
    }

    @Test
    public void downloadGoesToViewerOfItsTypeElseToBrowser() throws IOException {
        Website422026 web = openWebsite();
        // onDownloadStart is called directly, because the shadow WebView downloads nothing itself.
        String url = link(web, "index.html", "http://");
        DownloadListener downloads = shadowOf(web.webView).getDownloadListener();
        downloads.onDownloadStart(url, "WebView", "attachment", "audio/wav", 8044);
        // With checking off, the first intent is started as is: a viewer intent carrying the link
        // and its MIME type.
        Intent viewer = shadowOf(web).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        assertEquals(url, viewer.getDataString());
        assertEquals("audio/wav", viewer.getType());

        // No viewer for the type: the browser gets the link.
        shadowOf(web.getApplication()).checkActivities(true);
        // Only a browser for http is registered. The typed audio/wav intent finds no viewer, so
        // the screen falls back to the browser intent checked below.
        ComponentName browser = new ComponentName("browser", "browser.Browser");
        IntentFilter http = new IntentFilter(Intent.ACTION_VIEW);
        http.addCategory(Intent.CATEGORY_DEFAULT);
        http.addDataScheme("http");
        shadowOf(web.getPackageManager()).addActivityIfNotPresent(browser);
        shadowOf(web.getPackageManager()).addIntentFilterForActivity(browser, http);
        downloads.onDownloadStart(url, "WebView", "attachment", "audio/wav", 8044);
        Intent opened = shadowOf(web).getNextStartedActivity();
        assertEquals(url, opened.getDataString());
        // The fallback has no type, which the browser's filter needs, because that filter names no
        // MIME type.
        assertNull(opened.getType());
    }

    @Test
    public void locationIsRefusedWhileGeolocationIsOffElsePromptedWithRationale() throws ReflectiveOperationException {
        Website422026 web = openWebsite();
        WebChromeClient chrome = shadowOf(web.webView).getWebChromeClient();
        Boolean[] allowed = new Boolean[1];
        // The callback records the page's answer; allowed stays null until the screen answers.
        GeolocationPermissions.Callback page = (origin, allow, retain) -> allowed[0] = allow;

        // This build has geolocation off: the page is told no, and no permission is asked for.
        chrome.onGeolocationPermissionsShowPrompt("file://", page);
        // Boolean.FALSE rather than null shows the page was refused, not left waiting.
        assertEquals(Boolean.FALSE, allowed[0]);
        assertNull(shadowOf(web).getLastRequestedPermission());

        // With it on, the rationale comes first; its OK asks for the permissions, whose grant answers the page.
        java.lang.reflect.Field geolocation = Website422026.class.getDeclaredField("geolocationEnabled");
        geolocation.setAccessible(true);
        geolocation.set(web, true);
        String[] location = {"android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION"};
        // Turning on the rationale for fine location makes the screen show its explanation dialog
        // before asking.
        shadowOf(web.getPackageManager()).setShouldShowRequestPermissionRationale(location[0], true);
        allowed[0] = null;
        chrome.onGeolocationPermissionsShowPrompt("file://", page);
        AlertDialog rationale = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(web.getString(R.string.location_permission_request), shadowOf(rationale).getMessage().toString());
        rationale.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The looper is idled so any work the click posted runs before the permission request is
        // read.
        ShadowLooper.idleMainLooper();
        assertArrayEquals(location, shadowOf(web).getLastRequestedPermission().requestedPermissions);
        // Asking for the permissions does not answer the page yet; the answer waits for the
        // result.
        assertNull(allowed[0]);
        // Request code 1 and two grants (0 is PERMISSION_GRANTED) make the screen tell the page
        // yes.
        web.onRequestPermissionsResult(1, location, new int[] {0, 0});
        assertEquals(Boolean.TRUE, allowed[0]);
    }

    @Test
    public void upReturnsToDashboard() {
        Website422026 web = openWebsite();
        // The action bar shows the Up arrow.
        assertTrue((web.getActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        assertTrue(shadowOf(web).clickMenuItem(android.R.id.home));
        // Up starts the dashboard explicitly and finishes the web screen.
        Intent up = shadowOf(web).getNextStartedActivity();
        assertEquals(Activity000.class.getName(), up.getComponent().getClassName());
        assertTrue(web.isFinishing());
    }
}

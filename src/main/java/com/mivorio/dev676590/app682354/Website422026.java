/*
 * Hosts a WebView that shows a bundled asset page named by an intent extra, a restored session, or
 * a default URL from resources. onCreate switches on JavaScript, DOM and database storage,
 * third-party cookies and optional zoom. LinkWebViewClient decides for each link whether the
 * WebView loads it or an outside app gets it through an intent, remembering the last handled URL
 * in lastUrl so an about:blank load can replay it. ChromeWebClient answers geolocation prompts,
 * parking the callback and origin in fields while runtime permission is requested under request
 * code 1; onRequestPermissionsResult then resolves them. Page start and finish events drive
 * pageLoading and the refresh item's action view, and pause and resume are forwarded to the
 * WebView and to cookie syncing.
 */
package com.mivorio.dev676590.app682354;

import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class Website422026 extends MivorioActivity {
    /**
     * Both location permissions are requested together, so a prompt is granted only if the user
     * allows both.
     */
    private static String[] LOCATION_PERMISSIONS = {"android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION"};

    private static MivorioActivity.ParentResolver parentChecker = new MivorioActivity.ParentResolver();
    WebView webView;
    MenuItem refreshItem;
    /**
     * -1 marks the label id as not yet looked up; onCreate fills it once.
     */
    int analyticsId = -1;
    private int savedIndex = -1;
    /**
     * When false, sms and smsto links go to openExternalUri. When true, that branch is skipped and
     * every link not matched by an earlier scheme check is opened outside the WebView unless it is
     * local content.
     */
    private boolean allowSms = false;
    /**
     * Kept so onCreateOptionsMenu can start the refresh indicator for a load that began before the
     * menu existed.
     */
    private boolean pageLoading = false;
    /**
     * Gates both the WebView geolocation setting in onCreate and ChromeWebClient's prompt
     * handling; while false, every prompt is denied.
     */
    private boolean geolocationEnabled = false;
    /**
     * Drives all five zoom and viewport settings in onCreate together.
     */
    private boolean zoomEnabled = true;
    /**
     * Holds a geolocation prompt that is waiting on a runtime permission result; it is set
     * together with geoOrigin and cleared once onRequestPermissionsResult answers it.
     */
    private GeolocationPermissions.Callback geoCallback = null;
    private String geoOrigin = null;

    // Calls a WebView lifecycle method by reflection, ignoring platforms that lack it.
    private void invokeWebViewMethod(String methodName) {
        if (this.webView != null) {
            try {
                // getMethod finds only a public no-argument method; an exception thrown by the
                // invoked method itself is swallowed as well.
                Method method = WebView.class.getMethod(methodName);
                method.invoke(this.webView);
            } catch (NoSuchMethodException ignored) {
            } catch (IllegalAccessException ignored) {
            } catch (InvocationTargetException ignored) {
            }
        }

    }

    /**
     * Does nothing until onCreateOptionsMenu has stored refreshItem; expanding its action view
     * shows the loading state.
     */
    protected final void startRefreshing() {
        if (this.refreshItem != null) {
            this.refreshItem.expandActionView();
        }

    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Website422026_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Website";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (this.analyticsId == -1) {
            this.analyticsId = com.mivorio.dev676590.app682354.AppLabels.getLabelId(this);
        }

        this.setToolbarTitle(R.string.Website422026_activity_title);

        // The CookieSyncManager instance created here must exist before onResume, onPause and
        // onPageFinished call getInstance.
        CookieSyncManager.createInstance(this);
        this.webView = (WebView) this.findViewById(R.id.webView1);
        this.webView.setWebChromeClient(new Website422026.ChromeWebClient());
        if (this.geolocationEnabled) {
            this.webView.getSettings().setGeolocationEnabled(true);
        }

        this.webView.setWebViewClient(new Website422026.LinkWebViewClient());
        this.webView.getSettings().setJavaScriptEnabled(true);
        this.webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        this.webView.getSettings().setLightTouchEnabled(true);
        this.webView.getSettings().setDatabaseEnabled(true);
        // The database path is built from the package name, so a package com.example gives
        // /data/data/com.example/databases/.
        this.webView.getSettings().setDatabasePath("/data/data/" + this.getPackageName() + "/databases/");
        this.webView.getSettings().setDomStorageEnabled(true);
        // Mixed content mode and third-party cookie acceptance need API 21, so older devices keep
        // the defaults.
        if (Build.VERSION.SDK_INT >= 21) {
            this.webView.getSettings().setMixedContentMode(2);
            CookieManager.getInstance().setAcceptThirdPartyCookies(this.webView, true);
        }

        if (Build.VERSION.SDK_INT > 7) {
            this.webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }

        this.webView.getSettings().setBuiltInZoomControls(this.zoomEnabled);
        this.webView.getSettings().setDisplayZoomControls(false);
        this.webView.getSettings().setSupportZoom(this.zoomEnabled);
        this.webView.getSettings().setLoadWithOverviewMode(this.zoomEnabled);
        this.webView.getSettings().setUseWideViewPort(this.zoomEnabled);
        // Downloads go to an app that views the URL with its MIME type; if none exists,
        // LinkUtils.openUrl opens the URL instead.
        this.webView.setDownloadListener(new DownloadListener() {
            @Override
            public final void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                Intent i = new Intent("android.intent.action.VIEW");
                i.setDataAndType(Uri.parse(url), mimetype);
                try {
                    Website422026.this.startActivity(i);
                } catch (ActivityNotFoundException e) {
                    LinkUtils.openUrl(Website422026.this.webView.getContext(), url);
                }

            }
        });
        String pageContent = "";
        Intent pageIntent = this.getIntent();
        if (pageIntent != null) {
            pageContent = pageIntent.getStringExtra("com.mivorio.dev676590.app682354.NAVIGATION_PAGE");
        }

        if (pageContent != null && !pageContent.equals("")) {
            pageContent = "file:///android_asset/Website422026" + pageContent;
            this.webView.loadUrl(pageContent);
        } else if (savedInstanceState != null) {
            this.webView.restoreState(savedInstanceState);
        } else {
            this.webView.loadUrl(this.getString(R.string.Website422026_webview_content));
        }

        AdManager.showAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout), AdConfig.Placement.CONTENT);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        this.getMenuInflater().inflate(R.menu.webview_options_menu, menu);
        // The menu can be created after onPageStarted has already fired, so a load in progress
        // expands the refresh item here.
        this.refreshItem = menu.findItem(R.id.refresh);
        if (this.pageLoading) {
            this.startRefreshing();
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean retValue;
        // Key code 4 first walks back through the WebView history and consumes the event; with no
        // history, the activity handles the key.
        if (keyCode == 4 && this.webView.canGoBack()) {
            this.webView.goBack();
            retValue = true;
        } else {
            retValue = super.onKeyDown(keyCode, event);
        }

        return retValue;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retValue;
        switch (item.getItemId()) {
            case R.id.refresh:
                // Returns true even when webView is null, so the refresh item always counts as
                // handled.
                if (this.webView != null) {
                    this.webView.reload();
                }

                retValue = true;
                break;
            default:
                retValue = super.onOptionsItemSelected(item);
        }

        return retValue;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pauses the WebView and stops cookie syncing; onResume undoes both in the same order.
        this.invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (this.geoCallback != null && this.geoOrigin != null) {
                    boolean granted = false;
                    // Granted only when the array is non-empty and every entry is 0; for example
                    // [0, 0] allows, while [0, -1] or an empty array denies.
                    if (grantResults.length > 0) {
                        granted = true;
                        int count = grantResults.length;

                        for (int index = 0; index < count; ++index) {
                            int result = grantResults[index];
                            if (result != 0) {
                                granted = false;
                                break;
                            }
                        }
                    }

                    // The origin is answered without retaining the decision, and the pending
                    // prompt is cleared so a later result cannot answer it again.
                    this.geoCallback.invoke(this.geoOrigin, granted, false);
                    this.geoCallback = null;
                    this.geoOrigin = null;
                    break;
                }
                // No pending geolocation prompt: let the superclass handle the result.
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        this.invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Pairs with restoreState in onCreate, which uses this state only when no non-empty
        // NAVIGATION_PAGE extra is present.
        this.webView.saveState(outState);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.webview_main);
    }

    private final class ChromeWebClient extends WebChromeClient {
        private ChromeWebClient() {
        }

        @Override
        public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Each overflow grants twice the estimated size; an estimate of 5 MB sets the quota to
            // 10 MB.
            quotaUpdater.updateQuota(2L * estimatedSize);
        }

        @Override
        public final void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            // With the feature off, the origin is denied. With both location permissions held, it
            // is allowed at once. Otherwise the callback is parked and permission is requested,
            // either directly or after a rationale dialog when the platform says one should be
            // shown.
            if (Website422026.this.geolocationEnabled) {
                if (android.support.v4.content.ContextCompat.checkSelfPermission(Website422026.this, "android.permission.ACCESS_FINE_LOCATION") == 0 && android.support.v4.content.ContextCompat.checkSelfPermission(Website422026.this, "android.permission.ACCESS_COARSE_LOCATION") == 0) {
                    callback.invoke(origin, true, false);
                } else {
                    Website422026.this.geoCallback = callback;
                    Website422026.this.geoOrigin = origin;
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(Website422026.this, "android.permission.ACCESS_FINE_LOCATION") && !ActivityCompat.shouldShowRequestPermissionRationale(Website422026.this, "android.permission.ACCESS_COARSE_LOCATION")) {
                        ActivityCompat.requestPermissions(Website422026.this, Website422026.LOCATION_PERMISSIONS, 1);
                    } else {
                        String message = Website422026.this.getString(R.string.location_permission_request);
                        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // -2 comes from the Cancel button and denies the origin; -1 comes
                                // from OK and starts the permission request, whose answer arrives
                                // in onRequestPermissionsResult.
                                switch (which) {
                                    case -2:
                                        Website422026.this.geoCallback.invoke(Website422026.this.geoOrigin, false, false);
                                        break;
                                    case -1:
                                        ActivityCompat.requestPermissions(Website422026.this, Website422026.LOCATION_PERMISSIONS, 1);
                                }

                            }
                        };
                        DialogInterface.OnCancelListener dialogCancelListener = new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                // Dismissing the dialog without pressing a button also denies the
                                // origin.
                                Website422026.this.geoCallback.invoke(Website422026.this.geoOrigin, false, false);
                            }
                        };
                        (new android.app.AlertDialog.Builder(Website422026.this)).setMessage(message).setPositiveButton(android.R.string.ok, dialogClickListener).setNegativeButton(android.R.string.cancel, dialogClickListener).setOnCancelListener(dialogCancelListener).create().show();
                    }
                }
            } else {
                callback.invoke(origin, false, false);
            }

        }
    }

    /**
     * lastUrl holds the last URL this client handled or rewrote, starting empty; about:blank loads
     * replay it.
     */
    private final class LinkWebViewClient extends WebViewClient {
        String lastUrl;

        private LinkWebViewClient() {
            this.lastUrl = "";
        }

        /**
         * Records the URL first, then starts the intent LinkUtils builds from the URI and the
         * scheme passed as method; any failure shows a toast and returns false.
         */
        private boolean openExternalUri(Uri uri, String method) {
            boolean retVal = false;
            this.lastUrl = uri.toString();

            try {
                Intent intent = LinkUtils.buildIntent(uri, method);
                Website422026.this.startActivity(intent);
                retVal = true;
            } catch (Exception ignored) {
                Toast.makeText(Website422026.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
            }

            return retVal;
        }

        /**
         * Returns true when the WebView must not load the URI itself. Checks run in order and the
         * first match wins: app links, tel, sms and smsto while allowSms is false, mailto, geo,
         * market, vnd.youtube, the allowSms catch-all, the webkit asset page, then about:blank.
         * Anything else, such as an https page with allowSms false, is recorded in lastUrl and
         * loaded in place.
         */
        private boolean handleUrlOverride(WebView view, Uri uri) {
            boolean override = true;
            String scheme = uri.getScheme();
            String url = uri.toString();
            if (UriChecks.isAppLink(uri)) {
                if (!LinkUtils.openUri(Website422026.this, uri)) {
                    Toast.makeText(Website422026.this.getApplicationContext(), Website422026.this.getString(R.string.failed_to_open_url, UriChecks.describe(uri)), Toast.LENGTH_SHORT).show();
                }

                this.lastUrl = uri.toString();
            } else if ("tel".equals(scheme)) {
                // Dial links are turned into a dial URI and sent to ACTION_DIAL, with a
                // dialer-specific toast on failure.
                this.launchIntent("android.intent.action.DIAL", UriIntents.rewrite(UriChecks.toDialUri(uri), 5432), R.string.dialer_not_available);
            } else if (!Website422026.this.allowSms && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                this.openExternalUri(UriIntents.rewrite(uri, 5432), scheme);
            } else if ("mailto".equals(scheme)) {
                this.launchIntent("android.intent.action.VIEW", UriIntents.rewrite(uri, 5418), R.string.no_email_clients_configured);
            } else if ("geo".equals(scheme)) {
                this.launchIntent("android.intent.action.VIEW", UriIntents.rewrite(uri, 5418), R.string.no_app_found_to_open_map_location);
            } else if ("market".equals(scheme)) {
                this.launchIntent("android.intent.action.VIEW", UriIntents.rewrite(uri, 5432), R.string.no_app_found_to_open_market_link);
            } else if ("vnd.youtube".equals(scheme)) {
                this.launchIntent("android.intent.action.VIEW", UriIntents.rewrite(uri, 5383), R.string.no_app_found_to_open_url);
            } else if (Website422026.this.allowSms) {
                Uri externalUri = null;
                String url2 = null;

                try {
                    // Local content stays in the WebView; anything else is converted by
                    // UriIntents.toExternalUri and opened outside, with lastUrl set to the
                    // converted URL.
                    if (!UriChecks.isLocalContent(uri)) {
                        externalUri = UriIntents.toExternalUri(uri);
                        url2 = externalUri.toString();
                        try {
                            LinkUtils.openUrl(view.getContext(), url2);
                        } catch (ActivityNotFoundException notFound) {
                            Toast.makeText(Website422026.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                        }

                        this.lastUrl = url2;
                    } else {
                        this.lastUrl = url;
                        override = false;
                    }
                } catch (Exception e) {
                    if (UriChecks.isLocalContent(uri)) {
                        Toast.makeText(Website422026.this.getApplicationContext(), Website422026.this.getString(R.string.failed_to_open_url, UriChecks.shorten(UriChecks.describe(uri))), Toast.LENGTH_SHORT).show();
                        this.lastUrl = url;
                    } else if (externalUri != null) {
                        Toast.makeText(Website422026.this.getApplicationContext(), Website422026.this.getString(R.string.failed_to_open_url, UriChecks.describe(externalUri)), Toast.LENGTH_SHORT).show();
                        this.lastUrl = url2;
                    } else {
                        Toast.makeText(Website422026.this.getApplicationContext(), Website422026.this.getString(R.string.failed_to_open_url, UriChecks.describe(uri)), Toast.LENGTH_SHORT).show();
                        this.lastUrl = url;
                    }
                }
            } else if ("file:///android_asset/webkit/".equals(url)) {
                // The webkit asset URL loads in place without touching lastUrl.
                override = false;
            } else if ("about:blank".equalsIgnoreCase(url)) {
                // Re-handle the previous URL when it used a scheme opened outside the WebView.
                boolean isExtScheme = false;
                Uri uri2 = Uri.parse(this.lastUrl);
                if (uri2 != null) {
                    scheme = uri2.getScheme();
                    isExtScheme = "mivorio".equals(scheme) || "tel".equals(scheme) || "mailto".equals(scheme) || "geo".equals(scheme) || "market".equals(scheme) || "vnd.youtube".equals(scheme) || "sms".equals(scheme) || "smsto".equals(scheme);
                }

                // The recursive result is discarded, so about:blank itself is always blocked.
                // After a mailto link, lastUrl holds the rewritten mailto URI and the mail app is
                // launched again; after an https page, the WebView reloads that page.
                if (isExtScheme) {
                    this.handleUrlOverride(view, uri2);
                } else {
                    view.loadUrl(this.lastUrl);
                }
            } else {
                this.lastUrl = url;
                override = false;
            }

            return override;
        }

        /**
         * Records the URI before starting an intent with the given action; an errorId of 0
         * suppresses the failure toast.
         */
        private boolean launchIntent(String uriType, Uri uri, int errorId) {
            boolean retVal = false;
            this.lastUrl = uri.toString();

            try {
                Intent intent = new Intent(uriType, uri);
                Website422026.this.startActivity(intent);
                retVal = true;
            } catch (Exception ignored) {
                if (errorId != 0) {
                    Toast.makeText(Website422026.this.getApplicationContext(), errorId, Toast.LENGTH_SHORT).show();
                }
            }

            return retVal;
        }

        @Override
        public final void onLoadResource(WebView view, String url) {
        }

        @Override
        public final void onPageFinished(WebView view, String url) {
            // Clears the loading flag, collapses the refresh item if the menu exists, and flushes
            // cookies to storage.
            Website422026.this.pageLoading = false;
            if (Website422026.this.refreshItem != null) {
                Website422026.this.refreshItem.collapseActionView();
            }

            CookieSyncManager.getInstance().sync();
        }

        @Override
        public final void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Sets the flag before expanding the refresh item, so a menu created later still shows
            // loading.
            Website422026.this.pageLoading = true;
            Website422026.this.startRefreshing();
        }

        @Override
        public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        }

        @Override
        public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        @Override
        @TargetApi(24)
        public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // Used on API 24 and later; request.getUrl() already gives a Uri, so it goes straight
            // to the shared routing.
            return this.handleUrlOverride(view, request.getUrl());
        }

        @Override
        public final boolean shouldOverrideUrlLoading(WebView view, String url) {
            // String overload: a null or empty URL is blocked and stored as lastUrl, and any other
            // URL is parsed and routed through handleUrlOverride.
            boolean override = true;
            if (url != null && !url.equals("")) {
                Uri uri = Uri.parse(url);
                override = this.handleUrlOverride(view, uri);
            } else {
                this.lastUrl = url;
            }

            return override;
        }
    }
}

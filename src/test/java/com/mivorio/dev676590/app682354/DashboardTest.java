/*
 * Tests the dashboard activity. startDashboard runs it through its full setup, and openEntry finds
 * a list row by its title text and clicks it, failing when no row has that title. The tests check
 * the list's first entry and the screen title. They also check the app_launch and page_view
 * entries in com.flurry.android.a.events(). Finally they check how a store entry chooses between
 * the market link, the store's web page and a toast.
 */
package com.mivorio.dev676590.app682354;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class DashboardTest {

    static Activity000 startDashboard() {
        ActivityController<Activity000> controller = Robolectric.buildActivity(Activity000.class).setup();
        return controller.get();
    }

    static void openEntry(Activity000 dashboard, String title) {
        ListView list = dashboard.findViewById(R.id.dashboard_list);
        for (int i = 0; i < list.getCount(); i++) {
            // Compares the adapter's item itself with the title, so entries are expected to be
            // those strings. The click passes i as both position and id.
            if (title.equals(list.getItemAtPosition(i))) {
                list.performItemClick(null, i, i);
                return;
            }
        }
        throw new AssertionError("no dashboard entry " + title);
    }

    @Test
    public void appStartsToDashboardAndRecordsLaunch() {
        Activity000 dashboard = startDashboard();
        ListView list = dashboard.findViewById(R.id.dashboard_list);
        assertEquals(dashboard.getString(R.string.Market142059_title), list.getItemAtPosition(0));
        assertEquals(dashboard.getString(R.string.activity_000_title), dashboard.getTitle().toString());
        boolean launched = false;
        // Any app_launch entry counts, wherever it sits in the list.
        for (Map.Entry<String, Map<String, String>> event : com.flurry.android.a.events()) {
            launched |= event.getKey().equals("app_launch");
        }
        assertTrue(launched);
    }

    @Test
    public void relaunchAfterBackRecordsPageView() {
        ActivityController<Activity000> first = Robolectric.buildActivity(Activity000.class).setup();
        // Back, then full teardown, so the next start is a relaunch after the first screen was
        // destroyed.
        first.get().onBackPressed();
        first.pause().stop().destroy();
        // Counting events first means only those recorded by the second start are searched for
        // page_view.
        int before = com.flurry.android.a.events().size();
        startDashboard();
        List<Map.Entry<String, Map<String, String>>> events = com.flurry.android.a.events();
        assertTrue(events.subList(before, events.size()).stream().anyMatch(event -> event.getKey().equals("page_view")));
    }

    @Test
    public void storeLinkOpensMarketElseBrowserElseToast() {
        Activity000 dashboard = startDashboard();
        openEntry(dashboard, dashboard.getString(R.string.Market142059_title));
        Intent market = shadowOf(dashboard).getNextStartedActivity();
        assertEquals("market://details?id=com.mivorio.dev676590.app682354", market.getDataString());

        // No app takes either link: the toast says so.
        shadowOf(dashboard.getApplication()).checkActivities(true);
        openEntry(dashboard, dashboard.getString(R.string.Market151040_title));
        assertNull(shadowOf(dashboard).getNextStartedActivity());
        assertEquals(dashboard.getString(R.string.unable_to_open_market_link), ShadowToast.getTextOfLatestToast());

        // Only a browser: the store's web page opens.
        String web = "http://play.google.com/store/apps/details?id=com.mivorio.dev676590.app682354";
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        // A resolver registered only for the web URL lets the browser fallback succeed while the
        // market link still finds no app.
        shadowOf(dashboard.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, Uri.parse(web)), browser);
        openEntry(dashboard, dashboard.getString(R.string.Market151040_title));
        assertEquals(web, shadowOf(dashboard).getNextStartedActivity().getDataString());
    }
}

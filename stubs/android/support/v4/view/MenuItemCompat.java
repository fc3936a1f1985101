package android.support.v4.view;

import android.view.MenuItem;

/**
 * Stand-in for the support MenuItemCompat, called by its obfuscated members: b expands a menu
 * item's action view (the refresh item's spinner), a collapses it again.
 */
public final class MenuItemCompat {
    /** Collapses the action view. */
    public static boolean a(MenuItem item) {
        return item.collapseActionView();
    }

    /** Expands the action view. */
    public static boolean b(MenuItem item) {
        return item.expandActionView();
    }
}

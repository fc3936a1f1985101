package com.mivorio.dev676590.app682354;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: sets the layout and the toolbar, reports page views, and takes the
 * user Up to the first screen named in getParentClassNamesArray().
 */
public abstract class MivorioActivity extends AppCompatActivity {

    protected abstract void setContentView();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract String getActivityTitleForAnalytics();

    /** Told the toolbar's colour and its text colour once known; -1 means no swatch. */
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getHandleCustomWindowColor()) {
            TypedValue value = new TypedValue();
            if (getTheme().resolveAttribute(R.attr.colorPrimary, value, true)) {
                getWindow().setStatusBarColor(value.data);
            }
        }
        setContentView();
        ActionBar actionBar = getActionBar();
        if (isToolbarEnabled() && actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(isParentReachable() && !isDetailActivity());
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        FlurryEvents.trackPageView(getActivityTypeForAnalytics());
    }

    protected void setToolbarTitle(int stringRes) {
        setTitle(stringRes);
    }

    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addSharedItems) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            Class<? extends Activity> parent = findParentClass(getParentClassNamesArray());
            Intent intent = new Intent(this, parent);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** The first name in the array that loads as an Activity class, or null. */
    static Class<? extends Activity> findParentClass(String[] classNames) {
        for (String name : classNames) {
            try {
                return Class.forName(name).asSubclass(Activity.class);
            } catch (ClassNotFoundException | ClassCastException e) {
                // Not a screen of this build: try the next name.
            }
        }
        return null;
    }

    /**
     * Decides whether a screen's parent can be reached, i.e. whether Up is shown and allowed.
     */
    public static class ParentResolver {
        public boolean isReachable(Context context, String style) {
            return context instanceof MivorioActivity
                    && findParentClass(((MivorioActivity) context).getParentClassNamesArray()) != null;
        }
    }
}

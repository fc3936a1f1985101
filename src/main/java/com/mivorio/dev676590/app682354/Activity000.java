package com.mivorio.dev676590.app682354;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The launcher: lists the app's screens and actions by title. R.array.activity_000_classes names
 * this class first, then each entry's class, beside its title in R.array.activity_000_titles.
 */
public class Activity000 extends ActionBarListDashboardActivity {

    @Override
    protected void setContentView() {
        setContentView(R.layout.activity_000);
        String[] titles = getResources().getStringArray(R.array.activity_000_titles);
        ListView list = (ListView) findViewById(R.id.dashboard_list);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        setToolbarTitle(R.string.activity_000_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Dashboard";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.activity_000_title);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Entry 0 of the class names is this screen, so the titles start at entry 1.
        String className = getResources().getStringArray(R.array.activity_000_classes)[position + 1];
        try {
            Class<?> entry = Class.forName(className);
            if (Activity.class.isAssignableFrom(entry)) {
                startActivity(new Intent(this, entry));
            } else {
                // A store link is an action, not a screen.
                entry.getMethod("runIntent", android.content.Context.class)
                        .invoke(entry.getDeclaredConstructor().newInstance(), this);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Dashboard entry " + className, e);
        }
    }
}

/*
 * Abstract DashboardActivity subclass also typed as an AdapterView item click listener.
 */
package com.mivorio.dev676590.app682354;

import android.widget.AdapterView;

public abstract class ActionBarListDashboardActivity extends DashboardActivity implements AdapterView.OnItemClickListener {
}

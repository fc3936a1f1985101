package android.support.v7.app;

import android.support.v4.app.FragmentActivity;

/** Stand-in for the support AppCompatActivity: the platform action bar serves as the toolbar. */
public class AppCompatActivity extends FragmentActivity {
}

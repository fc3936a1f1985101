package android.support.v4.app;

import android.app.Activity;

/**
 * Stand-in for the support FragmentActivity: a screen is asked for the custom object it retains
 * when it is recreated for a configuration change, through the platform's non-configuration
 * instance.
 */
public class FragmentActivity extends Activity {
    @Override
    public final Object onRetainNonConfigurationInstance() {
        return onRetainCustomNonConfigurationInstance();
    }

    public Object onRetainCustomNonConfigurationInstance() {
        return null;
    }
}

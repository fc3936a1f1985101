package android.support.v4.app;

import android.app.Activity;

/**
 * Stand-in for the support FragmentActivity: the custom object a screen retains is carried across
 * a configuration change through the platform's non-configuration instance.
 */
public class FragmentActivity extends Activity {
    @Override
    public final Object onRetainNonConfigurationInstance() {
        return onRetainCustomNonConfigurationInstance();
    }

    public Object onRetainCustomNonConfigurationInstance() {
        return null;
    }

    public Object getLastCustomNonConfigurationInstance() {
        return getLastNonConfigurationInstance();
    }
}

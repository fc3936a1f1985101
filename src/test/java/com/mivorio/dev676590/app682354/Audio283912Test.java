/*
 * Runs the inherited PlayerScreenTest tests against the Audio283912 screen.
 */
package com.mivorio.dev676590.app682354;

import android.app.Activity;

public class Audio283912Test extends PlayerScreenTest {
    @Override
    Class<? extends Activity> screenClass() {
        return Audio283912.class;
    }
}

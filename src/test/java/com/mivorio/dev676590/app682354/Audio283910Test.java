/*
 * Runs the inherited PlayerScreenTest tests against the Audio283910 screen.
 */
package com.mivorio.dev676590.app682354;

import android.app.Activity;

public class Audio283910Test extends PlayerScreenTest {
    @Override
    Class<? extends Activity> screenClass() {
        return Audio283910.class;
    }
}

/*
 * Runs the shared player-screen tests against the Audio283927 screen.
 */
package com.mivorio.dev676590.app682354;

import android.app.Activity;

public class Audio283927Test extends PlayerScreenTest {
    @Override
    Class<? extends Activity> screenClass() {
        return Audio283927.class;
    }
}

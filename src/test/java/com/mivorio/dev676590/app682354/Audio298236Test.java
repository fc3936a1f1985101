/*
 * Runs the shared player-screen tests against the Audio298236 screen.
 */
package com.mivorio.dev676590.app682354;

import android.app.Activity;

public class Audio298236Test extends PlayerScreenTest {
    @Override
    Class<? extends Activity> screenClass() {
        return Audio298236.class;
    }
}

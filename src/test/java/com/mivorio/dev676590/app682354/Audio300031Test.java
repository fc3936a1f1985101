/*
 * Runs the shared player-screen tests against the Audio300031 screen.
 */
package com.mivorio.dev676590.app682354;

import android.app.Activity;

public class Audio300031Test extends PlayerScreenTest {
    @Override
    Class<? extends Activity> screenClass() {
        return Audio300031.class;
    }
}

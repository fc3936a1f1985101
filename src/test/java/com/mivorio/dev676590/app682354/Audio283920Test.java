/*
 * Runs the shared player-screen tests against the Audio283920 screen.
 */
package com.mivorio.dev676590.app682354;

import android.app.Activity;

public class Audio283920Test extends PlayerScreenTest {
    @Override
    Class<? extends Activity> screenClass() {
        return Audio283920.class;
    }
}

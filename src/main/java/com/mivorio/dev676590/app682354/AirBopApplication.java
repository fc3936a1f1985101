package com.mivorio.dev676590.app682354;

import android.app.Application;

/**
 * Base application of the app; MivorioApplication extends it.
 */
public class AirBopApplication extends Application {
}

/*
 * The application class turns on multidex support. In onCreate it stores the application context
 * and resources in static fields, creates the SingletonOne and SingletonTwo instances, sets up
 * FlurryAgent with an AppLaunchListener, and initialises AdManager.
 */
package com.mivorio.dev676590.app682354;

import android.content.Context;
import android.content.res.Resources;
import android.support.multidex.MultiDex;

import com.flurry.android.FlurryAgent;
import com.squareup.a.a;

public class MivorioApplication extends AirBopApplication {
    private a requestClient;
    private static Context appContext;
    private static Resources resources;

    /**
     * This returns null until onCreate has run, so it must not be called from anything that runs
     * earlier.
     */
    public static Context getAppContext() {
        return appContext;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // This runs in attachBaseContext, before onCreate, so classes in secondary dex files can
        // be loaded by the startup code that follows.
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        requestClient = a.a;
        resources = getResources();
        appContext = getApplicationContext();

        // Touch the singletons so they are created at startup
        SingletonOne appManager1 = SingletonOne.SingletonHolder.instance;
        SingletonOne appManager2 = SingletonOne.SingletonHolder.instance;
        SingletonOne appManager3 = SingletonOne.SingletonHolder.instance;
        SingletonOne appManager4 = SingletonOne.SingletonHolder.instance;

        FlurryAgent.a("5.0.13");
        FlurryAgent.Builder flurryBuilder = new FlurryAgent.Builder();
        flurryBuilder.b = false;
        flurryBuilder.c = 2;
        // The listener is stored in a static Builder field and then passed into the FlurryAgent.a
        // call along with the builder's other fields.
        FlurryAgent.Builder.a = new AppLaunchListener();
        FlurryAgent.a(FlurryAgent.Builder.a, flurryBuilder.b, flurryBuilder.c, flurryBuilder.d, flurryBuilder.e,
                flurryBuilder.f, flurryBuilder.g, flurryBuilder.h, this, "YOUR_FLURRY_API_KEY");

        // AdManager gets this application as its context, after analytics has been set up.
        AdManager.init(this);
        SingletonTwo connectionManager1 = SingletonTwo.SingletonHolder.instance;
        SingletonTwo connectionManager2 = SingletonTwo.SingletonHolder.instance;
    }
}

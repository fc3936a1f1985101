/*
 * main runs the single start test through JUnitCore, prints each failure's trace and turns success
 * into the exit code. start brings up the radio server and a service host, then builds the
 * launcher activity. If an entry is given, it opens that entry and follows the next started
 * activity. The visible views of whichever screen ends up shown are printed depth first, and its
 * decor view is drawn into a bitmap.
 */
package com.mivorio.dev676590.app682354;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import radio.RadioServer;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Starts the app under Robolectric, its host here: boots the launcher through the manifest, opens
 * the dashboard entry named by -Dentry (if any), prints what the screen shows and saves it as a
 * PNG (-Dpng, target/screen.png by default). README.md gives the command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    public static void main(String[] args) {
        // The property is set before runClasses, so it is already in place when the Robolectric
        // runner starts.
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        Result result = JUnitCore.runClasses(AppStart.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws IOException, ClassNotFoundException {
        RadioServer.start();
        ServiceHost host = new ServiceHost();
        // setup drives the activity through create, start and resume, so its views exist before
        // they are read.
        Activity screen = Robolectric.buildActivity(Activity000.class).setup().get();
        String entry = System.getProperty("entry", "");
        if (!entry.isEmpty()) {
            DashboardTest.openEntry((Activity000) screen, entry);
            ShadowLooper.idleMainLooper();
            // Only the next recorded start is taken; later ones are ignored.
            Intent started = shadowOf(screen).getNextStartedActivity();
            // An intent naming a component is a screen of this app, which is built with that
            // intent so it gets its extras. One without a component, such as a view action for a
            // link, is only printed.
            if (started != null && started.getComponent() != null) {
                screen = Robolectric.buildActivity(
                        Class.forName(started.getComponent().getClassName(), true, getClass().getClassLoader())
                                .asSubclass(Activity.class), started).setup().get();
                // Waits for the host's services to go idle so the screen has its loaded content
                // before it is printed.
                host.runUntil(() -> !host.busy());
            } else if (started != null) {
                System.out.println("Opened outside the app: " + started.getAction() + " " + started.getDataString());
            }
            if (ShadowToast.getTextOfLatestToast() != null) {
                System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
            }
        }
        System.out.println("Screen: " + screen.getTitle());
        View root = screen.getWindow().getDecorView();
        printTexts(root);
        // Before layout the decor view can measure 0 by 0, and createBitmap rejects a zero size,
        // so each side is at least 1.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1),
                Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        String png = System.getProperty("png", "target/screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved " + png);
    }

    private static void printTexts(View view) {
        // A view that is not visible is skipped together with all its children, so hidden text is
        // never printed.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}

package com.mivorio.dev676590.app682354;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowService;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * The Android host's part for the app's services under Robolectric, which records started and
 * bound services without running them: the bound services (AudioService, AudioCacheService) run
 * from the start and answer bindService with their binders; each started intent is handed to its
 * service's running instance, created on first use; a service that stops itself is destroyed. The
 * shadow media player is told that every source is a 60 s track, ready 100 ms after it is asked for.
 */
final class ServiceHost {
    static final int TRACK_MS = 60000;
    static final int PREPARE_MS = 100;

    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, ServiceController<? extends Service>> running = new HashMap<>();
    private final Map<String, Integer> lastStartIds = new HashMap<>();
    private int startId;

    private final Map<String, Service> bound = new HashMap<>();

    ServiceHost() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MS, PREPARE_MS));
        // Robolectric creates the bound services for real; the host keeps them bound. It counts a
        // bind as a start too, so the host binds as the screens do, with the START actions.
        System.setProperty("robolectric.bindRealServices", "true");
        Map<Class<? extends Service>, String> starts = Map.of(
                AudioService.class, "com.mivorio.dev676590.app682354.audio.action.START",
                AudioCacheService.class, "com.mivorio.dev676590.app682354.AudioCache.action.START");
        for (Class<? extends Service> serviceClass : starts.keySet()) {
            app.bindService(new Intent(starts.get(serviceClass), null, app, serviceClass), new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName name, IBinder binder) {
                    bound.put(name.getClassName(), (Service) ((ServiceBinder<?>) binder).serviceRef.get());
                }

                @Override
                public void onServiceDisconnected(ComponentName name) {
                }
            }, Context.BIND_AUTO_CREATE);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    <T extends Service> T service(Class<T> serviceClass) {
        return serviceClass.cast(bound.get(serviceClass.getName()));
    }

    /** Hands the started intents to their services and runs the main looper once. */
    void run() {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            if (bound.containsKey(name)) {
                bound.get(name).onStartCommand(intent, 0, ++startId);
                continue;
            }
            ServiceController<? extends Service> controller = running.get(name);
            if (controller == null) {
                try {
                    controller = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
                running.put(name, controller);
            }
            lastStartIds.put(name, ++startId);
            controller.withIntent(intent).startCommand(0, startId);
        }
        shadowOf(Looper.getMainLooper()).idle();
        running.entrySet().removeIf(entry -> stoppedItself(entry.getKey(), entry.getValue()));
    }

    /** Whether a started service is still at work (the bound ones aside). */
    boolean busy() {
        return !running.isEmpty() || shadowOf(app).peekNextStartedService() != null;
    }

    /** Runs the services and the main looper, as time passes, until the condition holds (20 s at most). */
    void runUntil(BooleanSupplier condition) {
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; ) {
            run();
            if (condition.getAsBoolean()) {
                return;
            }
            // Time passes on the main looper while the services' own threads get to work.
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
        }
        throw new AssertionError("timed out");
    }

    private boolean stoppedItself(String name, ServiceController<? extends Service> controller) {
        ShadowService service = shadowOf(controller.get());
        int stopId = service.getStopSelfId();
        if (service.isStoppedBySelf() && (stopId == 0 || stopId == lastStartIds.get(name))) {
            controller.destroy();
            return true;
        }
        return false;
    }
}

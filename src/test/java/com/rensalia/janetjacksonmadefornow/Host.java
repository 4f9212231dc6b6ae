/*
 * Gives Robolectric tests the phone's side of the app's services, with one shared instance per
 * service class kept in a static map. install must run before each test: it empties the maps,
 * resets the broadcast manager, sets a default track length and registers the two binds. service()
 * is the only way instances are made, so binds, settle's deliveries and a test's assertions all
 * reach the same object. settle feeds queued start intents into onStartCommand and counts them per
 * class for starts().
 */
package com.rensalia.janetjacksonmadefornow;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * Does the phone's part around the app under Robolectric: it binds the two bound services to real instances, hands
 * every started service intent to a real service (one instance per class, as the system keeps one), and gives the
 * media player each track's length, which a phone's decoder would know.
 */
final class Host {
    static final String PREFIX = "com.example.janetjacksonmadefornow.";
    private static final Map<Class<?>, Service> services = new HashMap<>();
    private static final Map<Class<?>, Integer> starts = new HashMap<>();
    private static int startId;

    private Host() {
    }

    static void install() {
        // startId is not reset here, so start ids keep rising across tests while each one stays
        // unique.
        services.clear();
        starts.clear();
        // The support library keeps one LocalBroadcastManager for the JVM; earlier tests' services stay registered on it.
        try {
            Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            // With the static field cleared, the next getInstance builds a new manager, so
            // broadcasts reach only this test's receivers.
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        // Every data source gets a length of 1000 ms and no prepare delay until a test sets its
        // own provider.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        bindable(PREFIX + "audio.action.START", AudioService.class);
        bindable(PREFIX + "AudioCache.action.START", AudioCacheService.class);
    }

    static <T extends Service> T service(Class<T> type) {
        Service service = services.get(type);
        if (service == null) {
            // The service is created on first request and then cached, so onCreate runs once per
            // class.
            service = Robolectric.buildService(type).create().get();
            services.put(type, service);
        }
        return type.cast(service);
    }

    /** The intents handed to the service; Robolectric queues each bind's intent with the started ones. */
    static int starts(Class<? extends Service> type) {
        return starts.getOrDefault(type, 0);
    }

    /** Runs the main looper and delivers started services until nothing is left to do, or the time is up. */
    static void settle(long maxMillis) {
        Application app = RuntimeEnvironment.getApplication();
        ShadowApplication shadow = shadowOf(app);
        long end = System.currentTimeMillis() + maxMillis;
        int quiet = 0;
        // Returns after five polls in a row find nothing, which takes about 100 ms of sleeps, or
        // once maxMillis has passed. Any delivery resets that count.
        while (quiet < 5 && System.currentTimeMillis() < end) {
            // Idling first lets posted work, such as a click handler, queue its startService
            // before the poll.
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadow.getNextStartedService();
            if (intent == null) {
                quiet++;
                sleep(20);
                continue;
            }
            quiet = 0;
            try {
                Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
                service(type).onStartCommand(intent, 0, ++startId);
                starts.merge(type, 1, Integer::sum);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    private static void bindable(String action, Class<? extends Service> type) {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(action, null, app, type);
        // The binder comes from the shared instance's onBind, made here during install, before any
        // activity binds.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, type),
                service(type).onBind(intent));
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}

/*
 * The test side of the app's process, kept in static state. bindServices must come before launch
 * so that the screens' bindService calls reach the instances held in services. settle and
 * deliverStartedServices feed startService intents to those same instances and run the main
 * looper, while stopServices destroys them and empties the map. startId persists across tests, and
 * the map is cleared by bindServices and stopServices.
 */
package com.lorlevel.nbagain.kompakdev;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

/**
 * Plays Android's part for the tests: binds the screens to real service instances, delivers the
 * intents the app starts services with, and lets the main looper and the services' threads run.
 */
final class Host {
    static final String PKG = "com.lorlevel.nbagain.kompakdev";
    /**
     * Holds one live controller per service class, and service and deliverStartedServices look
     * instances up here. A new put for the same class replaces the previous entry.
     */
    private static final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * Counts up across all deliveries, so each onStartCommand gets a start id larger than the last
     * one.
     */
    private static int startId;

    private Host() {
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Creates AudioService and AudioCacheService and answers the screens' bindService with them. */
    static void bindServices() {
        services.clear();
        // Each test is a fresh process of the app: no receiver of an earlier test is still registered.
        try {
            // LocalBroadcastManager keeps a static singleton. One that belongs to an earlier
            // test's application is cleared so the app creates a new one for this application.
            Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
            Field context = LocalBroadcastManager.class.getDeclaredField("mAppContext");
            instance.setAccessible(true);
            context.setAccessible(true);
            Object manager = instance.get(null);
            if (manager != null && context.get(manager) != app()) {
                instance.set(null, null);
            }
        } catch (ReflectiveOperationException e) {
            // Reaching here means the private fields were not found, and the test fails rather
            // than running with stale receivers.
            throw new AssertionError(e);
        }
        bind(AudioService.class, PKG + ".audio.action.START");
        bind(AudioCacheService.class, PKG + ".AudioCache.action.START");
    }

    private static void bind(Class<? extends Service> type, String action) {
        ServiceController<? extends Service> controller = Robolectric.buildService(type).create();
        services.put(type, controller);
        Intent intent = new Intent(action, null, app(), type);
        // Registers the binder from onBind, so a bindService with an equal intent connects to this
        // very instance.
        shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app(), type), controller.get().onBind(intent));
    }

    /** Destroys every service instance made so far, as Android does when the app's process ends. */
    static void stopServices() {
        for (ServiceController<? extends Service> controller : services.values()) {
            // destroy runs each instance's onDestroy. Controllers built later by
            // deliverStartedServices are included because they are stored in the same map.
            controller.destroy();
        }
        services.clear();
    }

    @SuppressWarnings("unchecked")
    static <T extends Service> T service(Class<T> type) {
        ServiceController<? extends Service> controller = services.get(type);
        // Returns null when the class has no live instance, for example after stopServices.
        return controller == null ? null : (T) controller.get();
    }

    /** Starts a screen through its launcher intent, as the home screen does. */
    static <T extends Activity> ActivityController<T> launch(Class<T> screen) {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(PKG, screen.getName());
        // setup takes the screen through create, start, postCreate, resume and visible, and the
        // settle then lets binding and posted work complete.
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        settle(300);
        return controller;
    }

    /** Hands every intent started with startService to its service, in order. */
    static boolean deliverStartedServices() {
        boolean any = false;
        Intent intent;
        // Drains the queue completely, so intents started while delivering are handled in the same
        // call. The return value reports whether there were any.
        while ((intent = shadowOf(app()).getNextStartedService()) != null) {
            any = true;
            Class<?> type;
            try {
                type = Class.forName(intent.getComponent().getClassName());
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
            ServiceController<? extends Service> controller = services.get(type);
            // A new instance is built when none exists, or when the existing one stopped itself
            // and is neither of the two bound services. Those two keep their instance because the
            // screens hold bindings to it.
            if (controller == null || shadowOf(controller.get()).isStoppedBySelf()
                    && type != AudioService.class && type != AudioCacheService.class) {
                controller = Robolectric.buildService(type.asSubclass(Service.class)).create();
                services.put(type, controller);
            }
            controller.withIntent(intent).startCommand(0, ++startId);
        }
        return any;
    }

    /** Lets the app run for about the given time: started services, background threads, the main looper. */
    static void settle(long millis) {
        // Alternates delivery with 50 ms of looper time and 20 ms of real sleep until the
        // wall-clock time has passed, so background threads also get real time. At least one round
        // always runs, even for 0 ms.
        long end = System.currentTimeMillis() + millis;
        do {
            deliverStartedServices();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // Restores the interrupt flag and stops early, skipping the final delivery and
                // idle.
                Thread.currentThread().interrupt();
                return;
            }
        } while (System.currentTimeMillis() < end);
        // A final pass delivers late intents and runs everything that is already due on the main
        // looper.
        deliverStartedServices();
        shadowOf(Looper.getMainLooper()).idle();
    }
}

package com.dralerio.dangdutpanturaoffline;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;
import java.util.Map;

/**
 * Does Android's part for the app's real services under Robolectric, which only records started
 * intents and hands bound connections no binder: one running instance per service class, the bound
 * services' binders registered, each started intent delivered to onStartCommand, an IntentService's
 * worker waited for, a service that stopped itself and is not bound destroyed, and the main looper run.
 * Its first call in a test starts from a new LocalBroadcastManager, so call it before registering receivers.
 */
final class Host {
    private static final Map<Class<?>, Service> running = new HashMap<>();
    private static Application app;
    private static int startId;
    private static final String CACHE_START = "com.example.dangdutpanturaoffline.AudioCache.action.START";
    private static final java.util.Set<Intent> delivered =
        java.util.Collections.newSetFromMap(new java.util.IdentityHashMap<Intent, Boolean>());

    private Host() {
    }

    /** The running instance of a service, created as Android creates it on first use. */
    @SuppressWarnings("unchecked")
    static <T extends Service> T service(Class<T> c) {
        fresh();
        Service s = running.get(c);
        if (s == null) {
            s = Robolectric.buildService(c).create().get();
            running.put(c, s);
        }
        return (T) s;
    }

    /** A new test's application starts with no running services. */
    private static void fresh() {
        if (app != RuntimeEnvironment.getApplication()) {
            app = RuntimeEnvironment.getApplication();
            running.clear();
            delivered.clear();
            // The support library's singleton outlives a test's application.
            ReflectionHelpers.setStaticField(android.support.v4.content.LocalBroadcastManager.class, "mInstance", null);
        }
    }

    /** Registers the binders of the services that the screen binds, for the intents it binds them with. */
    static void bindServices() {
        Application a = RuntimeEnvironment.getApplication();
        String[] actions = {"com.dralerio.dangdutpanturaoffline.audio.action.START", "com.dralerio.dangdutpanturaoffline.audio.action.PLAY", CACHE_START};
        for (String action : actions) {
            Class<? extends Service> c = (action != CACHE_START) ? AudioService.class : AudioCacheService.class;
            shadowOf(a).setComponentNameAndServiceForBindServiceForIntent(new Intent(action, null, a, c),
                new ComponentName(a, c), service(c).onBind(new Intent()));
        }
    }

    /** Opens the launcher screen with its services, as Android starts it, and runs what it starts. */
    static ActivityController<Audio587221> open() {
        bindServices();
        ActivityController<Audio587221> controller = Robolectric.buildActivity(Audio587221.class).setup();
        run();
        return controller;
    }

    /** Delivers every started intent to its service, until nothing more is started. */
    static void run() {
        fresh();
        Application a = RuntimeEnvironment.getApplication();
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        while ((intent = shadowOf(a).getNextStartedService()) != null) {
            // Robolectric records bound intents as started ones too; Android starts nothing for a bind.
            if (!delivered.add(intent) || isBindOnly(intent)) {
                continue;
            }
            Class<? extends Service> c;
            try {
                c = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
            Service s = service(c);
            s.onStartCommand(intent, 0, ++startId);
            if (s instanceof IntentService) {
                Looper worker = ReflectionHelpers.getField(s, "mServiceLooper");
                shadowOf(worker).idle();
            }
            if (shadowOf(s).isStoppedBySelf() && !bound().contains(c)) {
                s.onDestroy();
                running.remove(c);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Runs the host until the condition holds (background tasks and servers answer in real time). */
    static void waitFor(java.util.function.BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            run();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The screen binds AudioService and AudioCacheService with their START actions, and starts neither so. */
    private static boolean isBindOnly(Intent intent) {
        String c = intent.getComponent().getClassName();
        return (c.equals(AudioService.class.getName()) && "com.dralerio.dangdutpanturaoffline.audio.action.START".equals(intent.getAction()))
            || (c.equals(AudioCacheService.class.getName()) && CACHE_START.equals(intent.getAction()));
    }

    private static java.util.List<Class<? extends Service>> bound() {
        return java.util.Arrays.asList(AudioService.class, AudioCacheService.class);
    }
}

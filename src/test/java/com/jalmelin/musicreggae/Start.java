package com.jalmelin.musicreggae;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.ListAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * Starts the app as the launcher does, with Robolectric as the host, and prints the titles that
 * its screen lists: mvn -B -ntp test -Dtest=Start
 *
 * Robolectric runs no service that the app starts. The host part here does what the platform
 * would: it runs each started service, one instance per class, destroys an IntentService once it
 * has handled all that it was given, and idles the main looper. The job tests share it.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    /**
     * One instance per service class, as the platform keeps it.
     */
    private static final Map<Class<?>, Service> services = new HashMap<>();
    /**
     * Ids only grow, across runs and tests alike.
     */
    private static int startId;
    /** Robolectric records a bindService call among the started services: the host skips it. */
    private static Intent bound;

    @Test
    public void start() {
        Audio558712 activity = Start.launch();
        Start.await(() -> activity.getListAdapter() != null);
        ListAdapter titles = activity.getListAdapter();
        System.out.println("Music Reggae lists:");
        for (int i = 0; i < titles.getCount(); ++i) {
            System.out.println("  " + titles.getItem(i));
        }
    }

    /** Forgets the services and the app's static state of an earlier run. */
    static void reset() {
        services.clear();
        Audio558712_PlaylistManager.setCurrentPlaylist(null);
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheRegistry", null);
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
    }

    /** Starts Audio558712 as the launcher does, and lets it bind AudioCacheService. */
    static Audio558712 launch() {
        Application app = RuntimeEnvironment.getApplication();
        bound = new Intent(app, AudioCacheService.class);
        // Binding gets the binder of the host's own AudioCacheService instance, so bound and
        // started calls reach the same object.
        shadowOf(app).setComponentNameAndServiceForBindService(bound.getComponent(), Start.service(AudioCacheService.class).onBind(bound));
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, Audio558712.class);
        Audio558712 activity = Robolectric.buildActivity(Audio558712.class, launcher).setup().get();
        Start.run();
        return activity;
    }

    /** The running instance of a service class, created when there is none. */
    static <T extends Service> T service(Class<T> type) {
        Service service = services.get(type);
        if (service == null) {
            service = Robolectric.buildService(type).create().get();
            services.put(type, service);
        }
        return type.cast(service);
    }

    /** The looper of an IntentService's worker thread. */
    static Looper worker(Service service) {
        return ReflectionHelpers.getField(service, "mServiceLooper");
    }

    /** Runs each service that the app started, until none is left to run. */
    static void run() {
        Application app = RuntimeEnvironment.getApplication();
        boolean started = true;
        // Handling one intent can start more services, so passes repeat until one starts nothing.
        while (started) {
            started = false;
            // Idling the main looper first lets posted work start its services.
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent;
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                // filterEquals matches on action, data, type, class and categories, so the bind
                // intent is skipped whatever its extras.
                if (intent.filterEquals(bound)) {
                    continue;
                }
                started = true;
                try {
                    Start.service(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class)).onStartCommand(intent, 0, ++startId);
                } catch (ClassNotFoundException e) {
                    throw new AssertionError(e);
                }
            }
            // The copy allows removal while looping.
            for (Service service : new ArrayList<>(services.values())) {
                if (service instanceof IntentService) {
                    // Idling the worker handles every queued intent before the service is
                    // destroyed. Removing it means the next start creates a fresh instance.
                    // Services that are not IntentServices stay.
                    shadowOf(Start.worker(service)).idle();
                    services.remove(service.getClass());
                    service.onDestroy();
                }
            }
            // Results that the workers posted to the main thread are delivered here.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Runs the services and the main looper until the condition holds, for 20 s at most. */
    static void await(BooleanSupplier condition) {
        // Twenty seconds in nanoseconds.
        long end = System.nanoTime() + 20_000_000_000L;
        Start.run();
        while (!condition.getAsBoolean()) {
            if (System.nanoTime() > end) {
                fail("timed out");
            }
            try {
                // The sleep leaves other threads time to progress between passes.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            Start.run();
        }
    }

    /** Records the local broadcasts of the given actions. */
    static List<Intent> record(String... actions) {
        List<Intent> received = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        // An intent matches only if all its categories are in the filter, so this also admits
        // broadcasts that carry CATEGORY_DEFAULT.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
        return received;
    }
}

/*
 * All state is static and shared by every caller. The services map holds one controller per class
 * name, and the broadcasts list is filled by a receiver that the first controller() call
 * registers. Nothing is recorded until some service has been started or looked up. stopAll undoes
 * all of it except startId, which keeps counting.
 */
package com.cylelin.seventeen.home;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part, as Android's `am startservice` does it: starts the real service of each intent
 * in the system property "intents" under Robolectric, one instance a service class, hands on every
 * service that a service starts, runs the main looper and the background work until idle, and
 * prints each local broadcast that the app sends, in order. Intents are separated by ';', each
 * "Class [-a ACTION] [--es|--ez|--ei|--el KEY VALUE]...". Outside the default test run:
 * mvn -q test -Dtest=StartService -Dintents='AudioCacheService -a ACTION --es KEY VALUE ; ...'
 * The tests use start(), runUntilIdle(), broadcasts and stopAll() as their host.
 */
@RunWith(RobolectricTestRunner.class)
public class StartService {
    /**
     * Short class names and broadcast actions are resolved against this package.
     */
    private static final String PACKAGE = "com.cylelin.seventeen.home";
    /**
     * Tests read and clear this list directly. Broadcasts are appended in delivery order.
     */
    static final List<Intent> broadcasts = new ArrayList<>();
    /**
     * Creation order is kept, so stopAll destroys services in the order they were created.
     */
    private static final Map<String, ServiceController<? extends Service>> services = new LinkedHashMap<>();
    /**
     * A null value means no receiver is registered and the one-time setup in controller() is still
     * due.
     */
    private static BroadcastReceiver recorder;
    private static int startId;

    @Test
    public void run() {
        // With no property set, the split gives a single empty command, which is skipped.
        for (String command : System.getProperty("intents", "").split(";")) {
            if (!command.trim().isEmpty()) {
                // Words are split on whitespace, so no extra value can contain a space.
                start(parse(command.trim().split("\\s+")));
                // Each command runs until idle before the next starts, so the output follows the
                // commands' order.
                runUntilIdle();
            }
        }
        for (Intent broadcast : broadcasts) {
            StringBuilder line = new StringBuilder(broadcast.getAction());
            Bundle extras = broadcast.getExtras();
            // Keys are sorted so the printout is stable. An intent with no extras prints only its
            // action.
            for (String key : extras == null ? new TreeSet<String>() : new TreeSet<>(extras.keySet())) {
                line.append("\n    ").append(key).append('=').append(extras.get(key));
            }
            System.out.println(line);
        }
        stopAll();
    }

    private static Intent parse(String[] words) {
        String name = words[0];
        Intent intent = new Intent().setClassName(PACKAGE,
                name.startsWith(".") ? PACKAGE + name : name.contains(".") ? name : PACKAGE + "." + name);
        for (int i = 1; i < words.length; i++) {
            String option = words[i];
            // Each option consumes the following words through ++i. A missing value throws
            // ArrayIndexOutOfBoundsException, and a bad number throws NumberFormatException.
            if (option.equals("-a")) {
                intent.setAction(words[++i]);
            } else if (option.equals("--es")) {
                intent.putExtra(words[++i], words[++i]);
            } else if (option.equals("--ez")) {
                // Boolean.parseBoolean turns anything other than "true", in any case, into false.
                intent.putExtra(words[++i], Boolean.parseBoolean(words[++i]));
            } else if (option.equals("--ei")) {
                intent.putExtra(words[++i], Integer.parseInt(words[++i]));
            } else if (option.equals("--el")) {
                intent.putExtra(words[++i], Long.parseLong(words[++i]));
            } else {
                throw new IllegalArgumentException("Unknown option " + option + " in " + String.join(" ", words));
            }
        }
        return intent;
    }

    /**
     * The running instance of a service class, created as Android creates it for its first
     * intent.
     */
    static <S extends Service> S service(Class<S> serviceClass) {
        // If the class is already running, its existing instance is returned. Otherwise it is
        // created with a bare intent for that class.
        return serviceClass.cast(controller(new Intent(RuntimeEnvironment.getApplication(), serviceClass)).get());
    }

    private static ServiceController<? extends Service> controller(Intent intent) {
        if (recorder == null) {
            // Background tasks run as they are executed; their results still come through the main looper.
            ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
            // Every matching local broadcast is appended here as it is delivered.
            recorder = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent broadcast) {
                    broadcasts.add(broadcast);
                }
            };
            IntentFilter filter = new IntentFilter();
            // The filter holds every sender and name pair. A broadcast with any other action is
            // never recorded, so last() returns null for it.
            for (String sender : new String[] {"AudioCache", "FileDownloader", "AudioCacheSaver", "AudioCacheLoader",
                    "AudioCacheUpdater", "Audio481638.PlaylistManager"}) {
                for (String name : new String[] {"STATUS_CHANGE", "SAVED", "CANCELLED", "ERROR", "LOADED", "DELETED",
                        "DOWNLOADED", "DOWNLOADING", "ALREADY_IN_CACHE", "PROGRESS", "FILE_NOT_FOUND", "PLAYLIST_LOADED",
                        "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "PLAYLIST_EXPANDED"}) {
                    filter.addAction(PACKAGE + "." + sender + ".broadcast." + name);
                }
            }
            // Without this, an intent carrying CATEGORY_DEFAULT would not match, since all of an
            // intent's categories must appear in the filter.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(recorder, filter);
        }
        // This needs an explicit intent; an implicit one throws NullPointerException here.
        String className = intent.getComponent().getClassName();
        ServiceController<? extends Service> controller = services.get(className);
        if (controller == null) {
            try {
                // create() runs onCreate once. Later intents for the class reuse this instance.
                controller = Robolectric.buildService(Class.forName(className).asSubclass(Service.class), intent).create();
            } catch (ClassNotFoundException e) {
                throw new IllegalArgumentException("No service " + className, e);
            }
            services.put(className, controller);
        }
        return controller;
    }

    /**
     * Hands the intent to its service's onStartCommand; an IntentService queues it on its worker.
     */
    static void start(Intent intent) {
        // Each start gets flags 0 and a new start id, beginning at 1.
        controller(intent).withIntent(intent).startCommand(0, ++startId);
    }

    /**
     * Runs the main looper, starts the services that were started meanwhile and waits for the
     * services' worker threads, until none has anything left to do.
     */
    static void runUntilIdle() {
        // The loop runs until one full pass starts no new service and leaves the main looper idle.
        boolean busy = true;
        while (busy) {
            // LocalBroadcastManager delivers through the main looper, so broadcasts are recorded
            // only when this runs.
            shadowOf(Looper.getMainLooper()).idle();
            busy = false;
            Intent started;
            // Services that a service started are taken from the application's queue and started
            // here, so they share the same controllers.
            while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
                start(started);
                busy = true;
            }
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                // Worker loopers whose thread has ended are skipped.
                if (looper != Looper.getMainLooper() && looper.getThread().isAlive()) {
                    shadowOf(looper).idle();
                }
            }
            // Work on the worker threads may post to the main looper, which needs another pass.
            busy |= !shadowOf(Looper.getMainLooper()).isIdle();
        }
    }

    /**
     * The last broadcast sent with the action, or null.
     */
    static Intent last(String action) {
        // The whole list is scanned so that the latest match wins.
        Intent found = null;
        for (Intent broadcast : broadcasts) {
            if (broadcast.getAction().equals(action)) {
                found = broadcast;
            }
        }
        return found;
    }

    /**
     * Destroys the running instance of a service class, as Android does when it stops.
     */
    static void stop(Class<? extends Service> serviceClass) {
        // Removing the entry makes the next start create a new instance.
        ServiceController<? extends Service> controller = services.remove(serviceClass.getName());
        if (controller != null) {
            controller.destroy();
        }
    }

    /**
     * Destroys the running services and forgets the broadcasts.
     */
    static void stopAll() {
        for (ServiceController<? extends Service> controller : services.values()) {
            controller.destroy();
        }
        services.clear();
        broadcasts.clear();
        // Unregistering and nulling the receiver makes the next controller() call register it
        // again and reinstall the executor.
        if (recorder != null) {
            LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).unregisterReceiver(recorder);
            recorder = null;
        }
    }
}

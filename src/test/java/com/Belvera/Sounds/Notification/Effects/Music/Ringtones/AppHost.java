/*
 * Drives the app inside Robolectric for the tests. The constructor clears statics left from an
 * earlier test, makes AsyncTasks synchronous and registers the .wav assets' durations with the
 * media shadows. It also creates each declared non-IntentService and registers its binder, when
 * onBind gives one. launch and start then hand control to run, which alternates idling the main
 * looper with delivering queued service starts until nothing is left. Services live in one map
 * keyed by class, so starts and binds reach the same instance.
 */
package com.Belvera.Sounds.Notification.Effects.Music.Ringtones;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.content.res.AssetFileDescriptor;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import androidx.test.platform.app.InstrumentationRegistry;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.BufferedInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

/**
 * Does the part of Android that Robolectric leaves out: it launches the launcher activity named in
 * the manifest, runs each service the app starts (one instance per class, an IntentService's work
 * on its own worker thread), connects each bindService to that instance's binder, plays the app's
 * audio assets for their real length, and idles the main looper until nothing is pending.
 * AsyncTasks run as soon as they are executed.
 */
final class AppHost {

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set by launch; tests use it to pause, stop and destroy the screen.
     */
    ActivityController<? extends Activity> controller;
    private final Map<Class<?>, Service> services = new HashMap<>();
    /**
     * Raised before each onStartCommand, so every start gets a new id, as on a device.
     */
    private int startId;
    /**
     * Every bind intent that Robolectric looked up, so run can skip the started-service entry that
     * each bind also leaves.
     */
    private final List<Intent.FilterComparison> binds = new ArrayList<>();

    AppHost() throws Exception {
        // The app's and the support library's statics outlive a test in Robolectric's sandbox; a new process starts bare.
        Audio532051_PlaylistManager.setCurrentPlaylist(null);
        // Nulling these makes the next getInstance build a fresh object instead of reusing the
        // previous test's.
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheInstances", null);
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        // Background work runs on the thread that calls execute; whatever a task posts to the main
        // thread runs at the next idle.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // A player given an asset's descriptor is keyed as "asset@" plus its start offset, for
        // example "asset@4096", the same key that assetSource builds.
        DataSource.setFileDescriptorTransform((descriptor, offset) -> "asset@" + offset);
        for (String asset : app.getAssets().list("")) {
            // Only .wav assets get a duration, read with javax.sound.
            if (asset.endsWith(".wav")) {
                try (AudioInputStream in = AudioSystem.getAudioInputStream(new BufferedInputStream(app.getAssets().open(asset)));
                     AssetFileDescriptor descriptor = app.getAssets().openFd(asset)) {
                    // Duration is frames over frame rate: 22050 frames at 44100 frames per second
                    // gives 500 ms.
                    int millis = (int) (in.getFrameLength() * 1000 / in.getFormat().getFrameRate());
                    ShadowMediaPlayer.addMediaInfo(assetSource(descriptor), new ShadowMediaPlayer.MediaInfo(millis, 0));
                }
            }
        }
        // Robolectric finds a binder by the whole bind intent; Android finds the service by its
        // component, so a bind with any action reaches the same instance. Robolectric also lists
        // a bind among the started services, which run() then leaves out.
        Map<Intent.FilterComparison, Object> bindings = new HashMap<Intent.FilterComparison, Object>() {
            @Override
            public Object getOrDefault(Object key, Object fallback) {
                // Recorded before the search, so run skips even a bind that finds no binder.
                binds.add((Intent.FilterComparison) key);
                ComponentName component = ((Intent.FilterComparison) key).getIntent().getComponent();
                for (Map.Entry<Intent.FilterComparison, Object> binding : entrySet()) {
                    // Matched on the component alone: a stored binding for a service answers a
                    // bind with any action or extras.
                    if (binding.getKey().getIntent().getComponent().equals(component)) {
                        return binding.getValue();
                    }
                }
                return fallback;
            }
        };
        // The overriding map takes the place of Robolectric's own before the loop below registers
        // the binders.
        ReflectionHelpers.setField(Shadow.extract(InstrumentationRegistry.getInstrumentation()),
                "serviceConnectionDataForIntent", bindings);
        ServiceInfo[] declared = app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_SERVICES).services;
        for (ServiceInfo info : declared) {
            Class<?> serviceClass = Class.forName(info.name);
            // IntentServices are only started, never bound, so they get no binder here.
            if (!IntentService.class.isAssignableFrom(serviceClass)) {
                // Creates the shared instance and calls onBind once, with a plain intent for the
                // class rather than a client's intent.
                IBinder binder = ((Service) service(serviceClass)).onBind(new Intent(app, serviceClass));
                if (binder != null) {
                    shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, serviceClass),
                            new ComponentName(app, serviceClass), binder);
                }
            }
        }
    }

    /**
     * The data source under which the media shadows know an asset.
     */
    static DataSource assetSource(AssetFileDescriptor descriptor) {
        return DataSource.toDataSource("asset@" + descriptor.getStartOffset());
    }

    @SuppressWarnings("unchecked")
    <T extends Activity> T launch() throws Exception {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        controller = Robolectric.buildActivity(
                (Class<T>) Class.forName(launch.getComponent().getClassName()), launch).setup();
        run();
        return (T) controller.get();
    }

    /**
     * Collects the local broadcasts with these actions.
     */
    List<Intent> record(String... actions) {
        final List<Intent> received = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
        return received;
    }

    /**
     * Starts the service with the intent, as the app would, and runs until the app settles.
     */
    void start(Intent intent) throws Exception {
        app.startService(intent);
        run();
    }

    @SuppressWarnings("unchecked")
    <T> T service(Class<T> serviceClass) {
        return (T) services.computeIfAbsent(serviceClass,
                c -> Robolectric.buildService((Class<? extends Service>) c).create().get());
    }

    /**
     * Starts each service the app asked for, in order, until the main looper has nothing due.
     */
    void run() throws Exception {
        // The cap turns services that keep starting each other into a failed test instead of a
        // hang.
        for (int i = 0; i < 10000; i++) {
            // Idling first lets queued local broadcasts and posted results run, and these may
            // start further services.
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(app).getNextStartedService();
            if (next == null) {
                return;
            }
            // remove drops one recorded bind whose intent is filter-equal, comparing action, data,
            // type, component and categories but not extras.
            if (binds.remove(new Intent.FilterComparison(next))) {
                continue;
            }
            Service service = (Service) service(Class.forName(next.getComponent().getClassName()));
            // For an IntentService this only queues the intent on its worker looper.
            service.onStartCommand(next, 0, ++startId);
            if (service instanceof IntentService) {
                // Idling the IntentService's own looper runs onHandleIntent now; the next
                // main-looper idle delivers any broadcasts it sends.
                shadowOf((Looper) ReflectionHelpers.getField(service, "mServiceLooper")).idle();
            }
        }
        throw new AssertionError("the app never settled");
    }
}

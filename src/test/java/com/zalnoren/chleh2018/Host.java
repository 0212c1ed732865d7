package com.zalnoren.chleh2018;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import radio.StubRadio;

/**
 * The host's part under Robolectric, shared by the tests and the start command: it binds and
 * starts the services the app asks for, runs started services, counts running AsyncTasks so it
 * can wait for them, and gives the media player the host's answers. It supplies nothing of the app.
 */
final class Host {
    static final int TRACK_MILLIS = 3000;
    private static StubRadio radio;

    final Application app = RuntimeEnvironment.getApplication();
    private final Map<Class<?>, Service> running = new HashMap<>();
    private final Map<Service, Integer> lastStartId = new HashMap<>();
    private final List<Intent> bindIntents = new ArrayList<>();
    private final AtomicInteger busyTasks = new AtomicInteger();
    private int startId;

    Host() {
        forgetBroadcastReceivers();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
        ShadowPausedAsyncTask.overrideExecutor(task -> {
            busyTasks.incrementAndGet();
            new Thread(() -> {
                try {
                    task.run();
                } finally {
                    busyTasks.decrementAndGet();
                }
            }).start();
        });
        bindable(new Intent("com.zalnoren.chleh2018.audio.action.START", null, app, AudioService.class));
        bindable(new Intent(app, AudioCacheService.class));
    }

    /** The support library's LocalBroadcastManager is a static singleton: without this, the receivers of earlier tests' screens stay registered. */
    private static void forgetBroadcastReceivers() {
        try {
            Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * The stub radio the shipped playlist links to, started once for the whole run. Each Robolectric
     * sandbox loads this class anew, so the JVM-wide mark is a system property; a later sandbox gets null.
     */
    static synchronized StubRadio radio() {
        if (radio == null && System.getProperties().putIfAbsent("stub.radio.started", "true") == null) {
            radio = StubRadio.start(Integer.getInteger("radio.port", StubRadio.DEFAULT_PORT));
        }
        return radio;
    }

    /** Robolectric finds a bound service by the binding intent, and also lists that intent as started. */
    private void bindable(Intent intent) {
        Class<? extends Service> type = serviceClass(intent);
        Service service = Robolectric.buildService(type).create().get();
        running.put(type, service);
        bindIntents.add(intent);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), service.onBind(intent));
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Service> serviceClass(Intent intent) {
        try {
            return (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    <T> T service(Class<T> type) {
        return type.cast(running.get(type));
    }

    /** Opens the screen the manifest's launcher intent names, and runs what it starts. */
    Audio494269 launch() throws Exception {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(type, launch).setup().get();
        run();
        return (Audio494269) activity;
    }

    /** Delivers started services' intents and runs the main looper until all is quiet. */
    void run() throws InterruptedException {
        long deadline = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent != null) {
                start(intent);
            } else if (busyTasks.get() == 0 && !stopFinished()) {
                shadowOf(Looper.getMainLooper()).idle();
                if (shadowOf(app).peekNextStartedService() == null) {
                    return;
                }
            } else {
                Thread.sleep(5);
            }
        }
        throw new AssertionError("the app did not settle");
    }

    private void start(Intent intent) {
        for (Intent bindIntent : bindIntents) {
            if (bindIntent.filterEquals(intent)) {
                return;
            }
        }
        Class<? extends Service> type = serviceClass(intent);
        Service service = running.get(type);
        if (service == null) {
            service = Robolectric.buildService(type, intent).create().get();
            running.put(type, service);
        }
        lastStartId.put(service, ++startId);
        service.onStartCommand(intent, 0, startId);
    }

    /** Destroys the IntentServices that handled their last intent; true while one still works. */
    private boolean stopFinished() {
        boolean working = false;
        for (Service service : running.values().toArray(new Service[0])) {
            if (service instanceof IntentService) {
                Integer last = lastStartId.get(service);
                if (shadowOf(service).isStoppedBySelf() && last != null && shadowOf(service).getStopSelfId() == last) {
                    running.values().remove(service);
                    lastStartId.remove(service);
                    service.onDestroy();
                } else {
                    working = true;
                }
            }
        }
        return working;
    }
}

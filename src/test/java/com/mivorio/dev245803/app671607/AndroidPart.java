package com.mivorio.dev245803.app671607;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowService;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

/**
 * Android's part, which Robolectric leaves out: startService and bindService are only recorded
 * there. This creates a started service and delivers its intents to onStartCommand (an
 * IntentService then runs its worker for real), destroys it once it has stopped itself, connects
 * bindings to the real services' binders, runs the main looper so that broadcasts arrive, gives
 * MediaPlayer a media info (a minute long) for every data source, and mounts external storage as
 * a device has it. It also brings up the podcast host stand-in.
 */
final class AndroidPart {
    static final String HOST = "http://localhost:8765/";
    private static Process host;

    final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private final Map<String, Integer> latestStartIds = new HashMap<>();
    private final Set<String> bound = new HashSet<>();
    private int startId;

    AndroidPart() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        bindable(AudioCacheService.class, "com.mivorio.dev245803.app671607.AudioCache.action.START");
        bindable(AudioService.class, "com.mivorio.dev245803.app671607.audio.action.START", AudioService.ACTION_PLAY);
    }

    /** Starts the activity that the manifest names as the launcher, as Android's home screen does. */
    android.app.Activity launch() throws ClassNotFoundException {
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends android.app.Activity> type = Class.forName(intent.getComponent().getClassName())
                .asSubclass(android.app.Activity.class);
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    <T extends Service> T service(Class<T> type) {
        return type.cast(controller(type.getName()).get());
    }

    private ServiceController<? extends Service> controller(String className) {
        return services.computeIfAbsent(className, name -> {
            try {
                return Robolectric.buildService(Class.forName(name).asSubclass(Service.class)).create();
            } catch (ClassNotFoundException e) {
                throw new IllegalArgumentException(e);
            }
        });
    }

    private void bindable(Class<? extends Service> type, String... actions) {
        Service service = service(type);
        bound.add(type.getName());
        for (String action : actions) {
            Intent intent = new Intent(action, null, app, type);
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                    new ComponentName(app, type), service.onBind(intent));
        }
    }

    /** Delivers started services and runs the main looper until done says so, for 10 s at most. */
    void settle(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            Intent intent;
            destroyStopped();
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                String name = intent.getComponent().getClassName();
                latestStartIds.put(name, ++startId);
                controller(name).withIntent(intent).startCommand(0, startId);
                destroyStopped();
            }
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Android did not settle");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Destroys each service that is not bound and has stopped itself, as Android does: at once
     * for stopSelf(), and for stopSelf(startId) only when startId is the latest it was given.
     * The next start creates a new instance.
     */
    private void destroyStopped() {
        services.entrySet().removeIf(entry -> {
            ShadowService service = shadowOf(entry.getValue().get());
            if (bound.contains(entry.getKey()) || !service.isStoppedBySelf()) {
                return false;
            }
            int stopId = service.getStopSelfId();
            ReflectionHelpers.setField(service, "selfStopped", false);
            ReflectionHelpers.setField(service, "stopSelfId", 0);
            if (stopId != 0 && stopId != latestStartIds.get(entry.getKey())) {
                return false;
            }
            entry.getValue().destroy();
            return true;
        });
    }

    /** Records the broadcasts with these actions, in the order they come. */
    List<Intent> record(String... actions) {
        List<Intent> received = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter, Context.RECEIVER_NOT_EXPORTED);
        return received;
    }

    static boolean has(List<Intent> received, String action) {
        return received.stream().anyMatch(i -> action.equals(i.getAction()));
    }

    /** Serves stubs/podcast on loopback, as the README's command does. */
    static synchronized void startHost() {
        if (host == null || !host.isAlive()) {
            try {
                host = new ProcessBuilder("bash", "stubs/podcast/serve.sh").inheritIO().start();
                Runtime.getRuntime().addShutdownHook(new Thread(host::destroy));
            } catch (IOException e) {
                throw new AssertionError(e);
            }
        }
        for (int i = 0; i < 200; i++) {
            try (Socket socket = new Socket("127.0.0.1", 8765)) {
                return;
            } catch (IOException e) {
                sleep(25);
            }
        }
        throw new AssertionError("the podcast host did not start");
    }

    static synchronized void stopHost() {
        if (host != null) {
            host.destroy();
            try {
                host.waitFor();
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            host = null;
        }
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}

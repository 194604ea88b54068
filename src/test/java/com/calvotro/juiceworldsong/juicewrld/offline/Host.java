package com.calvotro.juiceworldsong.juicewrld.offline;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;

/**
 * Does the host's part that Robolectric leaves out: it binds the cache service and runs the
 * services the app starts, IntentServices through onHandleIntent, others through onStartCommand.
 */
final class Host {
    final Application app = RuntimeEnvironment.getApplication();
    final AudioCacheService cacheService;
    AudioService audioService;

    Host() throws ReflectiveOperationException {
        // The app's statics outlive a test; LocalBroadcastManager's instance would keep the
        // receivers of earlier tests' services.
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        // Static field, so no target object.
        instance.set(null, null);
        ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
        cacheService = controller.get();
        // Any bindService call to the cache service gets this binder, so the screen and the tests
        // share one instance.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioCacheService.class), cacheService.onBind(null));
    }

    /**
     * Runs every started service and idles the main looper until nothing is left.
     */
    void runServices() throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        // Each run can start more services; idling after it queues them, and the loop ends when
        // the queue is empty.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            run(intent);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @SuppressWarnings("unchecked")
    void run(Intent intent) throws Exception {
        Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
        if (type == AudioCacheService.class) {
            // Robolectric lists the screen's bind intent, which has no action, among the started ones.
            if (intent.getAction() != null) {
                // The action check keeps the bind intent from being treated as a command.
                cacheService.onStartCommand(intent, 0, 1);
            }
        } else if (IntentService.class.isAssignableFrom(type)) {
            IntentService service = Robolectric.buildIntentService((Class<? extends IntentService>) type, intent).create().get();
            // onHandleIntent is protected; it must be declared in the service class itself, and it
            // runs on this thread, not on a worker.
            Method handle = type.getDeclaredMethod("onHandleIntent", Intent.class);
            handle.setAccessible(true);
            handle.invoke(service, intent);
        } else {
            // One AudioService instance serves every intent, so its player carries over between
            // play and stop.
            if (audioService == null) {
                // Any other service that isn't an IntentService is expected to be an AudioService;
                // anything else fails the cast.
                audioService = (AudioService) Robolectric.buildService(type).create().get();
            }
            audioService.onStartCommand(intent, 0, 1);
        }
    }

    /**
     * Idles the main looper until the condition holds, for work on other threads; ten seconds at most.
     */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // 1000 rounds of 10 ms is the ten seconds; on timeout it returns quietly, so callers
        // assert afterwards.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}

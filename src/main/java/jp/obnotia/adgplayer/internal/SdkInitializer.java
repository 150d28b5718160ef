/*
 * prepare runs once per process and queues the user-agent read on a single-thread executor;
 * initialize queues a task behind it that posts the callback to the main thread, and isInitialized
 * says whether the read has finished. Because the executor runs tasks in the order queued,
 * anything queued after prepare sees the user agent set, which is how a deferred load can wait for
 * setup.
 */
package jp.obnotia.adgplayer.internal;

import android.app.Activity;
import android.content.Context;
import android.webkit.WebSettings;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The SDK's one-time setup, run off the main thread: it reads the device's user agent, which the
 * engine sends on its ad requests.
 */
public class SdkInitializer {
    public interface InitFinishCallback {
        void finishProcess();
    }

    // One thread, so work queued by initialize runs after the setup that prepare queued.
    private static final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Read and written only under the class lock in prepare, so concurrent calls queue the read
     * once.
     */
    private static boolean prepared = false;
    /**
     * volatile because it is written on the executor thread and read from load threads and from
     * isInitialized.
     */
    private static volatile String userAgent = null;

    public static synchronized void prepare(Context context) {
        if (prepared) {
            return;
        }
        prepared = true;
        final Context appContext = context.getApplicationContext();
        executor.execute(new Runnable() {
            @Override
            public void run() {
                userAgent = WebSettings.getDefaultUserAgent(appContext);
            }
        });
    }

    public static boolean isInitialized() {
        return userAgent != null;
    }

    /**
     * Calls the callback on the main thread once the setup has finished.
     */
    public static void initialize(final Activity activity, final InitFinishCallback callback) {
        prepare(activity);
        executor.execute(new Runnable() {
            @Override
            public void run() {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        callback.finishProcess();
                    }
                });
            }
        });
    }

    public static String getUserAgent() {
        return userAgent;
    }
}

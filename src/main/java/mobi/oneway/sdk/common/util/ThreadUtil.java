/*
 * Dispatches work either to the main thread, through a Handler on the main looper, or to a shared
 * cached thread pool for background work.
 */
package mobi.oneway.sdk.common.util;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ThreadUtil {
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * The cached pool creates threads as needed and reuses idle ones, with no upper bound.
     */
    private static final ExecutorService executor = Executors.newCachedThreadPool();

    /**
     * 在主线程队列中执行
     */
    public static void post(Runnable runnable) {
        // Always queues, even when called on the main thread, so the runnable runs after the
        // current message finishes.
        mainHandler.post(runnable);
    }

    /**
     * 在主线程执行，已在主线程时立即执行
     */
    public static void runOnUiThread(Runnable runnable) {
        // Comparing loopers tells whether the caller is already on the main thread.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            post(runnable);
        }
    }

    /**
     * 在后台线程执行
     */
    public static void execute(Runnable runnable) {
        executor.execute(runnable);
    }
}

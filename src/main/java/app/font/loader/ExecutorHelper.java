/*
 * Background execution for font loads. createExecutor builds a pool of at most one named thread,
 * execute runs a Callable there and posts the result back to the caller's looper, and
 * executeAndWait blocks the caller for the result, with a timeout.
 */
package app.font.loader;

import android.os.Handler;
import android.os.Looper;
import android.os.Process;

import androidx.core.util.Consumer;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Runs font loads off the calling thread for FontRequestLoader.
 */
final class ExecutorHelper {
    private ExecutorHelper() {
    }

    /**
     * One thread at most, named threadName, run at the given Process priority; it ends after
     * keepAliveMillis without work.
     */
    static ExecutorService createExecutor(final String threadName, final int priority,
                                          int keepAliveMillis) {
        // With a core size of zero and an unbounded queue the pool never grows past one worker, so
        // tasks run one at a time in submission order, and the idle worker exits after the
        // keep-alive.
        return new ThreadPoolExecutor(0, 1, keepAliveMillis, TimeUnit.MILLISECONDS,
                new LinkedBlockingDeque<Runnable>(), runnable -> new Thread(() -> {
                    // Set inside the new thread because setThreadPriority applies to the thread
                    // that calls it.
                    Process.setThreadPriority(priority);
                    runnable.run();
                }, threadName));
    }

    /**
     * Runs callable on executor and hands its result (null if it threw) to consumer on the
     * calling thread's looper, or the main looper if the calling thread has none.
     */
    static <T> void execute(Executor executor, final Callable<T> callable,
                            final Consumer<T> consumer) {
        Looper looper = Looper.myLooper();
        // The looper is read here, on the calling thread; read inside the task it would be the
        // worker's.
        final Handler handler = new Handler(looper != null ? looper : Looper.getMainLooper());
        executor.execute(() -> {
            T result;
            try {
                result = callable.call();
            } catch (Exception e) {
                // Any exception is dropped, so the consumer cannot tell a failure from a null
                // result.
                result = null;
            }
            final T reply = result;
            handler.post(() -> consumer.accept(reply));
        });
    }

    /**
     * Runs callable on executor and waits for it; a timeout is thrown as InterruptedException.
     */
    static <T> T executeAndWait(ExecutorService executor, Callable<T> callable,
                                int timeoutMillis) throws InterruptedException {
        try {
            return executor.submit(callable).get(timeoutMillis, TimeUnit.MILLISECONDS);
        } catch (ExecutionException e) {
            throw new RuntimeException(e);
        } catch (TimeoutException e) {
            // The submitted task is not cancelled and may still finish later.
            throw new InterruptedException("timeout");
        }
    }
}

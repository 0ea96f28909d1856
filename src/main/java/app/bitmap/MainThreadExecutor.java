/*
 * An Executor that posts each Runnable to a Handler on the main looper. Companion.getInstance
 * lazily creates one shared instance and returns it on later calls.
 */
package app.bitmap;

import android.os.Handler;
import android.os.Looper;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import java.util.concurrent.Executor;

public final class MainThreadExecutor implements Executor {
    public static final MainThreadExecutor.Companion Companion = new MainThreadExecutor.Companion(null);
    private static MainThreadExecutor instance;
    private final Handler handler = new Handler(Looper.getMainLooper());

    @Override
    public void execute(Runnable r) {
        Intrinsics.checkNotNullParameter(r, "r");
        // post queues r even when execute is called on the main thread, so the task never runs
        // inline.
        this.handler.post(r);
    }

    public static final MainThreadExecutor getInstance() {
        return instance;
    }

    public static final void setInstance(MainThreadExecutor executor) {
        instance = executor;
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }

        /**
         * Creates the shared executor on the first call; later calls return the same object.
         */
        public final MainThreadExecutor getInstance() {
            if (MainThreadExecutor.getInstance() == null) {
                MainThreadExecutor.setInstance(new MainThreadExecutor());
            }

            MainThreadExecutor executor = MainThreadExecutor.getInstance();
            Intrinsics.checkNotNull(executor);
            return executor;
        }
    }
}

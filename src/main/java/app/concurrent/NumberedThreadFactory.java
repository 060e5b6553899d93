package app.concurrent;

import com.google.android.gms.common.internal.Preconditions;

import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A ThreadFactory that names each thread created from it with a running index.
 */
public class NumberedThreadFactory implements ThreadFactory {

    /**
     * The counter belongs to each factory instance, so two factories with the same prefix both
     * start at 0.
     */
    private final AtomicInteger threadCount;

    private final ThreadFactory defaultThreadFactory = Executors.defaultThreadFactory();

    private final String name;

    /**
     * Creates a factory
     *
     * @param name the name prefix of threads created from this factory. The suffix is an
     *             auto-incrementing index (0, 1, 2, ...).
     */
    public NumberedThreadFactory(String name) {
        threadCount = new AtomicInteger();
        Preconditions.checkNotNull(name, "Name must not be null");
        this.name = name;
    }

    /**
     * Creates a new thread from the default thread factory. This thread wraps the {@code runnable}
     * passed and adds the thread priority setting.
     */
    @Override
    public final Thread newThread(Runnable runnable) {
        // The wrapper sets the thread's priority before the task runs.
        Thread thread = defaultThreadFactory.newThread(new BackgroundPriorityRunnable(runnable,
                0));
        // getAndIncrement gives each concurrent caller a distinct index. For the prefix "io",
        // threads are named "io[0]", "io[1]" and so on. The index wraps to negative after
        // Integer.MAX_VALUE.
        final int idx = threadCount.getAndIncrement();
        thread.setName(name + "[" + idx + "]");
        return thread;
    }
}

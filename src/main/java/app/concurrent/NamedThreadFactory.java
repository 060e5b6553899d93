package app.concurrent;

import com.google.android.gms.common.internal.Preconditions;

import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * A ThreadFactory that gives every thread created from it the same name.
 */
public class NamedThreadFactory implements ThreadFactory {

    /**
     * Threads are created by the default factory and then renamed, so its usual pool-and-thread
     * name is replaced.
     */
    private final ThreadFactory defaultThreadFactory = Executors.defaultThreadFactory();

    private final String name;

    /**
     * Creates a factory
     *
     * @param name the name of threads created from this factory.
     */
    public NamedThreadFactory(String name) {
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
        // Every thread from this factory gets the same name, so names cannot tell threads apart.
        thread.setName(name);
        return thread;
    }
}

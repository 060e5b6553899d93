package executor;

import java.util.concurrent.Executor;

/**
 * An internal {@link Executor} that runs tasks directly on the calling thread.
 */
final class DirectExecutor implements Executor {
    public static final DirectExecutor INSTANCE = new DirectExecutor();

    private DirectExecutor() {
    }

    @Override
    public void execute(Runnable runnable) {
        // The task runs synchronously, so anything it throws propagates to the caller of execute.
        runnable.run();
    }
}

package app.concurrent;

/**
 * Wraps a task so that it runs at the default thread priority.
 */
final class BackgroundPriorityRunnable implements Runnable {

    private final Runnable runnable;

    public BackgroundPriorityRunnable(Runnable runnable, int unused) {
        this.runnable = runnable;
    }

    @Override
    public final void run() {
        // Runs the wrapped task at the default thread priority.
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_DEFAULT);
        // Priority is set on the running thread first, so the task never runs at a priority
        // inherited from the creating thread.
        runnable.run();
    }
}

/*
 * Runs each submitted task by posting it to a handler built on the given looper, so tasks execute
 * on that looper's thread in the order they are posted.
 */
package app.concurrent;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.internal.common.zzi;

import java.util.concurrent.Executor;

public class MainThreadExecutor implements Executor {
    private final Handler handler;

    public MainThreadExecutor(Looper mainLooper) {
        handler = new zzi(mainLooper);
    }

    @Override
    public final void execute(Runnable runnable) {
        handler.post(runnable);
    }
}

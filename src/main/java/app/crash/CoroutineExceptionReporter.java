/*
 * Reports exceptions from coroutines to the platform's uncaught-exception pre-handler, but only on
 * API levels 26 and 27; on any other level handleException does nothing. The pre-handler getter is
 * found on Thread by reflection the first time it is needed. The result, the method or null, is
 * cached in a volatile field. The instance itself serves as the "not looked up yet" marker, so a
 * cached null still means "lookup done, nothing found".
 */
package app.crash;

import android.os.Build;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import kotlin.coroutines.AbstractCoroutineContextElement;
import kotlin.coroutines.CoroutineContext;

import kotlinx.coroutines.CoroutineExceptionHandler;

public final class CoroutineExceptionReporter extends AbstractCoroutineContextElement implements CoroutineExceptionHandler {

    // Holds this instance until the reflective lookup has run, then the found method or null.
    private volatile Object preHandler;


    public CoroutineExceptionReporter() {
        super(CoroutineExceptionHandler.Key);
        // Null cannot serve as the "not looked up" marker, because null is a valid cached result
        // meaning the getter was not found.
        this.preHandler = this;
    }

    private final Method getPreHandler() {
        Object current = this.preHandler;
        // Any value other than this means the lookup already ran, so the cached method or the
        // cached null is returned without repeating the reflection.
        if (current != this) {
            return (Method) current;
        }
        Method method;
        try {
            Method getUncaughtExceptionPreHandler = Thread.class.
                    getDeclaredMethod("getUncaughtExceptionPreHandler", null);
            // Only a public static method is kept, because it is later invoked with a null
            // receiver.
            method = (Modifier.isPublic(getUncaughtExceptionPreHandler.getModifiers()) &&
                    Modifier.isStatic(getUncaughtExceptionPreHandler.getModifiers()))
                    ? getUncaughtExceptionPreHandler : null;
        } catch (Throwable th) {
            // Any failure, such as the method being absent, caches null so that later calls skip
            // the reflective lookup.
            method = null;
        }
        this.preHandler = method;
        return method;
    }

    @Override
    public void handleException(CoroutineContext context, Throwable exception) {
        Object systemHandler;
        int sdkInt = Build.VERSION.SDK_INT;
        // Forward to the platform's uncaught-exception pre-handler on API 26 and 27.
        if (26 <= sdkInt && sdkInt < 28) {
            Method getPreHandler = getPreHandler();
            Object obj = null;
            if (getPreHandler != null) {
                try {
                    // Static method, so the receiver is null; checked reflection failures are
                    // rethrown unchecked.
                    systemHandler = getPreHandler.invoke(null);
                } catch (IllegalAccessException | InvocationTargetException e) {
                    throw new RuntimeException(e);
                }
            } else {
                systemHandler = null;
            }
            // A null result or an object of another type leaves obj null, so nothing is reported.
            if (systemHandler instanceof Thread.UncaughtExceptionHandler) {
                obj = systemHandler;
            }
            Thread.UncaughtExceptionHandler uncaughtExceptionHandler = (Thread.UncaughtExceptionHandler) obj;
            if (uncaughtExceptionHandler != null) {
                Thread currentThread = Thread.currentThread();
                // The exception is attributed to whichever thread is running the coroutine at this
                // point.
                uncaughtExceptionHandler.uncaughtException(currentThread, exception);
            }
        }
    }
}

/*
 * Static fallbacks shaped like RequestGateway calls, each taking the gateway as its first
 * argument. Each method ignores all of its arguments. Those returning long give
 * Vector2Math.Companion.zero(). Those returning Object box Velocity.Companion.zero(). awaitRetry
 * and awaitResult just delegate to awaitTimeout and awaitSignal, so each pair returns the same
 * value.
 */
package app.retry;

import motion.Velocity;

import geometry.Vector2Math;

import kotlin.coroutines.Continuation;

/**
 * Default results for {@link RequestGateway} methods.
 */
public abstract class SuspendStubs {

    public static long elapsedMillis(RequestGateway gateway,
                                     long requestId,
                                     long timeoutMillis,
                                     int attempt) {
        return Vector2Math.Companion.zero();
    }

    public static long retryDelay(RequestGateway gateway, long requestId, int attempt) {
        return Vector2Math.Companion.zero();
    }

    public static Object awaitRetry(RequestGateway gateway,
                                    long requestId,
                                    Continuation continuation) {
        // Delegating keeps awaitRetry's result identical to awaitTimeout's.
        return awaitTimeout(gateway, requestId, continuation);
    }

    public static Object awaitSignal(RequestGateway gateway,
                                     long requestId,
                                     long timeoutMillis,
                                     Continuation continuation) {
        // Boxed so the value fits the Object return type used by the Continuation-style signature.
        return Velocity.box(Velocity.Companion.zero());
    }

    public static Object awaitResult(RequestGateway gateway,
                                     long requestId,
                                     long timeoutMillis,
                                     Continuation continuation) {
        return awaitSignal(gateway, requestId, timeoutMillis, continuation);
    }

    public static Object awaitTimeout(RequestGateway gateway,
                                      long requestId,
                                      Continuation continuation) {
        return Velocity.box(Velocity.Companion.zero());
    }
}

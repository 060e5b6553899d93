/*
 * Retry timing contract per request id: two methods compute delays, and two take a Continuation
 * and return an Object.
 */
package app.retry;

import kotlin.coroutines.Continuation;

public interface RequestGateway {

    long computeDelay(long requestId, long timeoutMillis, int attemptCount);

    Object awaitCompletion(
            long requestId,
            long timeoutMillis,
            Continuation continuation);

    long nextDelay(long requestId, int attemptCount);

    Object awaitCancel(
            long requestId,
            Continuation continuation);
}

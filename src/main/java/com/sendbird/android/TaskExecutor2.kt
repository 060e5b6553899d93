/*
 * Wraps an ExecutorService so callers can submit CallableTask or CallableJob work only while it
 * still runs, and offers already-finished futures for code that needs a Future without scheduling
 * anything. Submitting after shutdown or termination throws RuntimeException before the executor
 * is reached.
 */
package com.sendbird.android

import java.util.concurrent.ExecutorService
import java.util.concurrent.Future
import java.util.concurrent.TimeUnit

/**
 * Submits tasks to the given [ExecutorService].
 */
internal class TaskExecutor2(private val executorService: ExecutorService) {
    /**
     * Submits [task] to the executor.
     */
    fun submitTask(task: CallableTask<out Any>): Future<*> {
        if (!isRunning()) throw RuntimeException("Task has been terminated")

        return executorService.submit(task.callable)
    }

    fun submitJob(task: CallableJob<out Any>): Future<*> {
        if (!isRunning()) throw RuntimeException("Task has been terminated")

        return executorService.submit(task.callable)
    }

    fun setAllowCoreTimeout(value: Boolean) {
        // Has an effect only when the wrapped executor is a CoreTimeoutExecutor; for any other
        // executor the call does nothing.
        if (executorService is CoreTimeoutExecutor) executorService.setAllowCoreTimeout(value)
    }

    fun isRunning() = !executorService.isShutdown && !executorService.isTerminated

    fun shutdown() {
        // A normal shutdown: tasks already queued still run, but later submits throw.
        if (isRunning()) executorService.shutdown()
    }

    companion object {
        @JvmStatic
        fun submitEmpty(): Future<*> {
            return submitValue(null)
        }

        // Returns an already completed future holding the given value.
        @JvmStatic
        fun submitValue(value: Any?): Future<*> {
            // The future cannot be cancelled, and both get variants return the value at once,
            // ignoring the timeout.
            return object : Future<Any?> {
                override fun cancel(mayInterruptIfRunning: Boolean): Boolean = false
                override fun isCancelled(): Boolean = false
                override fun isDone(): Boolean = true
                override fun get(): Any? = value
                override fun get(timeout: Long, unit: TimeUnit): Any? = value
            }
        }
    }
}

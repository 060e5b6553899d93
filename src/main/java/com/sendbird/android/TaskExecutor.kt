/*
 * Submits both job and result tasks to one shared executor and returns the Future for each
 * submission.
 */
package com.sendbird.android

import concurrency.ExecutorPool
import java.util.concurrent.ExecutorService
import java.util.concurrent.Future

internal class TaskExecutor {
    companion object {
        /**
         * Built once when the companion loads, so tasks from both submit methods share one
         * executor.
         */
        private val taskExecutor: ExecutorService = ExecutorPool.newExecutor(5, "a-t-q")

        @JvmStatic
        fun submitTask(task: JobResultTask): Future<*> {
            return taskExecutor.submit(task.callable)
        }

        @JvmStatic
        fun submitJob(task: JobTask): Future<*> {
            return taskExecutor.submit(task.callable)
        }
    }
}

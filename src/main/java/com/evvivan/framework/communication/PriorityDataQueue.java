package com.evvivan.framework.communication;

import android.os.Message;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 Queue for tasks which have priority and are processed first.
 They are processed one after the other without any delays.

 Errors are handled via callbacks on the {@link CommunicationTask} object. A failed task
 is not put back into the queue.
 */
public class PriorityDataQueue {

    /**
     * The list is static, so tasks survive replacement of the queue in startService. Tasks are
     * added on the callers' threads while the service's thread polls them, so it is a
     * CopyOnWriteArrayList, as in SendDataQueue.
     */
    private static final CopyOnWriteArrayList queue = new CopyOnWriteArrayList();

    /**
     This is the main processing method that handles all the tasks inside the queue. It runs
     till {@link #isEmpty()} is true and rethrows the first error.
     */
    public void processAll() throws CommunicationException {
        while (!isEmpty()) {
            // The task is polled before it executes, so a failed task is dropped and not retried.
            CommunicationTask task = poll();
            try {
                // The network is checked for each task. Without a network, the polled task fails
                // with code -101.
                if (!NetworkUtils.isNetworkAvailable()) {
                    throw new CommunicationException(-101, CommunicationService.config.getNoNetworkMessage());
                }
                task.execute();
                // Report success to the task's handler.
                if (task.handler != null) {
                    Message message = new Message();
                    message.what = 1;
                    task.handler.sendMessage(message);
                }
            } catch (Exception e) {
                // The handler message is sent before onException. The rethrow stops the loop, and
                // the remaining tasks wait for the next pass.
                if (task.handler != null) {
                    Message message = new Message();
                    message.what = 0;
                    message.obj = e;
                    task.handler.sendMessage(message);
                }
                task.onError(e);
                throw e;
            }
        }
    }

    /**
     Checks if the queue is empty.

     @return boolean true if the queue is empty.
     */
    public boolean isEmpty() {
        return queue.isEmpty();
    }

    /**
     Add a task to the tail of the queue.

     @param task Task being added to the queue.
     */
    void add(PriorityRequest task) {
        queue.add(task);
    }

    /**
     Remove the head of the queue and returns it. The return value can be null.

     @return The {@link CommunicationTask} at the head of the queue.
     */
    PriorityRequest poll() {
        if (!queue.isEmpty()) {
            return (PriorityRequest) queue.remove(0);
        }
        return null;
    }

    /**
     Number of requests pending in the queue.

     @return Number of requests that are in the queue.
     */
    public int size() {
        return queue.size();
    }
}

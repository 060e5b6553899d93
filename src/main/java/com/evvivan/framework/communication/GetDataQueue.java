package com.evvivan.framework.communication;

import android.os.Message;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 Queue for the tasks of the Communication service which are neither send data nor
 priority requests.
 */
public class GetDataQueue {

    /**
     * The list is static, so every GetDataQueue instance shares the same pending tasks. Tasks are
     * added on the callers' threads while the service's thread polls and scans them, so it is a
     * CopyOnWriteArrayList, as in SendDataQueue.
     */
    private static final CopyOnWriteArrayList queue = new CopyOnWriteArrayList();

    /**
     This is the main processing method that handles all the tasks inside the queue. It runs
     till {@link #isEmpty()} is true and rethrows the first error.
     */
    public void processAll() throws CommunicationException {
        while (!isEmpty()) {
            // The task is removed before it executes, so a failed task is dropped and not retried.
            CommunicationTask task = poll();
            try {
                // The network is checked for each task. If it drops midway, the polled task fails
                // with -101 and the rest stay queued.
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
                // The handler is notified first, then onException runs, then the error is
                // rethrown. Processing stops there, and the service counts the error and backs
                // off.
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
     * Matches subclasses of cls as well.
     */
    boolean containsType(Class cls) {
        if (isEmpty()) {
            return false;
        }
        for (Object request : queue) {
            CommunicationTask task = (CommunicationTask) request;
            if (cls.isInstance(task)) {
                return true;
            }
        }
        return false;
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
    void add(CommunicationTask task) {
        queue.add(task);
    }

    /**
     Remove the head of the queue and returns it. The return value can be null.

     @return The {@link CommunicationTask} at the head of the queue.
     */
    CommunicationTask poll() {
        if (!queue.isEmpty()) {
            return (CommunicationTask) queue.remove(0);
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

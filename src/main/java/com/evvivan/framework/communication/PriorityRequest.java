package com.evvivan.framework.communication;

/**
 This class should be used by tasks which need to be processed before the
 {@link SendDataRequest} and other {@link CommunicationTask} queues. These
 tasks are processed in order and are independent of any data or send data tasks.
 <p>Note, these tasks can be processed even when isSyncRequired is false.</p>
 */
public abstract class PriorityRequest extends CommunicationTask {

    /**
     Instantiate a new instance of this class. The optional {@link CommunicationHandler}
     receives the result of this request.
     */
    @SuppressWarnings("unused")
    public PriorityRequest(String tag, CommunicationHandler handler) {
        // enqueue routes every PriorityRequest to the priority queue, which runs first on each
        // pass. If the handler is null, no result messages are sent.
        super(tag, handler);
    }

}

package com.evvivan.framework.communication;

/**
 * A {@link ClassCallback} under the name that screens implement to hear of finished sync tasks.
 */
public interface CommunicationListener extends ClassCallback
{
}

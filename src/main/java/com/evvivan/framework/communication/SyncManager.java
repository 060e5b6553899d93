package com.evvivan.framework.communication;

/**
 * The sync cycle's listener registry, which the communication service keeps.
 */
public final class SyncManager
{

    private SyncManager()
    {
    }

    public static CommunicationService getInstance()
    {
        return CommunicationService.getInstance();
    }
}

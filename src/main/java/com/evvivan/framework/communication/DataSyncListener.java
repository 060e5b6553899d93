package com.evvivan.framework.communication;

/**
 * Told which sync task class has finished; registered through {@link SyncManager}.
 */
public interface DataSyncListener extends ClassCallback
{

    void onDataSynced(Class syncedClass);

    @Override
    default void onClass(Class<?> clazz)
    {
        onDataSynced(clazz);
    }
}

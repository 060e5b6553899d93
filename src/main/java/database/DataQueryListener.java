package database;

import java.util.ArrayList;

/**
 * Receives the result of an asynchronous query, on the database thread. Callers implement the
 * callbacks under several names; each call leads on to the next name, so whichever one a listener
 * implements is reached.
 */
public interface DataQueryListener<T>
{

    default void onQueryResult(ArrayList<T> results)
    {
        onResult(results);
    }

    default void onResult(ArrayList<T> results)
    {
        onRecordsLoaded(results);
    }

    default void onRecordsLoaded(ArrayList<T> results)
    {
        onDataLoaded(results);
    }

    default void onDataLoaded(ArrayList<T> results)
    {
        onVehicleListLoaded(results);
    }

    default void onVehicleListLoaded(ArrayList<T> results)
    {
        onRewardsLoaded(results);
    }

    default void onRewardsLoaded(ArrayList<T> results)
    {
        onScoresLoaded(results);
    }

    default void onScoresLoaded(ArrayList<T> results)
    {
    }

    default void onQueryEmpty()
    {
        onNoData();
    }

    default void onNoData()
    {
    }

    default void onQueryError(Exception e)
    {
        onError(e);
    }

    default void onError(Exception e)
    {
        onSyncError(e);
    }

    default void onSyncError(Exception e)
    {
        onQueryFailed(e);
    }

    default void onQueryFailed(Exception e)
    {
        onReadError(e);
    }

    default void onReadError(Exception e)
    {
        onRewardsError(e);
    }

    default void onRewardsError(Exception e)
    {
    }

    default void onQueryCancelled()
    {
    }

    /**
     * The query has started.
     */
    default void onProgress()
    {
        onSyncStarted();
    }

    default void onSyncStarted()
    {
        onQueryStarted();
    }

    default void onQueryStarted()
    {
    }

    /**
     * The query has ended, with or without a result.
     */
    default void onComplete()
    {
        onRefreshComplete();
    }

    default void onRefreshComplete()
    {
        onDataRefreshed();
    }

    default void onDataRefreshed()
    {
        refreshData();
    }

    default void refreshData()
    {
        onRefresh();
    }

    default void onRefresh()
    {
        onPairingCleared();
    }

    default void onPairingCleared()
    {
    }
}

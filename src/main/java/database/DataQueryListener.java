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
    }

    default void onQueryCancelled()
    {
    }

    default void onProgress()
    {
    }

    default void onComplete()
    {
    }
}

package com.evvivan.framework.communication;

import java.io.ByteArrayOutputStream;
import java.net.HttpURLConnection;
import java.util.List;
import java.util.Map;

/**
 This interface defines a contract between the application and {@link CommunicationService}.
 An implementation is passed to {@link CommunicationService#setup(CommunicationConfig)}.
 */
public interface CommunicationConfig {

    /**
     Returns the names of the server environments.
     */
    String[] getEnvironments();

    /**
     This should return the sync interval in milliseconds.
     */
    long getSyncIntervalMillis();

    /**
     This should return a {@link List} with {@link CommunicationTask} classes which are
     performed as part of the sync cycle.
     */
    List getSyncTasks();

    /**
     This should return the {@link Class} object corresponding to the
     {@link CommunicationTask} class which has a tag property matching the {@link String}
     parameter passed to this method.

     @param tag Tag of the {@link CommunicationTask} whose class needs to be returned.
     @return A {@link Class} object corresponding to the {@link CommunicationTask}
     class which has a tag property matching the {@link String}
     parameter passed to this method.
     */
    Class getClassForTag(String tag);

    /**
     This method can be used to report errors coming from the communication framework.

     @param clazz   Identifies the kind of error.
     @param message Message/details of the error.
     @param t       The Exception itself, may be null.
     */
    @SuppressWarnings("unused")
    void reportError(String clazz, String message, Throwable t);

    /**
     This should contain any modifications required to be done to the {@link HttpURLConnection}
     object before processing the request for the given {@link CommunicationTask}.
     */
    void prepareConnection(HttpURLConnection connection, CommunicationTask task);

    /**
     This method should handle the response received by the communication service for
     a particular request.

     @param task     CommunicationTask whose request was sent.
     @param code     HTTP Response code for the request
     @param response ByteArrayOutputStream containing the bytes received from the server.
     @param message  Exception message if We encounter an error.
     */
    void handleResponse(CommunicationTask task, int code, ByteArrayOutputStream response, String message) throws CommunicationException;

    /**
     This method should be used by the class that implements the
     CommunicationConfig interface to apply headers.
     */
    void applyHeaders(Map headers);

    /**
     This method should return whether the system supports background
     communication.

     @return returns true if background communication is available.
     */
    boolean isBackgroundAllowed();

    /**
     Notifies the implementation that syncing has stopped.
     */
    void onSyncStopped();

    /**
     This method is called when an error occurs for a task.

     @param task The task where the error occurred.
     @param e    The type of exception that occurred.
     */
    void onTaskError(CommunicationTask task, Exception e);

    /**
     This is used to return a generic error message when there is no
     data connectivity.
     */
    String getNoNetworkMessage();

    /**
     This method should specify if sync is required for this session.
     If true, sync is performed at the interval returned by getSyncIntervalMillis().
     */
    boolean isSyncRequired();

    /**
     This method indicates if the app can send data to the backend.
     */
    boolean isSyncAllowed();
}

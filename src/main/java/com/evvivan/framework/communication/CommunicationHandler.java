package com.evvivan.framework.communication;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 Handler class that can be used to handle callbacks from the communication service.
 The callback message has what 1 on success and what 0 on error, in which case obj holds
 the exception.
 */
public abstract class CommunicationHandler extends Handler {

    /**
     Get the error message from the Message object.

     @param msg The message sent from the Service.
     @return The error message if there is an error else null.
     */
    @SuppressWarnings("unused")
    public static String getErrorMessage(Message msg) {
        // Returns null for exceptions that are not CommunicationException.
        if (msg != null && msg.obj instanceof CommunicationException) {
            return ((CommunicationException) msg.obj).errorMessage;
        }
        return null;
    }

    /**
     Get the error code from the Message object.

     @param msg The message sent from the Service.
     @return The error code if its an error message, else -1.
     */
    @SuppressWarnings("unused")
    public static int getErrorCode(Message msg) {
        // Returns -1 for success messages and for exceptions that are not CommunicationException.
        int errorCode = -1;
        if (msg != null && msg.obj instanceof CommunicationException) {
            errorCode = ((CommunicationException) msg.obj).errorCode;
        }
        return errorCode;
    }

    public static int getStatusCode(Message msg) {
        return getErrorCode(msg);
    }

    /**
     Checks if the error was a no network error.

     @param msg The message returned from the Service.
     @return Will the true if the message is an error message and there was no network, else return false.
     */
    @SuppressWarnings("unused")
    public static boolean isNoNetworkError(Message msg) {
        int errorCode = getErrorCode(msg);
        // -101 is the code the queues and the service use when the network is unavailable.
        return errorCode == -101;
    }

    /**
     Constructor for the
     {@link CommunicationHandler} class.
     */
    @SuppressWarnings("unused")
    public CommunicationHandler() {

    }

    /**
     * The service passes the main looper, so sync callbacks run on the main thread.
     */
    @SuppressWarnings("unused")
    public CommunicationHandler(Looper looper) {
        super(looper);
    }

    /**
     Handles a message sent for a task.

     @param msg Message object containing all the parameters to be passed.
     */
    @Override
    public void handleMessage(final Message msg) {
        super.handleMessage(msg);
    }
}

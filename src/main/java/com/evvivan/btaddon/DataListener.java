package com.evvivan.btaddon;

import nordeno.CommandResponseBase;

/**
 * Listener interface for transferring data received from vehicle to app.
 *
 */
public interface DataListener {

    /**
     *
     * @param response Base class for all sub response.
     */
    public void onDataUpdate(CommandResponseBase response);
}

package com.evvivan.framework.communication;

/**
 * Raw-data request to the backend under the name that the request classes extend; the work is
 * done by {@link BackendHttpRequest}.
 */
public abstract class EvvivanHttpRequest extends BackendHttpRequest
{

    public EvvivanHttpRequest(String url, CommunicationHandler handler)
    {
        super(url, handler);
    }
}

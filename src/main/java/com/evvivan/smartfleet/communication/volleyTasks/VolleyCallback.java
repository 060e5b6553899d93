/*
 * Result sink for the tasks; the response type and whether the error can be null vary by caller.
 */
package com.evvivan.smartfleet.communication.volleyTasks;

import com.android.volley.VolleyError;

public interface VolleyCallback {
    void onResponse(Object response);
    void onError(VolleyError e);
}

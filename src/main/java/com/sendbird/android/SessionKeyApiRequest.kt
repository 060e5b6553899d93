/*
 * Sends requests the same way as AppContext, but strips the Session-Key header and rethrows each
 * API exception to the caller unchanged.
 */
package com.sendbird.android

import com.sendbird.android.shadow.com.google.gson.JsonElement
import com.sendbird.android.shadow.okhttp3.Request
import com.sendbird.android.shadow.okhttp3.u_2

internal class SessionKeyApiRequest(okHttpClient: u_2, additionalHeaders: MutableMap<*, *>) :
    AppContext(okHttpClient, additionalHeaders, false) {

    @Throws(SendBirdException::class)
    override fun rethrowApiException(apiException: SendBirdException, request: Request): JsonElement {
        // Always throws, so no fallback JsonElement is ever returned.
        throw apiException
    }

    @Throws(SendBirdException::class)
    override fun makeRequestBuilder(path: String): Request.Builder {
        val requestBuilder = super.makeRequestBuilder(path)
        // Removed after the parent builds, so any Session-Key it set is dropped.
        requestBuilder.removeHeader("Session-Key")
        return requestBuilder
    }
}

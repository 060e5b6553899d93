/*
 * Passes the outcome of a file message send to an untyped external handler, and acts only when
 * that handler is of the matching callback type. Completion from the MessageFailureHandler base is
 * forwarded through notifyFailure to a SendFileMessageHandler, and progress reaches a
 * ProgressHandler. Any other handler, including null, is only logged.
 */
package com.sendbird.android

import android.util.Log
import com.sendbird.android.log.Logger

internal class ExternalHandlerRequest(
    channelType: SerializedObject.ChannelType,
    private val externalHandler: Any?
) : MessageFailureHandler(channelType) {
    override fun onComplete(message: BaseMessage?, e: SendBirdException?) {
        // The cast assumes the completed message is a FileMessage or null; any other message type
        // throws ClassCastException here.
        notifyFailure(message = message as FileMessage?, e = e)
    }

    fun hasProgressHandler() = externalHandler is SerializedObject.ProgressHandler

    fun notifyFailure(message: FileMessage?, e: SendBirdException?) {
        Logger.log("e: ${Log.getStackTraceString(e)}, message requestId: ${message?.requestId}, messageId: ${message?.messageId}, externalHandler: $externalHandler")
        if (externalHandler is SerializedObject.SendFileMessageHandler) {
            externalHandler.onSent(message, e)
        }
    }

    fun notifyProgress(requestId: String?, bytesSent: Int, totalBytesSent: Int, totalBytesToSend: Int) {
        Logger.log("reqId: $requestId, bytesSent: $bytesSent, totalBytesSent: $totalBytesSent, totalBytesToSend: $totalBytesToSend")
        if (externalHandler is SerializedObject.ProgressHandler) {
            externalHandler.onProgress(bytesSent, totalBytesSent, totalBytesToSend)
        }
    }
}

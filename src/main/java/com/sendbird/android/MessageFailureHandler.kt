/*
 * Delivers the outcome of a message send to onComplete via SendBird.runOnMain, first updating the
 * channel cache on an executor shared by all handlers. handleFailedMessage branches on send
 * status: canceled messages leave the cache, failed group messages that will not be auto-resent
 * are flagged and upserted, and other statuses pass straight through. markSent and resendPending
 * also upsert on the executor.
 */
package com.sendbird.android

import com.sendbird.android.log.Logger
import utils.ExecutorPool

internal abstract class MessageFailureHandler(private val channelType: BaseChannel.ChannelType) {

    /**
     * Every result, success or failure, reaches subclasses through this single path.
     */
    private fun dispatchResult(message: BaseMessage?, e: SendBirdException?) {
        SendBird.runOnMain { onComplete(message, e) }
    }

    abstract fun onComplete(message: BaseMessage?, e: SendBirdException?)

    fun handleFailedMessage(pendingMessage: BaseMessage?, failedMessage: BaseMessage?, e: SendBirdException) {
        Logger.log("pendingMessage: ${pendingMessage?.summary()}, failedMessage: ${failedMessage?.summary()}")
        // A null failed message has nothing to cache, so e is reported at once with a null
        // message, without going through the executor.
        if (failedMessage == null) {
            return dispatchResult(failedMessage, e)
        }
        Logger.log("failedMessage status: ${failedMessage.sendStatus}")
        executor.submit(Runnable {
            when (failedMessage.sendStatus) {
                BaseMessage.SendStatus.CANCELED -> {
                    ChannelCacheManager.getInstance().remove(failedMessage, true)
                    dispatchResult(failedMessage, e)
                }
                BaseMessage.SendStatus.FAILED -> {
                    Logger.log("useCaching: ${SendBird.isUseCaching()}, channelType: $channelType, isAutoResendable: ${failedMessage.autoResendable}")
                    // Only for an auto-resendable message in a group channel with caching on is
                    // the cache left untouched here.
                    if (SendBird.isUseCaching() && channelType == BaseChannel.ChannelType.GROUP && failedMessage.autoResendable) {
                        if (failedMessage.isResendRegistered.not()) {
                            if (pendingMessage != null) {
                                Logger.log("autoResendRegistered: ${AutoResender.isRegistered(pendingMessage)}")
                            }
                        }
                        dispatchResult(failedMessage, e)
                    } else {
                        // Clearing the flag before the upsert stores the cached copy as not
                        // resendable; only group channels write to the cache.
                        failedMessage.setAutoResendable(false)
                        if (channelType == BaseChannel.ChannelType.GROUP) {
                            ChannelCacheManager.getInstance().upsert(failedMessage)
                        }
                        dispatchResult(failedMessage, e)
                    }
                }
                else -> dispatchResult(failedMessage, e)
            }
        })
    }

    fun resendPending(pendingMessage: BaseMessage) {
        // Only pending messages not yet registered for resend are upserted.
        if (pendingMessage.sendStatus == BaseMessage.SendStatus.PENDING && pendingMessage.isResendRegistered.not()) {
            executor.submit(PendingMessageRunnable(pendingMessage))
        }
    }

    fun notifySuccess(message: BaseMessage?) {
        dispatchResult(message, null)
    }

    fun markSent(message: BaseMessage?) {
        executor.submit(Runnable {
            if (message != null) {
                ChannelCacheManager.getInstance().upsert(message)
            }
            dispatchResult(message, null)
        })
    }

    private class PendingMessageRunnable(val message: BaseMessage) : Runnable {
        @Override
        override fun run() {
            ChannelCacheManager.getInstance().upsert(message)
        }
    }

    companion object {
        private val executor = ExecutorPool.createExecutor("i-h")
    }
}

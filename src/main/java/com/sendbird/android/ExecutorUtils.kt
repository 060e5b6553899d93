/*
 * Reports whether an executor still accepts work, logging its shutdown and terminated flags on
 * every check.
 */
package com.sendbird.android

import com.sendbird.android.log.Logger
import java.util.concurrent.ExecutorService

/**
 * @return true if executor is active
 */
internal fun ExecutorService.isEnabled(): Boolean {
    Logger.log("isEnabled $this: shutdown=$isShutdown, terminated=$isTerminated")
    return !isShutdown && !isTerminated
}

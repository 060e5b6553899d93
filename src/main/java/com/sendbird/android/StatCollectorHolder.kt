/*
 * Holds one process-wide StatsBatcher, which must be assigned before it is first read, or lateinit
 * throws.
 */
package com.sendbird.android

internal object StatCollectorHolder {
    lateinit var statCollector: StatsBatcher
}

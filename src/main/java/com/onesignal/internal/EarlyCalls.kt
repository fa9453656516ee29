/*
 * Remembers which targets were called before any initWithContext attempt and reports them in one
 * warning.
 */
package com.onesignal.internal

import com.onesignal.debug.internal.logging.Logging

/** Calls made before any initWithContext attempt, reported once init ends. */
internal class EarlyCalls {
    /**
     * Keeps insertion order with no repeats, so removeNotification then clearTriggers log once
     * each, in that order.
     */
    private val targets = LinkedHashSet<String>()

    fun record(target: String) {
        synchronized(targets) { targets += target }
    }

    fun logAndClear() {
        val calls = synchronized(targets) { targets.toList().also { targets.clear() } }
        if (calls.isNotEmpty()) {
            Logging.warn("OneSignal: called before initWithContext: ${calls.joinToString()}")
        }
    }
}

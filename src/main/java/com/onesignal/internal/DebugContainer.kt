/*
 * Keeps no state: both levels read and write the volatile fields in Logging, so any instance and
 * the logger agree, and alertLevel maps to the visual level.
 */
package com.onesignal.internal

import com.onesignal.debug.IDebugManager
import com.onesignal.debug.LogLevel
import com.onesignal.debug.internal.logging.Logging

/** [IDebugManager] over the levels that [Logging] keeps. */
internal class DebugContainer : IDebugManager {
    override var logLevel: LogLevel
        get() = Logging.getLogLevel()
        set(value) = Logging.setLogLevel(value)

    override var alertLevel: LogLevel
        get() = Logging.getVisualLogLevel()
        set(value) = Logging.setVisualLogLevel(value)
}

/*
 * Routes the SDK's messages to android.util.Log under one tag, dropping any message more verbose
 * than the current level; both levels are volatile, so a change made on one thread is seen by the
 * others.
 */
package com.onesignal.debug.internal.logging

import android.util.Log
import com.onesignal.debug.LogLevel

/** The SDK's logger: writes each message within the log level to android.util.Log. */
object Logging {
    private const val TAG = "OneSignal"

    @Volatile
    private var logLevel = LogLevel.WARN

    /** Only kept: no alert is shown. */
    @Volatile
    private var visualLogLevel = LogLevel.NONE

    fun getLogLevel(): LogLevel = logLevel

    fun setLogLevel(level: LogLevel) {
        logLevel = level
    }

    fun getVisualLogLevel(): LogLevel = visualLogLevel

    fun setVisualLogLevel(level: LogLevel) {
        visualLogLevel = level
    }

    fun debug(message: String, throwable: Throwable? = null) = log(LogLevel.DEBUG, message, throwable)

    fun info(message: String, throwable: Throwable? = null) = log(LogLevel.INFO, message, throwable)

    fun warn(message: String, throwable: Throwable? = null) = log(LogLevel.WARN, message, throwable)

    fun error(message: String, throwable: Throwable? = null) = log(LogLevel.ERROR, message, throwable)

    private fun log(level: LogLevel, message: String, throwable: Throwable?) {
        // Enum order runs from NONE to VERBOSE, so with the default WARN, warn and error are
        // written while info and debug are dropped.
        if (level > logLevel) return
        // ERROR, the only other level these helpers pass, lands in the else branch as Log.e.
        when (level) {
            LogLevel.DEBUG -> Log.d(TAG, message, throwable)
            LogLevel.INFO -> Log.i(TAG, message, throwable)
            LogLevel.WARN -> Log.w(TAG, message, throwable)
            else -> Log.e(TAG, message, throwable)
        }
    }
}

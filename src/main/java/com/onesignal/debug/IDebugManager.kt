package com.onesignal.debug

/** The SDK's debug settings. */
interface IDebugManager {
    /** Messages up to this level are written to the device log. */
    var logLevel: LogLevel

    /** Messages up to this level would be shown in an alert. */
    var alertLevel: LogLevel
}

package com.onesignal.location

/** Location sharing. */
interface ILocationManager {
    /** Whether the device's location is shared. */
    var isShared: Boolean

    /** Asks for the location permission; `true` when it is granted. */
    suspend fun requestPermission(): Boolean
}

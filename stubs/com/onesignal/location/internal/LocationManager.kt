// Stand-in for the SDK's location module, which needs a device's location: the shared flag, and
// the permission as Android's checkSelfPermission reports it.
package com.onesignal.location.internal

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import com.onesignal.location.ILocationManager

internal class LocationManager(private val context: Context) : ILocationManager {
    override var isShared = false

    /** No dialog here: answers whether the permission is granted. */
    override suspend fun requestPermission(): Boolean =
        context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
}

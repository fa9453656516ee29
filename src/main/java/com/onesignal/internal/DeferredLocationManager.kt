/*
 * Passes location calls to a manager from a ManagerSource; isShared reads the resolved manager,
 * then a queued value, then source.get, and defaults to false.
 */
package com.onesignal.internal

import com.onesignal.location.ILocationManager

/**
 * Location manager whose `isShared` flag is queued until the manager resolves.
 */
class DeferredLocationManager(
    source: ManagerSource<ILocationManager>
) : DeferredManager<ILocationManager>(source), ILocationManager {

    @Volatile private var queuedIsShared: Boolean? = null

    override var isShared: Boolean
        get() {
            resolved()?.let { return it.isShared }
            queuedIsShared?.let { return it }
            return source.get("isShared")?.isShared ?: false
        }
        set(value) = setOrQueue("isShared", { queuedIsShared = value }) { it.isShared = value }

    /**
     * Suspends on source.await and returns false when it gives no manager.
     */
    override suspend fun requestPermission(): Boolean =
        source.await("requestPermission")?.requestPermission() ?: false
}

/*
 * Wraps the push subscription so its one flag can be set before init.
 */
package com.onesignal.internal

import com.onesignal.user.subscriptions.IPushSubscription

/**
 * Push subscription whose `optedIn` flag is queued until the subscription resolves.
 */
class DeferredPushSubscription(
    source: ManagerSource<IPushSubscription>
) : DeferredManager<IPushSubscription>(source), IPushSubscription {

    @Volatile private var queuedOptedIn: Boolean? = null

    /**
     * Reads the real subscription once replay has handed it over, then a queued value, then the
     * source, with false when none is available; a true set before init reads back true.
     */
    override var optedIn: Boolean
        get() {
            resolved()?.let { return it.optedIn }
            queuedOptedIn?.let { return it }
            return source.get("optedIn")?.optedIn ?: false
        }
        set(value) = setOrQueue("optedIn", { queuedOptedIn = value }) { it.optedIn = value }
}

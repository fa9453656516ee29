/*
 * Gives JWT listener registration a before-init queue. Adds are queued or sent to the token store,
 * and removes either cancel a matching queued add or reach the store.
 */
package com.onesignal.internal

import com.onesignal.IUserJwtInvalidatedListener
import com.onesignal.user.internal.jwt.JwtTokenStore

/** Queues JWT-invalidated listener adds and removes until the [JwtTokenStore] resolves. */
internal class DeferredJwtListeners(
    source: ManagerSource<JwtTokenStore>
) : DeferredManager<JwtTokenStore>(source) {
    fun add(listener: IUserJwtInvalidatedListener) {
        registerOrQueue(ADD, listener, DeferredJwtListenersAddCallback(listener))
    }

    fun remove(listener: IUserJwtInvalidatedListener) {
        unregisterOrCancel("removeUserJwtInvalidatedListener", ADD, listener, DeferredJwtListenersRemoveCallback(listener))
    }

    private companion object {
        /**
         * remove passes this same name to find the queued adds it cancels.
         */
        const val ADD = "addUserJwtInvalidatedListener"
    }
}

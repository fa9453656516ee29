package com.onesignal.internal

import com.onesignal.IUserJwtInvalidatedListener
import com.onesignal.user.internal.jwt.JwtTokenStore

/** Removes [listener] as a user-JWT-invalidated listener from the given [JwtTokenStore]. */
internal class DeferredJwtListenersRemoveCallback(
    private val listener: IUserJwtInvalidatedListener
) : (JwtTokenStore) -> Unit {
    /**
     * Holds only the listener. The store is supplied at invocation, so one instance works against
     * any store.
     */
    override fun invoke(store: JwtTokenStore) {
        store.removeUserJwtInvalidatedListener(listener)
    }
}

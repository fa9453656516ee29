package com.onesignal.internal

import com.onesignal.IUserJwtInvalidatedListener
import com.onesignal.user.internal.jwt.JwtTokenStore

/** Adds [listener] as a user-JWT-invalidated listener on the given [JwtTokenStore]. */
internal class DeferredJwtListenersAddCallback(
    private val listener: IUserJwtInvalidatedListener
) : (JwtTokenStore) -> Unit {
    /**
     * Implemented as a function type, so it can be passed wherever a (JwtTokenStore) -> Unit
     * callback is expected.
     */
    override fun invoke(store: JwtTokenStore) {
        store.addUserJwtInvalidatedListener(listener)
    }
}

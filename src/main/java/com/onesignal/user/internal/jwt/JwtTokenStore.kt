/*
 * Keeps JWT listeners in a plain list: adding one twice stores it twice, and removing drops only
 * the first match.
 */
package com.onesignal.user.internal.jwt

import com.onesignal.IUserJwtInvalidatedListener

/** Holds the listeners told when the user's JWT is invalidated. */
class JwtTokenStore {
    internal val listeners = mutableListOf<IUserJwtInvalidatedListener>()

    fun addUserJwtInvalidatedListener(listener: IUserJwtInvalidatedListener) {
        listeners += listener
    }

    fun removeUserJwtInvalidatedListener(listener: IUserJwtInvalidatedListener) {
        listeners -= listener
    }
}

package com.onesignal.internal

import com.onesignal.user.IUserManager
import com.onesignal.user.subscriptions.IPushSubscription

/**
 * Presents the current user's [IPushSubscription] member as a [ManagerSource]. Synchronous
 * members return a [IUserManager.pushSubscription] snapshot; await first waits through the user
 * source's await. Log lines name the member with a "pushSubscription." prefix.
 */
internal class PushSubscriptionSource(
    private val user: ManagerSource<IUserManager>
) : ManagerSource<IPushSubscription> {

    override fun get(member: String): IPushSubscription? {
        // The prefix lets the user source log and wait under a "pushSubscription." name. A null
        // user gives a null result here.
        return user.get("pushSubscription.$member")?.pushSubscription
    }

    /**
     * Peek takes no member name, so nothing is passed through to the user source.
     */
    override fun peek(): IPushSubscription? {
        return user.peek()?.pushSubscription
    }

    override suspend fun await(member: String): IPushSubscription? {
        return user.await("pushSubscription.$member")?.pushSubscription
    }

    override fun logQueued(member: String) {
        user.logQueued("pushSubscription.$member")
    }
}

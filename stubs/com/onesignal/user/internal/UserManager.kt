// Stand-in for the SDK's user module, which needs a backend: one push subscription whose
// optedIn flag is kept here.
package com.onesignal.user.internal

import com.onesignal.user.IUserManager
import com.onesignal.user.subscriptions.IPushSubscription

internal class UserManager : IUserManager {
    override val pushSubscription: IPushSubscription = PushSubscription()
}

internal class PushSubscription : IPushSubscription {
    override var optedIn = false
}

/*
 * Exposes the current user's push subscription, the only user state here.
 */
package com.onesignal.user

import com.onesignal.user.subscriptions.IPushSubscription

/** The current user. */
interface IUserManager {
    val pushSubscription: IPushSubscription
}

package com.onesignal.user.subscriptions

/** The user's push subscription on this device. */
interface IPushSubscription {
    /** Whether the user wants push notifications. */
    var optedIn: Boolean
}

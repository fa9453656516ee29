/*
 * Wraps the legacy implementation so app calls never reach a manager that does not exist yet.
 * initWithContext is the only path to success: it runs under the gate, builds the legacy managers,
 * marks success, then replays each facade's queue onto the matching real object.
 */
package com.onesignal.internal

import android.content.Context
import com.onesignal.IOneSignal
import com.onesignal.IUserJwtInvalidatedListener
import com.onesignal.user.IUserManager

/**
 * The never-crash implementation: one [InitGate] guards init, and the Deferred facades, there from
 * construction, queue or reject calls until init succeeds and then replay onto the managers that
 * [legacy] creates. The consent and config flags are [legacy]'s.
 */
internal class OneSignalImpV2(
    internal val legacy: OneSignalImp = OneSignalImp(),
) : IOneSignal by legacy {
    private val gate = InitGate()

    /**
     * Each source reads its manager from legacy through a lambda, so the legacy getters, which
     * throw before init, run only when the gate lets them.
     */
    private fun <T : Any> source(operation: SdkOperation, manager: () -> T) = GatedManagerSource(gate, operation, manager)

    override val notifications = DeferredNotificationsManager(source(SdkOperation.Notifications) { legacy.notifications })
    override val inAppMessages = DeferredInAppMessagesManager(source(SdkOperation.InAppMessages) { legacy.inAppMessages })
    override val location = DeferredLocationManager(source(SdkOperation.Location) { legacy.location })
    /**
     * Wrapped in PushSubscriptionSource over the User source, so its calls are logged under the
     * User target, such as User.pushSubscription.optedIn.
     */
    private val pushSubscription = DeferredPushSubscription(PushSubscriptionSource(source(SdkOperation.User) { legacy.user }))
    private val jwtListeners = DeferredJwtListeners(source(SdkOperation.OneSignal) { legacy.jwtTokenStore })

    override val user: IUserManager = object : IUserManager {
        override val pushSubscription = this@OneSignalImpV2.pushSubscription
    }

    override val isInitialized: Boolean
        get() = gate.isSuccess

    override fun initWithContext(context: Context, appId: String): Boolean {
        // Another attempt is running or has succeeded: wait for its outcome.
        if (!gate.tryStart()) return gate.isReady(SdkOperation.OneSignal, "initWithContext", log = false)
        return gate.runInit {
            try {
                // A blank id throws here and is caught below, so the attempt returns false and
                // ends failed; a later call may then start a new attempt.
                require(appId.isNotBlank()) { "initWithContext needs a non-blank appId" }
                legacy.initWithContext(context, appId)
                // Success is marked before the replays, so isInitialized is already true while the
                // queued calls are applied.
                gate.complete(InitState.SUCCESS)
                notifications.replay(legacy.notifications)
                inAppMessages.replay(legacy.inAppMessages)
                location.replay(legacy.location)
                pushSubscription.replay(legacy.user.pushSubscription)
                jwtListeners.replay(legacy.jwtTokenStore)
                true
            } catch (e: Exception) {
                gate.addFailureCause(e)
                false
            }
        }
    }

    override fun addUserJwtInvalidatedListener(listener: IUserJwtInvalidatedListener) = jwtListeners.add(listener)

    override fun removeUserJwtInvalidatedListener(listener: IUserJwtInvalidatedListener) = jwtListeners.remove(listener)
}

/*
 * Gives apps one static entry point whose every member forwards to the implementation that
 * OneSignalChoice resolves, so nothing here holds state. Properties delegate to OneSignalChoice's
 * own properties, and each manager getter resolves again on every access. Only initWithContext
 * passes the app context into the resolution, and the suspend accessors go to OneSignalChoice
 * directly.
 */
package com.onesignal

import android.content.Context
import com.onesignal.debug.IDebugManager
import com.onesignal.inAppMessages.IInAppMessagesManager
import com.onesignal.internal.OneSignalChoice
import com.onesignal.location.ILocationManager
import com.onesignal.notifications.INotificationsManager
import com.onesignal.user.IUserManager

/** The SDK's entry point, served by the one implementation chosen for the process. */
object OneSignal {
    /**
     * Delegating to a property reference reads or writes OneSignalChoice on every access; no copy
     * is kept here.
     */
    val isInitialized: Boolean by OneSignalChoice::isInitialized
    var consentRequired: Boolean by OneSignalChoice::consentRequired
    var consentGiven: Boolean by OneSignalChoice::consentGiven
    var disableGMSMissingPrompt: Boolean by OneSignalChoice::disableGMSMissingPrompt
    val Debug: IDebugManager by OneSignalChoice::debug

    /**
     * A getter, not a stored value: with the legacy implementation it throws IllegalStateException
     * until initWithContext succeeds, as do InAppMessages, Location and User.
     */
    val Notifications: INotificationsManager
        get() = OneSignalChoice.resolve().notifications

    val InAppMessages: IInAppMessagesManager
        get() = OneSignalChoice.resolve().inAppMessages

    val Location: ILocationManager
        get() = OneSignalChoice.resolve().location

    val User: IUserManager
        get() = OneSignalChoice.resolve().user

    /**
     * Unlike the other calls here, this one gives resolve the context.
     */
    fun initWithContext(context: Context, appId: String): Boolean =
        OneSignalChoice.resolve(context).initWithContext(context, appId)

    fun addUserJwtInvalidatedListener(listener: IUserJwtInvalidatedListener) =
        OneSignalChoice.resolve().addUserJwtInvalidatedListener(listener)

    fun removeUserJwtInvalidatedListener(listener: IUserJwtInvalidatedListener) =
        OneSignalChoice.resolve().removeUserJwtInvalidatedListener(listener)

    suspend fun getConsentRequired() = OneSignalChoice.getConsentRequired()

    suspend fun setConsentRequired(required: Boolean) = OneSignalChoice.setConsentRequired(required)

    suspend fun getConsentGiven() = OneSignalChoice.getConsentGiven()

    suspend fun setConsentGiven(value: Boolean) = OneSignalChoice.setConsentGiven(value)

    suspend fun getDisableGMSMissingPrompt() = OneSignalChoice.getDisableGMSMissingPrompt()

    suspend fun setDisableGMSMissingPrompt(value: Boolean) = OneSignalChoice.setDisableGMSMissingPrompt(value)
}

/*
 * Declares what both implementations serve: consent and prompt flags with blocking and suspend
 * accessors, initWithContext, the four managers, and JWT listener registration. The legacy
 * implementation throws from the manager getters until init succeeds. The never-crash one returns
 * queuing facades from the start and leaves the flags to the legacy fields.
 */
package com.onesignal

import android.content.Context
import com.onesignal.inAppMessages.IInAppMessagesManager
import com.onesignal.location.ILocationManager
import com.onesignal.notifications.INotificationsManager
import com.onesignal.user.IUserManager

/** The SDK's surface, served by one implementation per process. */
interface IOneSignal {
    val isInitialized: Boolean

    var consentRequired: Boolean
    var consentGiven: Boolean
    var disableGMSMissingPrompt: Boolean

    suspend fun getConsentRequired(): Boolean
    suspend fun setConsentRequired(required: Boolean)
    suspend fun getConsentGiven(): Boolean
    suspend fun setConsentGiven(value: Boolean)
    suspend fun getDisableGMSMissingPrompt(): Boolean
    suspend fun setDisableGMSMissingPrompt(value: Boolean)

    /** Starts the SDK for [appId]; `true` once it is initialized. */
    fun initWithContext(context: Context, appId: String): Boolean

    val notifications: INotificationsManager
    val inAppMessages: IInAppMessagesManager
    val location: ILocationManager
    val user: IUserManager

    fun addUserJwtInvalidatedListener(listener: IUserJwtInvalidatedListener)
    fun removeUserJwtInvalidatedListener(listener: IUserJwtInvalidatedListener)
}

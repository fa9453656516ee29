/*
 * Implements the SDK eagerly: initWithContext with a non-blank app id builds all five managers at
 * once, and every manager getter goes through one accessor that throws until then. Consent and
 * prompt flags are plain fields with suspend twins, readable at any time. The never-crash
 * implementation keeps its flags and real managers in an instance of this class.
 */
package com.onesignal.internal

import android.content.Context
import com.onesignal.IOneSignal
import com.onesignal.IUserJwtInvalidatedListener
import com.onesignal.debug.internal.logging.Logging
import com.onesignal.inAppMessages.IInAppMessagesManager
import com.onesignal.inAppMessages.internal.InAppMessagesManager
import com.onesignal.location.ILocationManager
import com.onesignal.location.internal.LocationManager
import com.onesignal.notifications.INotificationsManager
import com.onesignal.notifications.internal.NotificationsManager
import com.onesignal.user.IUserManager
import com.onesignal.user.internal.UserManager
import com.onesignal.user.internal.jwt.JwtTokenStore

/**
 * The legacy implementation: the managers exist once initWithContext has succeeded, and using
 * them before that throws.
 */
internal class OneSignalImp : IOneSignal {
    /**
     * Built together, so one non-null reference means every manager exists; the context reaches
     * only the notifications and location managers.
     */
    private class Managers(context: Context) {
        val notifications = NotificationsManager(context)
        val inAppMessages = InAppMessagesManager()
        val location = LocationManager(context)
        val user = UserManager()
        val jwtTokenStore = JwtTokenStore()
    }

    /**
     * Volatile so that isInitialized and the getters on other threads see the managers once
     * another thread stores them.
     */
    @Volatile
    private var managers: Managers? = null

    private val ready: Managers
        get() = managers ?: throw IllegalStateException("Must call 'initWithContext' before use")

    override var consentRequired = false
    override var consentGiven = false
    override var disableGMSMissingPrompt = false

    override suspend fun getConsentRequired() = consentRequired

    override suspend fun setConsentRequired(required: Boolean) {
        consentRequired = required
    }

    override suspend fun getConsentGiven() = consentGiven

    override suspend fun setConsentGiven(value: Boolean) {
        consentGiven = value
    }

    override suspend fun getDisableGMSMissingPrompt() = disableGMSMissingPrompt

    override suspend fun setDisableGMSMissingPrompt(value: Boolean) {
        disableGMSMissingPrompt = value
    }

    override val isInitialized: Boolean
        get() = managers != null

    override fun initWithContext(context: Context, appId: String): Boolean {
        // Checked before the lock, so a blank id logs an error and returns false without touching
        // state.
        if (appId.isBlank()) {
            Logging.error("OneSignal: initWithContext needs a non-blank appId")
            return false
        }
        // Check and create under the lock so racing callers build one set; a later call, even with
        // another app id, keeps the first managers and still returns true.
        synchronized(this) {
            if (managers == null) managers = Managers(context)
        }
        return true
    }

    override val notifications: INotificationsManager
        get() = ready.notifications

    override val inAppMessages: IInAppMessagesManager
        get() = ready.inAppMessages

    override val location: ILocationManager
        get() = ready.location

    override val user: IUserManager
        get() = ready.user

    /**
     * Not part of IOneSignal; the never-crash implementation reads it to register and replay JWT
     * listeners.
     */
    val jwtTokenStore: JwtTokenStore
        get() = ready.jwtTokenStore

    override fun addUserJwtInvalidatedListener(listener: IUserJwtInvalidatedListener) =
        jwtTokenStore.addUserJwtInvalidatedListener(listener)

    override fun removeUserJwtInvalidatedListener(listener: IUserJwtInvalidatedListener) =
        jwtTokenStore.removeUserJwtInvalidatedListener(listener)
}

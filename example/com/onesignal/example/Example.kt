/*
 * Drives the public SDK object through one startup under Robolectric. It stores the never-crash
 * flag, then calls initWithContext with a blank app id, which fails. It then makes calls that must
 * wait, initializes for real and prints what those calls left behind. The early listener and
 * paused calls reach the real managers only once the second initWithContext returns true.
 */
package com.onesignal.example

import android.content.Context
import com.onesignal.OneSignal
import com.onesignal.core.internal.features.FeatureManager
import com.onesignal.features.FeatureFlag
import com.onesignal.notifications.INotificationClickListener
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** An app's use of the SDK, run under Robolectric: `mvn -B test -Pexample`. */
@RunWith(RobolectricTestRunner::class)
class Example {
    @Test
    fun run() {
        val app = RuntimeEnvironment.getApplication()
        // The remote config cached the never-crash flag on an earlier run.
        app.getSharedPreferences(FeatureManager.PREFS_NAME, Context.MODE_PRIVATE).edit()
            .putBoolean(FeatureFlag.SDK_NEVER_CRASH_ENABLED.key, true).commit()

        // Consent is stored on the implementation itself rather than queued, so both settings hold
        // before any init attempt.
        OneSignal.consentRequired = true
        OneSignal.consentGiven = true
        // The app id is not known yet: init fails, and later calls are queued until it succeeds.
        println("initWithContext(\"\") -> ${OneSignal.initWithContext(app, "")}")
        OneSignal.Notifications.addClickListener(object : INotificationClickListener {})
        OneSignal.InAppMessages.paused = true

        // This call succeeds, and the click listener and paused flag set above are applied to the
        // real managers, so paused prints true.
        println("initWithContext(\"example-app-id\") -> ${OneSignal.initWithContext(app, "example-app-id")}")
        println("isInitialized -> ${OneSignal.isInitialized}")
        println("consentGiven -> ${OneSignal.consentGiven}")
        println("Notifications.permission -> ${OneSignal.Notifications.permission}")
        println("InAppMessages.paused -> ${OneSignal.InAppMessages.paused}")
        OneSignal.InAppMessages.addTrigger("level", "5")
        OneSignal.Location.isShared = true
        println("Location.isShared -> ${OneSignal.Location.isShared}")
        OneSignal.User.pushSubscription.optedIn = true
        println("User.pushSubscription.optedIn -> ${OneSignal.User.pushSubscription.optedIn}")
    }
}

/*
 * Helpers that return the SDK's process-wide state to a fresh start and write the stored
 * never-crash flag, so tests control which implementation gets chosen.
 */
package com.onesignal.internal

import android.app.Application
import com.onesignal.core.internal.features.FeatureManager
import com.onesignal.debug.LogLevel
import com.onesignal.debug.internal.logging.Logging
import com.onesignal.features.FeatureFlag
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog

/** Puts the process back to a fresh start: no implementation chosen, no flag stored, all logged. */
fun freshSdk(): Application {
    NeverCrashKillSwitch.resetForTest()
    // Cleared through reflection; if left set, the next resolve would return the previous test's
    // implementation.
    OneSignalChoice::class.java.getDeclaredField("chosen").apply { isAccessible = true }.set(OneSignalChoice, null)
    OneSignalChoice.pendingConsentRequired = null
    OneSignalChoice.pendingConsentGiven = null
    OneSignalChoice.pendingDisableGmsMissingPrompt = null
    // VERBOSE lets every level reach ShadowLog, so logged() can filter by level afterwards.
    Logging.setLogLevel(LogLevel.VERBOSE)
    val app = RuntimeEnvironment.getApplication()
    // commit writes synchronously, unlike apply, so the flag is gone before the next read.
    app.getSharedPreferences(FeatureManager.PREFS_NAME, 0).edit().clear().commit()
    return app
}

/** Stores the never-crash flag as the remote config caches it. */
fun Application.storeNeverCrash(value: Any) {
    val prefs = getSharedPreferences(FeatureManager.PREFS_NAME, 0).edit()
    val key = FeatureFlag.SDK_NEVER_CRASH_ENABLED.key
    // Any non-Boolean value is stored as a string, which is how a test supplies an unreadable flag
    // such as "unreadable".
    if (value is Boolean) prefs.putBoolean(key, value) else prefs.putString(key, value.toString())
    prefs.commit()
}

/** Chooses the never-crash implementation as initWithContext's first step does, without init. */
internal fun Application.chooseNeverCrash(): OneSignalImpV2 {
    storeNeverCrash(true)
    return OneSignalChoice.resolve(this) as OneSignalImpV2
}

/** The SDK's log lines at [level] (any level when null), as "message" or "message | throwable". */
fun logged(level: Int? = null): List<String> =
    ShadowLog.getLogsForTag("OneSignal").filter { level == null || it.type == level }
        .map { if (it.throwable == null) it.msg else "${it.msg} | ${it.throwable}" }

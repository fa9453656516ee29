/*
 * Robolectric tests of how the OneSignal entry point picks between the legacy OneSignalImp and the
 * never-crash OneSignalImpV2 from a flag kept in shared preferences. They also check that settings
 * made before that choice reach the chosen implementation. The choice lives in process-wide
 * singletons, so every test starts from freshSdk. Inside a test, the flag must be stored before
 * NeverCrashKillSwitch.evaluate or initWithContext reads it. Outcomes are read from return values,
 * OneSignalChoice.resolve and the lines captured by ShadowLog.
 */
package com.onesignal.internal

import android.app.Application
import android.util.Log
import com.onesignal.OneSignal
import com.onesignal.debug.LogLevel
import com.onesignal.debug.internal.logging.Logging
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    private lateinit var app: Application

    @Before
    fun reset() {
        app = freshSdk()
    }

    @Test
    fun neverCrashInitFailsOnBlankAppIdThenSucceedsOnRetry() {
        app.storeNeverCrash(true)
        // With the flag on, a blank id (here one space) makes init return false instead of
        // throwing.
        assertFalse(OneSignal.initWithContext(app, " "))
        assertFalse(OneSignal.isInitialized)
        // Called twice on purpose: the assertions expect the first ignored call at ERROR with the
        // init failure attached, and the repeat only at DEBUG.
        OneSignal.Notifications.permission
        OneSignal.Notifications.permission
        val failed = "'Notifications.permission' ignored: initWithContext failed."
        assertEquals(listOf("$failed | java.lang.IllegalStateException: OneSignal initWithContext failed."), logged(Log.ERROR))
        // Only the ignored-call messages start with a quote, so other DEBUG lines are dropped
        // before comparing.
        assertEquals(listOf(failed), logged(Log.DEBUG).filter { it.startsWith("'") })
        // A later init with a real id still succeeds, so one failure does not block the SDK.
        assertTrue(OneSignal.initWithContext(app, "app-id"))
        assertTrue(OneSignal.isInitialized)
        assertTrue(OneSignalChoice.resolve() is OneSignalImpV2)
    }

    @Test
    fun legacyInitReturnsFalseOnBlankAppIdThenSucceeds() {
        // No flag is stored, so the legacy implementation is chosen; it also returns false for an
        // empty id.
        assertFalse(OneSignal.initWithContext(app, ""))
        assertFalse(OneSignal.isInitialized)
        assertTrue(OneSignal.initWithContext(app, "app-id"))
        assertTrue(OneSignal.isInitialized)
        assertTrue(OneSignalChoice.resolve() is OneSignalImp)
    }

    @Test
    fun killSwitchPicksTheImplementationFromTheStartupFlag() {
        app.storeNeverCrash(false)
        NeverCrashKillSwitch.evaluate(app)
        assertTrue(NeverCrashKillSwitch.create() is OneSignalImp)

        freshSdk()
        // A string where a boolean belongs: evaluate must fall back to the legacy implementation
        // and log a warning rather than fail.
        app.storeNeverCrash("unreadable")
        NeverCrashKillSwitch.evaluate(app)
        assertTrue(NeverCrashKillSwitch.create() is OneSignalImp)
        assertTrue(logged(Log.WARN).any { it.startsWith("OneSignal: could not read the startup flags") })

        freshSdk()
        app.storeNeverCrash(true)
        // First use before initWithContext: nothing evaluated yet, so the legacy one, which throws.
        assertThrows(IllegalStateException::class.java) { OneSignal.Notifications }
        // The flag is true, yet resolve(app) still gives the legacy implementation, because the
        // first use above already made the choice.
        assertTrue(OneSignalChoice.resolve(app) is OneSignalImp)
        assertTrue(logged(Log.WARN).any { it.contains("rollout flag not evaluated before first use") })
    }

    @Test
    fun consentAndConfigFlagsReachTheChosenImplementation() = runBlocking {
        // Set before any implementation exists, so the values are held until the choice is made.
        OneSignal.consentRequired = true
        OneSignal.setConsentGiven(true)
        assertTrue(OneSignal.consentRequired && OneSignal.getConsentGiven())
        assertFalse(OneSignal.disableGMSMissingPrompt)

        OneSignal.initWithContext(app, "app-id")
        val chosen = OneSignalChoice.resolve()
        assertTrue(chosen.consentRequired && chosen.consentGiven)
        // Changed after the choice, so both values must be forwarded to the chosen implementation
        // and read back the same through OneSignal.
        OneSignal.disableGMSMissingPrompt = true
        OneSignal.setConsentRequired(false)
        assertTrue(chosen.disableGMSMissingPrompt && OneSignal.getDisableGMSMissingPrompt())
        assertFalse(chosen.consentRequired || OneSignal.consentRequired)
    }

    @Test
    fun debugLevelsSurviveTheChoiceAndFilterTheLog() {
        // Levels set before init must survive it; with ERROR, the warning below is dropped and
        // only the error is logged.
        OneSignal.Debug.logLevel = LogLevel.ERROR
        OneSignal.Debug.alertLevel = LogLevel.INFO
        OneSignal.initWithContext(app, "app-id")
        assertEquals(LogLevel.ERROR, Logging.getLogLevel())
        assertEquals(LogLevel.INFO, Logging.getVisualLogLevel())
        Logging.warn("not written")
        Logging.error("written")
        assertEquals(listOf("written"), logged())
    }
}

/*
 * Checks InitGate directly and through the public OneSignal object: early calls with a single
 * startup summary, callers on other threads blocking until init ends while the init thread is
 * refused, and error logging limited per target and attempt.
 */
package com.onesignal.internal

import android.util.Log
import com.onesignal.OneSignal
import com.onesignal.common.threading.StartupTimeline
import com.onesignal.location.internal.LocationManager
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
class InitGateTest {
    @Before
    fun reset() {
        freshSdk()
        // StartupTimeline is process-wide, so it is reset along with the SDK.
        StartupTimeline.resetForTest()
    }

    private fun summaries() = logged(Log.INFO).filter { it.startsWith("OneSignal: startup:") }

    @Test
    fun earlyCallsAreReportedWhenInitEndsWithTheStartupSummaryOnce() {
        val app = RuntimeEnvironment.getApplication()
        app.chooseNeverCrash()
        OneSignal.Notifications.removeNotification(1)
        OneSignal.InAppMessages.clearTriggers()
        // The blank id fails this first attempt; the summary logged then reports failed, and the
        // success below logs no second one.
        OneSignal.initWithContext(app, "")
        OneSignal.initWithContext(app, "app-id")
        assertTrue("OneSignal: called before initWithContext: Notifications.removeNotification, InAppMessages.clearTriggers" in logged(Log.WARN))
        assertEquals(1, summaries().size)
        assertTrue(summaries()[0].startsWith("OneSignal: startup: 1 init attempt(s), failed after"))
        // The timeline itself has moved on to two attempts and success.
        assertTrue(StartupTimeline.summary().startsWith("startup: 2 init attempt(s), success after"))
    }

    @Test
    fun callersOnOtherThreadsWaitForInitAndTheInitThreadDoesNot() {
        val gate = InitGate()
        val location = DeferredLocationManager(GatedManagerSource(gate, SdkOperation.Location) { LocationManager(RuntimeEnvironment.getApplication()) })
        // Puts the gate in progress without running init, so both threads below block.
        assertTrue(gate.tryStart())
        var ready = false
        var permission: Boolean? = null
        val waiting = thread { ready = gate.isReady(SdkOperation.Notifications, "permission") }
        val suspended = thread { permission = runBlocking { location.requestPermission() } }
        Thread.sleep(200)
        assertTrue(waiting.isAlive && suspended.isAlive)
        gate.runInit {
            // Asked from the thread that runs init, the gate refuses at once with an error instead
            // of waiting on itself.
            assertFalse(gate.isReady(SdkOperation.User, "inside"))
            gate.complete(InitState.SUCCESS)
            true
        }
        waiting.join(5000)
        suspended.join(5000)
        assertTrue(ready)
        assertEquals(false, permission)
        assertTrue("'User.inside' ignored: called from inside initWithContext." in logged(Log.ERROR))
        // The time the two threads spent blocked counts as a non-zero wait.
        assertTrue(StartupTimeline.summary().endsWith("waited for init") && !StartupTimeline.summary().contains(" 0ms waited"))
    }

    @Test
    fun rejectionsLogAtErrorOncePerTargetAndAttemptWithTheTraceOnce() {
        val gate = InitGate()
        // Two attempts on one gate: a FAILED gate accepts tryStart again, and each attempt starts
        // its error logging afresh.
        repeat(2) { attempt ->
            ShadowLog.clear()
            assertTrue(gate.tryStart())
            // A LinkageError thrown inside runInit marks the gate FAILED instead of escaping.
            gate.runInit { throw NoClassDefFoundError("missing class $attempt") }
            assertEquals(InitState.FAILED, gate.state)
            gate.isReady(SdkOperation.Location, "isShared")
            // The repeat for the same target goes to DEBUG, not ERROR.
            gate.isReady(SdkOperation.Location, "isShared")
            gate.isReady(SdkOperation.User)
            val failed = "ignored: initWithContext failed."
            // Only the first rejection in the attempt carries the failure trace; the member-less
            // User target is logged without it.
            assertEquals(
                listOf(
                    "OneSignal: initWithContext hit a LinkageError; marking init FAILED | java.lang.NoClassDefFoundError: missing class $attempt",
                    "'Location.isShared' $failed | ${gate.failure}",
                    "'User' $failed",
                ),
                logged(Log.ERROR),
            )
            // The failure holds only this attempt's error; the first attempt's error does not
            // carry over.
            assertEquals(listOf("missing class $attempt"), gate.failure!!.suppressed.map { it.message })
            assertTrue("'Location.isShared' $failed" in logged(Log.DEBUG))
        }
    }
}

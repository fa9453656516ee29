/*
 * Collects process-wide startup timings under one lock: attempts count up, the latest outcome is
 * timed from the first attempt, and waits for init add up.
 */
package com.onesignal.common.threading

import androidx.annotation.VisibleForTesting

/** Startup timing of initWithContext: attempts, outcome, and how long callers waited for it. */
object StartupTimeline {
    private val lock = Any()
    private var attempts = 0
    private var firstAttemptAt = 0L
    private var outcome: String? = null
    private var outcomeAfter = 0L
    private var waited = 0L
    private var reported = false

    fun initAttempt() = synchronized(lock) {
        // Tests the old count, so only the first attempt stamps the start: 0 becoming 1 sets it, 1
        // becoming 2 does not.
        if (attempts++ == 0) firstAttemptAt = System.currentTimeMillis()
    }

    fun initEnded(outcome: String) = synchronized(lock) {
        this.outcome = outcome
        // Measured from the first attempt, so a failure followed by a success ending 1500 ms after
        // the first start reports 1500.
        outcomeAfter = System.currentTimeMillis() - firstAttemptAt
    }

    /** Runs [block], a wait for init, and adds its time to the time waited. */
    fun <T> mainWaitingForInit(block: () -> T): T {
        val start = System.currentTimeMillis()
        try {
            return block()
        } finally {
            // Placed in finally so a block that throws still counts; the lock covers only the sum,
            // so waits on several threads add up.
            synchronized(lock) { waited += System.currentTimeMillis() - start }
        }
    }

    /** `true` for the first caller in the process only. */
    fun claimReport(): Boolean = synchronized(lock) { !reported.also { reported = true } }

    fun summary(): String = synchronized(lock) {
        "startup: $attempts init attempt(s), $outcome after ${outcomeAfter}ms, ${waited}ms waited for init"
    }

    @VisibleForTesting
    internal fun resetForTest() = synchronized(lock) {
        attempts = 0
        outcome = null
        waited = 0
        reported = false
    }
}

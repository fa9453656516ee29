package com.onesignal.internal

import com.onesignal.common.threading.StartupTimeline
import com.onesignal.debug.internal.logging.Logging
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.runBlocking
import java.util.concurrent.atomic.AtomicReference

/**
 * Gates public SDK calls on the outcome of initWithContext.
 *
 * [isReady] is the synchronous check (it blocks while init runs on another thread), while
 * [await] / [awaitReady] suspend until the current attempt leaves [InitState.IN_PROGRESS].
 * Calls made on the init thread itself never wait.
 */
class InitGate {
    private val lock = Any()

    @Volatile
    var failure: Exception? = null
        private set

    @Volatile
    var state: InitState = InitState.NOT_STARTED
        private set

    /** `true` once init has completed successfully. */
    val isSuccess: Boolean
        get() = state == InitState.SUCCESS

    /** (re)created on each [tryStart]; awaiters snapshot it to see their own attempt's outcome. */
    @Volatile
    private var completion = CompletableDeferred<Unit>()

    /** Targets already logged during the current attempt. */
    private val loggedTargets = HashSet<String>()

    /** Whether the failure trace was already logged during the current attempt. */
    @Volatile
    private var failureTraceLogged = false

    /** Calls made before init started; reported once init completes. */
    private val earlyCalls = EarlyCalls()

    /** The thread currently running inside [runInit]. */
    private val initThread = AtomicReference<Thread?>(null)

    /** Counter of init attempts; guarded by [lock]. */
    private var attempt = 0

    /**
     * Runs [block] as the init thread. When [finishIfUnfinished] is set and this attempt is still
     * [InitState.IN_PROGRESS] afterwards, it is completed as [InitState.FAILED].
     */
    fun runInit(
        finishIfUnfinished: Boolean = true,
        block: () -> Boolean,
    ): Boolean {
        val thread = Thread.currentThread()
        // Snapshot the attempt before running the block, so the cleanup below fails only this
        // attempt and never a newer one that tryStart began meanwhile.
        val startedAttempt = synchronized(lock) { attempt }
        initThread.set(thread)
        try {
            return block()
        } catch (e: LinkageError) {
            // A LinkageError is not an Exception, so init's own catches miss it; record it as a
            // failure cause instead of crashing the host process.
            Logging.error("OneSignal: initWithContext hit a LinkageError; marking init FAILED", e)
            addFailureCause(e)
            // The LinkageError is swallowed: the caller sees false instead of a throw.
            return false
        } finally {
            if (finishIfUnfinished) {
                var shouldComplete = false
                synchronized(lock) {
                    // Skip when the block already completed the attempt itself, or when a newer
                    // attempt has replaced this one.
                    if (state == InitState.IN_PROGRESS && attempt == startedAttempt) {
                        shouldComplete = true
                    }
                }
                if (shouldComplete) {
                    // Called outside the lock so complete's timeline and logging work never runs
                    // while holding it.
                    complete(InitState.FAILED)
                }
            }
            // Clear only if this thread is still registered, so a later runInit on another thread
            // keeps its own registration.
            initThread.compareAndSet(thread, null)
        }
    }

    /**
     * Atomically starts a new attempt unless the state is already [InitState.isSDKAccessible];
     * returns `false` in that case.
     */
    fun tryStart(): Boolean {
        synchronized(lock) {
            // When isSDKAccessible holds, the current attempt's failure, log dedup and deferred
            // are left untouched.
            if (state.isSDKAccessible) return false
            // The failure is seeded up front so addFailureCause has something to attach causes to
            // during the attempt.
            failure = IllegalStateException("OneSignal initWithContext failed.")
            failureTraceLogged = false
            loggedTargets.clear()
            attempt++
            state = InitState.IN_PROGRESS
            completion = CompletableDeferred<Unit>()
            StartupTimeline.initAttempt()
            return true
        }
    }

    /** Adds [cause] as a suppressed exception of the current [failure], if any. */
    fun addFailureCause(cause: Throwable) {
        // Before the first tryStart, failure is null and causes are dropped.
        failure?.addSuppressed(cause)
    }

    /** `true` when [InitState.IN_PROGRESS] and the calling thread is the one running it. */
    private val isOnInitThread: Boolean
        get() = state == InitState.IN_PROGRESS && initThread.get() === Thread.currentThread()

    /** Moves to [InitState.SUCCESS] or [InitState.FAILED] and releases everyone waiting in [await]. */
    fun complete(terminal: InitState) {
        // Any other state throws IllegalArgumentException before anything changes.
        require(terminal == InitState.SUCCESS || terminal == InitState.FAILED) {
            "complete requires a terminal state, got $terminal"
        }
        StartupTimeline.initEnded(terminal.name.lowercase())
        synchronized(lock) {
            // The state is set before the deferred completes, so woken awaiters already read the
            // terminal state.
            state = terminal
            completion.complete(Unit)
        }
        // Startup timing summary. Best-effort: it is diagnostics-only and must never affect init.
        // claimReport makes the report single-shot across repeated complete() calls.
        try {
            if (StartupTimeline.claimReport()) {
                Logging.info("OneSignal: ${StartupTimeline.summary()}")
            }
        } catch (_: Throwable) {
        }
        // Early calls are reported only after the state is terminal.
        earlyCalls.logAndClear()
    }

    /**
     * Suspends until init resolves, then returns the terminal [InitState]; doesn't guarantee success.
     * Returns immediately when called on the init thread.
     *
     * @param operation when provided, named in the debug logs.
     */
    suspend fun await(operation: SdkOperation? = null): InitState {
        while (true) {
            val (observed, signal) =
                synchronized(lock) { state to completion }
            // State and completion are read as one pair under the lock. The loop re-checks because
            // by wake-up a new attempt may have replaced the deferred. The init thread returns at
            // once, since waiting on its own attempt would never end.
            if (observed != InitState.IN_PROGRESS || isOnInitThread) return observed // never deadlock
            awaitAttempt(signal, operation) { state }
        }
    }

    /**
     * Returns true when [operation] can proceed, and logs the rejection otherwise.
     * Blocks the calling thread while init runs on another thread.
     */
    fun isReady(
        operation: SdkOperation,
        member: String? = null,
        log: Boolean = true,
    ): Boolean {
        // Lock-free fast path; once SUCCESS is seen, no blocking or logging happens.
        if (isSuccess) return true
        // Block only while init is running on another thread.
        val state =
            if (this.state == InitState.IN_PROGRESS && !isOnInitThread) {
                try {
                    StartupTimeline.mainWaitingForInit { runBlocking { await(operation) } }
                } catch (_: InterruptedException) {
                    // The interrupt flag is restored, and IN_PROGRESS is returned so the message
                    // reports the interruption.
                    Thread.currentThread().interrupt()
                    InitState.IN_PROGRESS
                }
            } else {
                this.state
            }
        if (state != InitState.SUCCESS && log) logNotReady(target(operation, member), state)
        return state == InitState.SUCCESS
    }

    /**
     * Suspends until init resolves and returns whether it succeeded.
     *
     * @param log when `false`, a rejection is not logged.
     */
    suspend fun awaitReady(
        operation: SdkOperation,
        member: String? = null,
        log: Boolean = true,
    ): Boolean {
        val outcome = await(operation)
        if (outcome == InitState.SUCCESS) return true
        if (log) logNotReady(target(operation, member), outcome)
        return false
    }

    // ------------------------------------------------------ logging (state-machine → user message)

    /**
     * The user-facing message for a call that cannot be serviced.
     */
    fun notReadyMessage(
        target: String,
        observed: InitState = state,
    ): String =
        when {
            observed == InitState.FAILED -> {
                "'$target' ignored: initWithContext failed."
            }
            // This branch is reached on the init thread; any other thread still seeing IN_PROGRESS
            // here was interrupted while waiting.
            observed == InitState.IN_PROGRESS && isOnInitThread -> {
                "'$target' ignored: called from inside initWithContext."
            }
            observed == InitState.IN_PROGRESS -> {
                "'$target' ignored: the thread was interrupted while waiting for initWithContext."
            }
            else -> {
                "'$target' ignored: call initWithContext with a valid appId first."
            }
        }

    /** Logs that a call was queued until init succeeds. */
    fun logQueued(
        operation: SdkOperation,
        member: String,
    ) {
        Logging.warn("'${target(operation, member)}' queued until initWithContext succeeds.")
    }

    /**
     * Log the rejection for [target], deduplicated per call site: the first time at error level
     * (with the failure trace once per attempt), repeats at debug level.
     */
    internal fun logNotReady(
        target: String,
        observed: InitState = state,
    ): String {
        val message = notReadyMessage(target, observed)
        val (firstReport, failureTrace) =
            synchronized(lock) {
                // Only calls made before any attempt started count as early calls.
                if (state == InitState.NOT_STARTED) {
                    earlyCalls.record(target)
                }
                // Dedup is per target per attempt, because tryStart clears the set.
                val first = loggedTargets.add(target)
                // The trace goes out at most once per attempt, on a target's first report, and
                // only when the current state (not the observed one) is FAILED.
                val logTheTrace = first && state == InitState.FAILED && !failureTraceLogged
                val trace = if (logTheTrace) failure else null
                if (trace != null) failureTraceLogged = true
                first to trace
            }
        // A repeat report for a target is logged at debug level.
        if (!firstReport) {
            Logging.debug(message)
        } else if (failureTrace == null) {
            Logging.error(message)
        } else {
            Logging.error(message, failureTrace)
        }
        return message
    }
}

/** Suspends until [signal] completes and logs how long the wait took. */
private suspend fun awaitAttempt(signal: CompletableDeferred<Unit>, operation: SdkOperation?, state: () -> InitState) {
    // For example, an operation printing as op gives " before 'op'"; with no operation the text is
    // empty.
    val operationName = operation?.let { " before '$it'" } ?: ""
    Logging.debug("Waiting for init to complete...")
    val startTime = System.currentTimeMillis()
    signal.await()
    val duration = System.currentTimeMillis() - startTime
    Logging.debug("OneSignalImpV2 initialization finished$operationName (${state()}, took ${duration}ms)")
}

/**
 * With member m this gives "op.m"; without a member it is just the operation's text, or "null".
 */
private fun target(
    operation: SdkOperation?,
    member: String?,
): String = member?.let { "$operation.$it" } ?: operation.toString()

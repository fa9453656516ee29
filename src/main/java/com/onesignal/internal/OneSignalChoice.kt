package com.onesignal.internal

import android.content.Context
import com.onesignal.IOneSignal
import com.onesignal.debug.IDebugManager
import com.onesignal.debug.internal.logging.Logging

/**
 * Resolves which [IOneSignal] implementation serves the process, created through
 * [NeverCrashKillSwitch]. The choice is made once per process, and the consent/config flags
 * set before it carry over when an implementation is chosen.
 */
internal object OneSignalChoice {
    private val choiceLock = Any()

    @Volatile
    private var chosen: IOneSignal? = null

    // Consent / config flags set BEFORE the implementation is chosen.
    //
    // • setters write here only if `chosen == null` at that moment (otherwise the implementation
    //   gets the write directly).
    // • getters return this value, or the implementation’s if it already exists.
    // • resolve() copies these into the implementation when it is published.
    @Volatile
    internal var pendingConsentRequired: Boolean? = null

    @Volatile
    internal var pendingConsentGiven: Boolean? = null

    // Same buffering as the consent flags, for the GMS-missing-prompt flag. Copied into the chosen
    // implementation in resolve().
    @Volatile
    internal var pendingDisableGmsMissingPrompt: Boolean? = null

    val isInitialized: Boolean
        get() = chosen?.isInitialized ?: false

    // Not buffered: debug is callable without resolve() having chosen an implementation.
    private val debugManager: IDebugManager by lazy { DebugContainer() }

    val debug: IDebugManager
        get() = debugManager

    var consentRequired: Boolean
        get() = readBeforeChoice(pendingConsentRequired) { it.consentRequired }
        set(value) = setBeforeChoice(value, { pendingConsentRequired = it }, { it.consentRequired = value })

    var consentGiven: Boolean
        get() = readBeforeChoice(pendingConsentGiven) { it.consentGiven }
        set(value) = setBeforeChoice(value, { pendingConsentGiven = it }, { it.consentGiven = value })

    var disableGMSMissingPrompt: Boolean
        get() = readBeforeChoice(pendingDisableGmsMissingPrompt) { it.disableGMSMissingPrompt }
        set(value) = setBeforeChoice(value, { pendingDisableGmsMissingPrompt = it }, { it.disableGMSMissingPrompt = value })


    /**
     * The implementation serving this process, created by [NeverCrashKillSwitch] on first access.
     *
     * `context` is optional; when given, [NeverCrashKillSwitch.evaluate] runs with it before the
     * implementation is created.
     */
    fun resolve(context: Context? = null): IOneSignal {
        // Lock-free path once an implementation is published. `chosen` is volatile, so the fully
        // set-up instance is visible.
        chosen?.let { return it }
        var resolved: IOneSignal? = null
        var created = false
        synchronized(choiceLock) {
            chosen?.let { resolved = it; created = false } ?: run {
                context?.let { NeverCrashKillSwitch.evaluate(it) }
                // Keep the log levels already set across creating the implementation.
                val keepLogLevel = Logging.getLogLevel()
                val keepVisualLogLevel = Logging.getVisualLogLevel()
                val new: IOneSignal = NeverCrashKillSwitch.create()
                Logging.setLogLevel(keepLogLevel)
                Logging.setVisualLogLevel(keepVisualLogLevel)
                // Carry the consent flags already set into the chosen implementation.
                pendingConsentRequired?.let { new.consentRequired = it }
                pendingConsentGiven?.let { new.consentGiven = it }
                // carry the GMS-missing-prompt preference too.
                pendingDisableGmsMissingPrompt?.let { new.disableGMSMissingPrompt = it }
                // synchronized is reentrant, so a resolve() reached from create() on this thread
                // could publish first. That instance is kept and `new` is dropped.
                val existing = chosen
                if (existing == null) {
                    // Published only after the flags are copied, so the lock-free read in the fast
                    // path never sees an implementation without them.
                    chosen = new
                }
                resolved = existing ?: new
                created = existing == null
            }
        }
        // `created` is false when the instance was already published, so only the creating call
        // reports a new choice.
        NeverCrashKillSwitch.logChoice(created)
        // Both lock branches set `resolved`, so it is never null here.
        return resolved!!
    }

    // Reads route to the chosen implementation; before choice, reads answer from the buffer and
    // writes buffer instead of propagating.

    private fun readBeforeChoice(pending: Boolean?, read: (IOneSignal) -> Boolean): Boolean {
        // When nothing is published yet, taking the lock waits out a resolve() in progress. Note
        // that `pending` was read before this call.
        val ready = chosen ?: synchronized(choiceLock) { chosen }
        // A flag never set reads as false.
        return ready?.let(read) ?: (pending ?: false)
    }

    private fun setBeforeChoice(value: Boolean, stash: (Boolean) -> Unit, write: (IOneSignal) -> Unit) {
        // The buffer is written under the same lock resolve() holds while copying it, so a write
        // can't land in the buffer after the copy and be lost.
        val ready = synchronized(choiceLock) {
            chosen ?: stash(value).let { null }
        }
        // The write runs outside the lock, so the implementation's setter never runs while
        // choiceLock is held.
        ready?.let(write)
    }

    // Suspend mirror of setBeforeChoice for the suspend setters below.
    private suspend fun setDeferred(value: Boolean, stash: (Boolean) -> Unit, write: suspend (IOneSignal) -> Unit) {
        val ready = synchronized(choiceLock) {
            chosen ?: stash(value).let { null }
        }
        // A suspend call can't sit inside a synchronized block, so the write happens after the
        // lock is released.
        ready?.let { write(it) }
    }

    // Suspend variants forward to the implementation's suspend accessors, or use the buffer before choice.
    suspend fun getConsentRequired(): Boolean {
        val ready = chosen ?: synchronized(choiceLock) { chosen }
        return ready?.getConsentRequired() ?: (pendingConsentRequired ?: false)
    }

    suspend fun setConsentRequired(required: Boolean) {
        setDeferred(required, { pendingConsentRequired = it }, { it.setConsentRequired(required) })
    }

    suspend fun getConsentGiven(): Boolean {
        val ready = chosen ?: synchronized(choiceLock) { chosen }
        return ready?.getConsentGiven() ?: (pendingConsentGiven ?: false)
    }

    suspend fun setConsentGiven(value: Boolean) {
        setDeferred(value, { pendingConsentGiven = it }, { it.setConsentGiven(value) })
    }

    suspend fun getDisableGMSMissingPrompt(): Boolean {
        val ready = chosen ?: synchronized(choiceLock) { chosen }
        return ready?.getDisableGMSMissingPrompt() ?: (pendingDisableGmsMissingPrompt ?: false)
    }

    suspend fun setDisableGMSMissingPrompt(value: Boolean) {
        setDeferred(value, { pendingDisableGmsMissingPrompt = it }, { it.setDisableGMSMissingPrompt(value) })
    }
}

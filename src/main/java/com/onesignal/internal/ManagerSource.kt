/*
 * Lets each Deferred facade ask whether it can reach its real manager, and GatedManagerSource
 * answers by asking the InitGate. The manager lambda runs only after the gate approves, since the
 * legacy getters it wraps throw before init succeeds.
 */
package com.onesignal.internal

/** Where a Deferred facade finds its real manager: `null` while there is none to call. */
interface ManagerSource<T : Any> {
    /** The manager if init succeeded, waiting while it runs on another thread; logs a rejection. */
    fun get(member: String): T?

    /** The manager if init already succeeded; never waits or logs. */
    fun peek(): T?

    /** Suspends until init ends, then as [get]. */
    suspend fun await(member: String): T?

    /** Logs that a call to [member] was queued. */
    fun logQueued(member: String)
}

/** A [ManagerSource] that hands out [manager] as [gate] allows, logging under [operation]. */
internal class GatedManagerSource<T : Any>(
    private val gate: InitGate,
    private val operation: SdkOperation,
    private val manager: () -> T,
) : ManagerSource<T> {
    override fun get(member: String): T? = if (gate.isReady(operation, member)) manager() else null

    /**
     * Checks isSuccess alone, so it never blocks, even while init runs.
     */
    override fun peek(): T? = if (gate.isSuccess) manager() else null

    override suspend fun await(member: String): T? = if (gate.awaitReady(operation, member)) manager() else null

    override fun logQueued(member: String) = gate.logQueued(operation, member)
}

package com.onesignal.internal

import com.onesignal.debug.internal.logging.Logging

/**
 * Base for the manager proxies. Before the SDK has been initialized, calls that need the real
 * manager have nothing to forward to, so they are queued; once the source resolves, the queue is
 * replayed in order and subsequent calls run immediately.
 *
 * The start/replay handoff is governed by one lock so a concurrent enqueue can never be stranded in an
 * unprocessed pending list.
 */
open class DeferredManager<T : Any>(
    protected val source: ManagerSource<T>,
) {
    private class Pending<T>(
        val member: String,
        val target: Any?,
        val call: (T) -> Unit,
    )

    /** What [forwardOrQueue] should do with a call once it knows where the SDK stands. */
    private enum class QueueAction {
        /** The call was queued for replay. */
        QUEUED,

        /** Run the call immediately against the real manager. */
        FORWARD,

        /** Nothing to do. */
        NONE,
    }

    private val pending = mutableListOf<Pending<T>>()

    private var replayed = false
    private var replaying = false
    private var replayThread: Thread? = null
    /**
     * This is set when replay begins, so resolved() reports the real manager even while
     * source.peek() is still null.
     */
    private var replayedTo: T? = null

    /** The real manager this facade forwards to once the SDK is initialized, or null until then. */
    protected fun resolved(): T? = source.peek() ?: synchronized(pending) { replayedTo }

    /**
     * Forward the call once replay has finished, otherwise queue it for replay. Once the pending queue
     * is full, the call is forwarded to the real manager instead.
     */
    protected fun registerOrQueue(
        member: String,
        target: Any,
        call: (T) -> Unit,
    ) = forwardOrQueue(member, call) {
        // The queue is capped at MAX_PENDING (100). Past that, calls are forwarded through
        // source.get instead of being queued.
        if (pending.size < MAX_PENDING) {
            pending += Pending(member, target, call)
            QueueAction.QUEUED
        } else {
            QueueAction.FORWARD
        }
    }

    /**
     * Cancel the pending [addMember] registration for [target]; if there is none but a replay is in
     * progress on another thread, queue the [member] call so it runs after the replayed add.
     */
    protected fun unregisterOrCancel(
        member: String,
        addMember: String,
        target: Any,
        call: (T) -> Unit,
    ) = forwardOrQueue(member, call) {
        // Matching is by identity and picks the newest add. For example, two queued adds of one
        // listener and one remove leave one add queued.
        val queued = pending.indexOfLast { it.member == addMember && it.target === target }
        when {
            queued >= 0 -> {
                // The add never ran, so neither should the remove or it would not net to zero.
                pending.removeAt(queued)
                QueueAction.NONE
            }

            // Not replaying and no matching add queued: there is nothing to remove.
            !replaying -> QueueAction.NONE

            // The add may be in the batch being delivered right now, so queue the remove after it.
            pending.size < MAX_PENDING -> {
                pending += Pending(member, target, call)
                QueueAction.QUEUED
            }

            else -> QueueAction.FORWARD
        }
    }

    /**
     * Replace any queued [member] call with the latest, so it is applied once the SDK is initialized.
     */
    protected fun setOrQueue(
        member: String,
        onQueued: () -> Unit,
        call: (T) -> Unit,
    ) = forwardOrQueue(member, call) {
        // Only the latest call per member is kept, so three calls before init replay as one.
        // onQueued runs while the lock is held.
        pending.removeAll { it.member == member }
        pending += Pending(member, null, call)
        onQueued()
        QueueAction.QUEUED
    }

    private fun forwardOrQueue(
        member: String,
        call: (T) -> Unit,
        enqueue: () -> QueueAction,
    ) {
        val forward: T?
        val action =
            synchronized(pending) {
                // The replay thread forwards directly, so a replayed call that calls back into
                // this manager runs at once instead of being queued behind the batch that is being
                // drained.
                val isReplayThread = replaying && Thread.currentThread() === replayThread
                if (isReplayThread || (replayed && !replaying)) {
                    forward = replayedTo ?: source.peek()
                    QueueAction.FORWARD
                } else {
                    forward = null
                    enqueue()
                }
            }

        when (action) {
            QueueAction.QUEUED -> source.logQueued(member)
            // The call runs outside the lock, so a slow or re-entrant callback never blocks other
            // threads from enqueueing. If no manager is found, the call is skipped.
            QueueAction.FORWARD -> (forward ?: source.get(member))?.let { call(it) }
            QueueAction.NONE -> Unit
        }
    }

    /**
     * Only the first call replays. Later calls return without effect, even with a different
     * manager.
     */
    open fun replay(real: T) {
        if (!beginReplay(real)) {
            return
        }
        try {
            while (true) {
                val batch = takeBatch()
                if (batch.isEmpty()) {
                    return
                }
                for (entry in batch) {
                    deliver(entry, real)
                }
            }
        } finally {
            // If draining was interrupted by a throw, clear the replay state so replaying never dangles.
            abandonReplay()
        }
    }

    /** Claim the replay slot; false if a replay already started or finished. */
    private fun beginReplay(real: T): Boolean =
        synchronized(pending) {
            if (replayed || replaying) {
                false
            } else {
                replaying = true
                replayThread = Thread.currentThread()
                replayedTo = real
                true
            }
        }

    /** Atomically drain the pending queue, or finish replay when it is empty; empty means finished. */
    private fun takeBatch(): List<Pending<T>> =
        synchronized(pending) {
            // Replay is marked finished only after the queue is seen empty under the lock. A
            // concurrent call therefore either lands in a later batch or sees replayed and
            // forwards.
            if (pending.isEmpty()) {
                replaying = false
                replayThread = null
                replayed = true
                emptyList()
            } else {
                // The queue is copied and cleared so delivery happens without holding the lock.
                // Calls queued meanwhile form the next batch.
                pending.toList().also { pending.clear() }
            }
        }

    private fun deliver(
        entry: Pending<T>,
        real: T,
    ) {
        try {
            entry.call(real)
        } catch (e: Exception) {
            Logging.error("Replaying '${entry.member}' threw; that queued call is lost", e)
        }
    }

    private fun abandonReplay() {
        synchronized(pending) {
            if (replaying) {
                replaying = false
                replayThread = null
                replayed = true
            }
        }
    }

    companion object {
        const val MAX_PENDING = 100
    }
}

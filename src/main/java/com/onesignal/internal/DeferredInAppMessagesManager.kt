/*
 * Forwards in-app message calls to a manager taken from a ManagerSource, with fallbacks for when
 * that manager isn't available yet. Reads of paused try the resolved manager first, then a locally
 * queued value, then whatever source.get returns, and finally false. Trigger calls go straight
 * through source.get, while adding a listener goes through registerOrQueue and removing one goes
 * through unregisterOrCancel, which also gets the name of the matching add method.
 */
package com.onesignal.internal

import com.onesignal.inAppMessages.IInAppMessageClickListener
import com.onesignal.inAppMessages.IInAppMessageLifecycleListener
import com.onesignal.inAppMessages.IInAppMessagesManager

/**
 * In-app messages manager whose `paused` flag is queued until the manager resolves.
 */
class DeferredInAppMessagesManager(
    source: ManagerSource<IInAppMessagesManager>
) : DeferredManager<IInAppMessagesManager>(source), IInAppMessagesManager {

    /**
     * Holds a paused value set before resolution; null means none was set, so the getter falls
     * through to the source.
     */
    @Volatile private var queuedPaused: Boolean? = null

    override var paused: Boolean
        get() {
            resolved()?.let { return it.paused }
            queuedPaused?.let { return it }
            return source.get("paused")?.paused ?: false
        }
        set(value) = setOrQueue("paused", { queuedPaused = value }) { it.paused = value }

    /**
     * When source.get yields null, the trigger change is dropped, because nothing is queued here,
     * unlike paused and listeners.
     */
    override fun addTrigger(key: String, value: String) {
        source.get("addTrigger")?.addTrigger(key, value)
    }

    override fun addTriggers(triggers: Map<String, String>) {
        source.get("addTriggers")?.addTriggers(triggers)
    }

    override fun removeTrigger(key: String) {
        source.get("removeTrigger")?.removeTrigger(key)
    }

    override fun removeTriggers(keys: Collection<String>) {
        source.get("removeTriggers")?.removeTriggers(keys)
    }

    override fun clearTriggers() {
        source.get("clearTriggers")?.clearTriggers()
    }

    override fun addLifecycleListener(listener: IInAppMessageLifecycleListener) {
        registerOrQueue("addLifecycleListener", listener) { it.addLifecycleListener(listener) }
    }

    override fun removeLifecycleListener(listener: IInAppMessageLifecycleListener) {
        unregisterOrCancel("removeLifecycleListener", "addLifecycleListener", listener) {
            it.removeLifecycleListener(listener)
        }
    }

    override fun addClickListener(listener: IInAppMessageClickListener) {
        registerOrQueue("addClickListener", listener) { it.addClickListener(listener) }
    }

    override fun removeClickListener(listener: IInAppMessageClickListener) {
        unregisterOrCancel("removeClickListener", "addClickListener", listener) {
            it.removeClickListener(listener)
        }
    }
}

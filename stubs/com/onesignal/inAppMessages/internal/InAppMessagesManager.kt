// Stand-in for the SDK's in-app messages module, which needs a message renderer and a backend:
// the paused flag and the trigger map, and listeners held but never fired.
package com.onesignal.inAppMessages.internal

import com.onesignal.inAppMessages.IInAppMessageClickListener
import com.onesignal.inAppMessages.IInAppMessageLifecycleListener
import com.onesignal.inAppMessages.IInAppMessagesManager

internal class InAppMessagesManager : IInAppMessagesManager {
    override var paused = false
    /**
     * Triggers are only stored here; the OneSignal SDK also evaluates them to decide which in-app
     * messages to show.
     */
    val triggers = mutableMapOf<String, String>()
    val lifecycleListeners = mutableListOf<IInAppMessageLifecycleListener>()
    val clickListeners = mutableListOf<IInAppMessageClickListener>()

    override fun addTrigger(key: String, value: String) {
        triggers[key] = value
    }

    override fun addTriggers(triggers: Map<String, String>) = this.triggers.putAll(triggers)

    override fun removeTrigger(key: String) {
        triggers -= key
    }

    override fun removeTriggers(keys: Collection<String>) {
        triggers -= keys
    }

    override fun clearTriggers() = triggers.clear()

    override fun addLifecycleListener(listener: IInAppMessageLifecycleListener) {
        lifecycleListeners += listener
    }

    override fun removeLifecycleListener(listener: IInAppMessageLifecycleListener) {
        lifecycleListeners -= listener
    }

    override fun addClickListener(listener: IInAppMessageClickListener) {
        clickListeners += listener
    }

    override fun removeClickListener(listener: IInAppMessageClickListener) {
        clickListeners -= listener
    }
}

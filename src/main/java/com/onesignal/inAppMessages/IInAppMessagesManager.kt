/*
 * Controls in-app messages for the app. With the never-crash implementation, paused and listener
 * changes made before init are queued and applied after it, and the latest paused value wins.
 * Trigger changes made before init are not kept.
 */
package com.onesignal.inAppMessages

/** In-app messages: pausing, triggers and listeners. */
interface IInAppMessagesManager {
    /** While set, no in-app message is shown. */
    var paused: Boolean

    fun addTrigger(key: String, value: String)

    fun addTriggers(triggers: Map<String, String>)

    fun removeTrigger(key: String)

    fun removeTriggers(keys: Collection<String>)

    fun clearTriggers()

    fun addLifecycleListener(listener: IInAppMessageLifecycleListener)

    fun removeLifecycleListener(listener: IInAppMessageLifecycleListener)

    fun addClickListener(listener: IInAppMessageClickListener)

    fun removeClickListener(listener: IInAppMessageClickListener)
}

/** Told as an in-app message is shown and dismissed. */
interface IInAppMessageLifecycleListener

/** Told when an in-app message is clicked. */
interface IInAppMessageClickListener

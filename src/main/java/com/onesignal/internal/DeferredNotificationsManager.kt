/*
 * Exposes INotificationsManager on top of a ManagerSource. Property reads and one-shot actions go
 * straight to the source and report false or do nothing when it yields null, while listener and
 * observer registrations go through DeferredManager's queue so they survive until replay. Each
 * remove passes its add's member string so a queued add can be cancelled.
 */
package com.onesignal.internal

import com.onesignal.notifications.INotificationClickListener
import com.onesignal.notifications.INotificationLifecycleListener
import com.onesignal.notifications.INotificationsManager
import com.onesignal.notifications.IPermissionObserver

/**
 * Defers [INotificationsManager] calls made before the SDK has been initialized, replaying them once
 * initialization completes. See [DeferredManager] for the replay contract.
 */
class DeferredNotificationsManager(
    source: ManagerSource<INotificationsManager>,
) : DeferredManager<INotificationsManager>(source),
    INotificationsManager {
    /**
     * Reports false while the real manager is unavailable.
     */
    override val permission: Boolean
        get() = source.get("permission")?.permission ?: false

    override val canRequestPermission: Boolean
        get() = source.get("canRequestPermission")?.canRequestPermission ?: false

    /**
     * Uses source.await rather than get; a null manager yields false.
     */
    override suspend fun requestPermission(fallbackToSettings: Boolean): Boolean =
        source.await("requestPermission")?.requestPermission(fallbackToSettings) ?: false

    /**
     * This call is never queued: when source.get returns null the removal is skipped, not replayed
     * later; the same holds for the two methods below.
     */
    override fun removeNotification(id: Int) {
        source.get("removeNotification")?.removeNotification(id)
    }

    override fun removeGroupedNotifications(group: String) {
        source.get("removeGroupedNotifications")?.removeGroupedNotifications(group)
    }

    override fun clearAllNotifications() {
        source.get("clearAllNotifications")?.clearAllNotifications()
    }

    /**
     * The queued entry is keyed on this observer's identity, so only the same instance passed to
     * removePermissionObserver can cancel it.
     */
    override fun addPermissionObserver(observer: IPermissionObserver) {
        registerOrQueue("addPermissionObserver", observer) { it.addPermissionObserver(observer) }
    }

    override fun removePermissionObserver(observer: IPermissionObserver) {
        // The add string must equal the one in addPermissionObserver exactly, or a queued add is
        // not cancelled and still replays.
        unregisterOrCancel("removePermissionObserver", "addPermissionObserver", observer) {
            it.removePermissionObserver(observer)
        }
    }

    override fun addForegroundLifecycleListener(listener: INotificationLifecycleListener) {
        registerOrQueue("addForegroundLifecycleListener", listener) {
            it.addForegroundLifecycleListener(listener)
        }
    }

    override fun removeForegroundLifecycleListener(listener: INotificationLifecycleListener) {
        unregisterOrCancel("removeForegroundLifecycleListener", "addForegroundLifecycleListener", listener) {
            it.removeForegroundLifecycleListener(listener)
        }
    }

    override fun addClickListener(listener: INotificationClickListener) {
        registerOrQueue("addClickListener", listener) { it.addClickListener(listener) }
    }

    override fun removeClickListener(listener: INotificationClickListener) {
        unregisterOrCancel("removeClickListener", "addClickListener", listener) {
            it.removeClickListener(listener)
        }
    }
}

// Stand-in for the SDK's notifications module, which needs a push service: the notifications
// that Android's NotificationManager holds, and listeners held but never fired.
package com.onesignal.notifications.internal

import android.app.NotificationManager
import android.content.Context
import com.onesignal.notifications.INotificationClickListener
import com.onesignal.notifications.INotificationLifecycleListener
import com.onesignal.notifications.INotificationsManager
import com.onesignal.notifications.IPermissionObserver

internal class NotificationsManager(context: Context) : INotificationsManager {
    private val system = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    /**
     * Observers are only held; the OneSignal SDK notifies them when the notification permission
     * changes.
     */
    val permissionObservers = mutableListOf<IPermissionObserver>()
    val lifecycleListeners = mutableListOf<INotificationLifecycleListener>()
    val clickListeners = mutableListOf<INotificationClickListener>()

    override val permission: Boolean
        get() = system.areNotificationsEnabled()

    override val canRequestPermission: Boolean
        get() = !permission

    /** No dialog here: answers with the permission as it stands. */
    override suspend fun requestPermission(fallbackToSettings: Boolean): Boolean = permission

    override fun removeNotification(id: Int) = system.cancel(id)

    override fun removeGroupedNotifications(group: String) {
        system.activeNotifications.filter { it.notification.group == group }.forEach { system.cancel(it.tag, it.id) }
    }

    override fun clearAllNotifications() = system.cancelAll()

    override fun addPermissionObserver(observer: IPermissionObserver) {
        permissionObservers += observer
    }

    override fun removePermissionObserver(observer: IPermissionObserver) {
        permissionObservers -= observer
    }

    override fun addForegroundLifecycleListener(listener: INotificationLifecycleListener) {
        lifecycleListeners += listener
    }

    override fun removeForegroundLifecycleListener(listener: INotificationLifecycleListener) {
        lifecycleListeners -= listener
    }

    override fun addClickListener(listener: INotificationClickListener) {
        clickListeners += listener
    }

    override fun removeClickListener(listener: INotificationClickListener) {
        clickListeners -= listener
    }
}

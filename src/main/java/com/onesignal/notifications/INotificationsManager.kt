/*
 * Manages the app's notifications and the listeners told about them. With the never-crash
 * implementation, observer and listener adds and removes made before init are queued, and a remove
 * cancels its queued add. Removal calls made before init are rejected with an error, and
 * permission reads false until then.
 */
package com.onesignal.notifications

/** The app's notifications: permission, removal, and listeners. */
interface INotificationsManager {
    /** Whether the app may show notifications. */
    val permission: Boolean

    val canRequestPermission: Boolean

    /** Asks for the permission; [fallbackToSettings] sends the user to the settings instead. */
    suspend fun requestPermission(fallbackToSettings: Boolean): Boolean

    fun removeNotification(id: Int)

    /**
     * Removes every active notification in the group; ungrouped ones stay.
     */
    fun removeGroupedNotifications(group: String)

    fun clearAllNotifications()

    fun addPermissionObserver(observer: IPermissionObserver)

    fun removePermissionObserver(observer: IPermissionObserver)

    fun addForegroundLifecycleListener(listener: INotificationLifecycleListener)

    fun removeForegroundLifecycleListener(listener: INotificationLifecycleListener)

    fun addClickListener(listener: INotificationClickListener)

    fun removeClickListener(listener: INotificationClickListener)
}

/** Told when the notification permission changes. */
interface IPermissionObserver

/** Told when a notification arrives while the app is in the foreground. */
interface INotificationLifecycleListener

/** Told when a notification is clicked. */
interface INotificationClickListener

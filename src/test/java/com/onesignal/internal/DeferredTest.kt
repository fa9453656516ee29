/*
 * Checks the never-crash facades against the real managers under Robolectric. Each test calls
 * through the public OneSignal object before init, checks what was queued, rejected or logged,
 * initializes, then inspects the legacy managers. One test covers the legacy implementation's
 * throwing getters. A Recorder over a bare InitGate checks the replay rules without any SDK
 * managers.
 */
package com.onesignal.internal

import android.Manifest
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.util.Log
import com.onesignal.IUserJwtInvalidatedListener
import com.onesignal.OneSignal
import com.onesignal.inAppMessages.IInAppMessageLifecycleListener
import com.onesignal.inAppMessages.internal.InAppMessagesManager
import com.onesignal.notifications.INotificationClickListener
import com.onesignal.notifications.INotificationLifecycleListener
import com.onesignal.notifications.IPermissionObserver
import com.onesignal.notifications.internal.NotificationsManager
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DeferredTest {
    private lateinit var app: Application

    /**
     * Each test starts from freshSdk and keeps the application it returns.
     */
    @Before
    fun reset() {
        app = freshSdk()
    }

    /**
     * The warning logged when a call made before init is queued, for a Manager.member target.
     */
    private fun queued(target: String) = "'$target' queued until initWithContext succeeds."

    private val system get() = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    /**
     * Posts a real notification on channel c, so removals can be checked against
     * activeNotifications.
     */
    private fun notify(id: Int, group: String?) = system.notify(id, Notification.Builder(app, "c").setGroup(group).build())

    @Test
    fun notificationListenersQueueInOrderAndCallsWaitForInit() {
        // chooseNeverCrash returns the never-crash implementation, whose legacy field exposes the
        // real managers after init.
        val sdk = app.chooseNeverCrash()
        val observer = object : IPermissionObserver {}
        val lifecycle = object : INotificationLifecycleListener {}
        val click = object : INotificationClickListener {}
        val removed = object : INotificationClickListener {}
        OneSignal.Notifications.addPermissionObserver(observer)
        OneSignal.Notifications.addClickListener(removed)
        OneSignal.Notifications.addForegroundLifecycleListener(lifecycle)
        OneSignal.Notifications.addClickListener(click)
        // Cancels the queued add of removed, so only click reaches the real manager.
        OneSignal.Notifications.removeClickListener(removed)
        notify(1, "g")
        // Rejected with an error rather than queued, so notification 1 is still posted after init.
        OneSignal.Notifications.clearAllNotifications()
        assertFalse(OneSignal.Notifications.permission)
        assertTrue(queued("Notifications.addClickListener") in logged(Log.WARN))
        assertTrue("'Notifications.clearAllNotifications' ignored: call initWithContext with a valid appId first." in logged(Log.ERROR))

        assertTrue(OneSignal.initWithContext(app, "app-id"))
        val real = sdk.legacy.notifications as NotificationsManager
        assertEquals(listOf(observer), real.permissionObservers)
        assertEquals(listOf(lifecycle), real.lifecycleListeners)
        assertEquals(listOf(click), real.clickListeners)
        notify(2, "g")
        notify(3, null)
        OneSignal.Notifications.removeGroupedNotifications("g")
        // Group g held 1 and 2, so only the ungrouped 3 is left.
        assertEquals(listOf(3), system.activeNotifications.map { it.id })
        assertTrue(OneSignal.Notifications.permission && runBlocking { OneSignal.Notifications.requestPermission(true) })
        // After init, calls go straight to the real manager.
        OneSignal.Notifications.removeClickListener(click)
        assertEquals(listOf<Any>(), real.clickListeners)
    }

    @Test
    fun inAppPausedLatestValueIsAppliedOnceAndTriggersWaitForInit() {
        val sdk = app.chooseNeverCrash()
        val lifecycle = object : IInAppMessageLifecycleListener {}
        // Three values are queued, but only the last, true, is applied, and only once.
        OneSignal.InAppMessages.paused = true
        OneSignal.InAppMessages.paused = false
        OneSignal.InAppMessages.paused = true
        OneSignal.InAppMessages.addLifecycleListener(lifecycle)
        // Not queued: a trigger added before init never reaches the real manager, which ends with
        // only b.
        OneSignal.InAppMessages.addTrigger("dropped", "1")
        assertTrue(OneSignal.InAppMessages.paused)

        OneSignal.initWithContext(app, "app-id")
        val real = sdk.legacy.inAppMessages as InAppMessagesManager
        assertTrue(real.paused)
        assertEquals(listOf(lifecycle), real.lifecycleListeners)
        OneSignal.InAppMessages.addTriggers(mapOf("a" to "1", "b" to "2"))
        OneSignal.InAppMessages.removeTrigger("a")
        assertEquals(mapOf("b" to "2"), real.triggers)
    }

    @Test
    fun locationSharedIsQueuedAndPermissionAsksTheRealManagerAfterInit() = runBlocking {
        val sdk = app.chooseNeverCrash()
        OneSignal.Location.isShared = true
        assertTrue(OneSignal.Location.isShared)
        // With no attempt started, this returns false at once instead of suspending.
        assertFalse(OneSignal.Location.requestPermission())

        OneSignal.initWithContext(app, "app-id")
        assertTrue(sdk.legacy.location.isShared)
        assertFalse(OneSignal.Location.requestPermission())
        // Once Robolectric grants the permission, the real manager's request returns true.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        assertTrue(OneSignal.Location.requestPermission())
    }

    @Test
    fun pushSubscriptionOptedInIsQueuedUnderTheUserTarget() {
        val sdk = app.chooseNeverCrash()
        // The setter queues the value, and the getter reads it back before init.
        OneSignal.User.pushSubscription.optedIn = true
        assertTrue(OneSignal.User.pushSubscription.optedIn)
        assertTrue(queued("User.pushSubscription.optedIn") in logged(Log.WARN))

        OneSignal.initWithContext(app, "app-id")
        assertTrue(sdk.legacy.user.pushSubscription.optedIn)
        OneSignal.User.pushSubscription.optedIn = false
        assertFalse(sdk.legacy.user.pushSubscription.optedIn)
    }

    @Test
    fun jwtListenersAddedAndRemovedBeforeInitNetOut() {
        val sdk = app.chooseNeverCrash()
        val kept = object : IUserJwtInvalidatedListener {}
        val cancelled = object : IUserJwtInvalidatedListener {}
        OneSignal.addUserJwtInvalidatedListener(kept)
        OneSignal.addUserJwtInvalidatedListener(cancelled)
        // Cancels the queued add of cancelled, so only kept is replayed.
        OneSignal.removeUserJwtInvalidatedListener(cancelled)
        assertTrue(queued("OneSignal.addUserJwtInvalidatedListener") in logged(Log.WARN))

        OneSignal.initWithContext(app, "app-id")
        assertEquals(listOf(kept), sdk.legacy.jwtTokenStore.listeners)
        OneSignal.removeUserJwtInvalidatedListener(kept)
        assertEquals(listOf<Any>(), sdk.legacy.jwtTokenStore.listeners)
    }

    @Test
    fun legacyManagersThrowBeforeInitAndWorkAfter() {
        // Without the never-crash flag this picks the legacy implementation, as the cast below
        // shows.
        OneSignalChoice.resolve(app)
        val listener = object : IUserJwtInvalidatedListener {}
        // Every manager getter, and JWT registration through the legacy store, throws the same
        // message before init.
        for (call in listOf({ OneSignal.Notifications }, { OneSignal.InAppMessages }, { OneSignal.Location }, { OneSignal.User },
            { OneSignal.addUserJwtInvalidatedListener(listener) })) {
            assertEquals("Must call 'initWithContext' before use", assertThrows(IllegalStateException::class.java) { call() }.message)
        }
        OneSignal.initWithContext(app, "app-id")
        OneSignal.InAppMessages.paused = true
        OneSignal.addUserJwtInvalidatedListener(listener)
        val sdk = OneSignalChoice.resolve() as OneSignalImp
        assertTrue(sdk.inAppMessages.paused && sdk.jwtTokenStore.listeners == listOf(listener))
    }

    /** Records the calls that reach it, over the gated source that the SDK uses. */
    private class Recorder(gate: InitGate) : DeferredManager<MutableList<Any>>(GatedManagerSource(gate, SdkOperation.User) { mutableListOf() }) {
        fun add(target: Any) = registerOrQueue("add", target) { it += target }
        fun remove(target: Any) = unregisterOrCancel("remove", "add", target) { it -= target }
        fun set(value: Int) = setOrQueue("set", {}) { it += value }
        // A queued call that throws when it is replayed.
        fun fail() = registerOrQueue("fail", Any()) { error("replayed call threw") }
    }

    @Test
    fun queuedCallsFollowTheReplayRules() {
        val recorder = Recorder(InitGate())
        // Equal strings but distinct objects, to tell cancelling by identity from cancelling by
        // equality.
        val first = String(charArrayOf('x'))
        val second = String(charArrayOf('x'))
        recorder.set(1)
        recorder.add(first)
        recorder.fail()
        recorder.add(second)
        recorder.remove(first) // cancels by identity, not by equality with the newer add
        recorder.set(2)
        val real = mutableListOf<Any>()
        // The add of first is cancelled, and fail throws and is logged without stopping the
        // replay. Of set 1 and set 2, only the latest, 2, arrives, after second.
        recorder.replay(real)
        assertTrue(real[0] === second)
        assertEquals(listOf<Any>(second, 2), real)
        assertTrue(logged(Log.ERROR).any { it.startsWith("Replaying 'fail' threw") })

        val other = mutableListOf<Any>()
        // A second replay delivers nothing, and a call made after the first replay goes straight
        // to real, although this gate never succeeded.
        recorder.replay(other)
        recorder.add(first)
        assertEquals(listOf<Any>(), other)
        assertEquals(listOf<Any>(second, 2, first), real)

        val capped = Recorder(InitGate())
        // One more add than MAX_PENDING: the overflow is dropped, and the first MAX_PENDING adds
        // are replayed in order.
        repeat(DeferredManager.MAX_PENDING + 1) { capped.add(it) }
        capped.replay(real.apply { clear() })
        assertEquals((0 until DeferredManager.MAX_PENDING).toList(), real)
    }
}

package com.onesignal.internal

/** What a gated call's log target is named after: a manager, or the SDK's own calls. */
enum class SdkOperation { Notifications, InAppMessages, Location, User, OneSignal }

/*
 * Flags are read from the SDK's prefs by key; here the key equals the name.
 */
package com.onesignal.features

/** Flags that the remote config turns on; [key] is the name they are stored under. */
enum class FeatureFlag(val key: String) {
    SDK_NEVER_CRASH_ENABLED("SDK_NEVER_CRASH_ENABLED"),
}

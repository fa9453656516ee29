/*
 * Turns the SDK's SharedPreferences into a flag lookup: the context supplier is called once, up
 * front, and each isEnabled call then reads the stored boolean, with false when the key is absent.
 */
package com.onesignal.core.internal.features

import android.content.Context
import com.onesignal.features.FeatureFlag

/** Reads the feature flags that the remote config caches in the SDK's SharedPreferences. */
object FeatureManager {
    /** The SharedPreferences file; each flag is a boolean under its [FeatureFlag.key]. */
    const val PREFS_NAME = "sdk_prefs"

    /** The flags as stored at startup; a flag stored with another type than boolean throws on read. */
    fun startupFlags(context: () -> Context): StartupFlags {
        val prefs = context().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        return StartupFlags { prefs.getBoolean(it.key, false) }
    }

    /**
     * A fun interface, so startupFlags can build it from a lambda.
     */
    fun interface StartupFlags {
        fun isEnabled(flag: FeatureFlag): Boolean
    }
}

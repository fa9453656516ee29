package com.onesignal.internal

import android.content.Context
import androidx.annotation.VisibleForTesting
import com.onesignal.IOneSignal
import com.onesignal.core.internal.features.FeatureManager
import com.onesignal.debug.LogLevel
import com.onesignal.debug.internal.logging.Logging
import com.onesignal.features.FeatureFlag

/**
 * Reads the [FeatureFlag.SDK_NEVER_CRASH_ENABLED] startup flag and decides which
 * `IOneSignal` implementation is handed out: the never-crash `OneSignalImpV2`
 * or the legacy `OneSignalImp`.
 *
 * If the flags can't be read, the legacy init behavior is kept.
 */
internal object NeverCrashKillSwitch {
	@VisibleForTesting
	val FLAG_KEY: String = FeatureFlag.SDK_NEVER_CRASH_ENABLED.key

	/**
	 * true (the default) = legacy `OneSignalImp`, never-crash `OneSignalImpV2`
	 * otherwise. Stays true until [evaluate] has run so an SDK call made
	 * before initialization resolves to the legacy path.
	 */
	@Volatile
	var useLegacy: Boolean = true
		private set

	/** The first [evaluate] call completed — [create] can observe a final decision. */
	@Volatile
	var evaluated: Boolean = false
		private set

	private val evaluateLock = Any()

	/** Message + level recorded by [create] and logged later by [logChoice]. */
	@Volatile
	private var pendingChoiceLog: Pair<LogLevel, String>? = null

	/**
	 * Reads the startup flags. Idempotent — the first call makes the decision,
	 * later calls return immediately.
	 */
	fun evaluate(context: Context) {
		if (evaluated) return // fast path, no allocation
		synchronized(evaluateLock) {
			// Checked again under the lock because another thread may have finished evaluating
			// while this one waited.
			if (evaluated) return
			useLegacy = try {
				val flags = FeatureManager.startupFlags { context.applicationContext }
				!flags.isEnabled(FeatureFlag.SDK_NEVER_CRASH_ENABLED)
			} catch (t: Throwable) {
				// The flag layer itself failed. Init must still succeed, so
				// start the SDK on the legacy path and say so.
				Logging.warn(
					"OneSignal: could not read the startup flags, keeping the legacy init behavior",
					t,
				)
				// A flag-layer failure counts as a decision, so evaluated still becomes true.
				true
			}
			// Written after useLegacy, so any thread that sees evaluated as true also sees the
			// final useLegacy value that create() reads next.
			evaluated = true
		}
	}

	/**
	 * Creates the [IOneSignal] selected by [evaluate]. If it was never evaluated,
	 * falls back to the legacy implementation and records a warn to log once the SDK can.
	 */
	fun create(): IOneSignal {
		return when {
			// Checked before useLegacy because useLegacy keeps its default true until evaluation,
			// which would hide that no decision was made.
			!evaluated -> {
				pendingChoiceLog = LogLevel.WARN to
					"OneSignal: rollout flag not evaluated before first use, keeping the legacy init behavior"
				OneSignalImp()
			}
			!useLegacy -> {
				pendingChoiceLog = LogLevel.DEBUG to
					"OneSignal: $FLAG_KEY is on, using the never-crash init behavior"
				OneSignalImpV2()
			}
			else -> OneSignalImp()
		}
	}

	/** Logs the recorded implementation choice if [publish] is set; clears it either way. */
	fun logChoice(publish: Boolean) {
		val choice = pendingChoiceLog ?: return
		// Cleared before the publish check so a recorded choice is logged at most once, even when
		// logging is suppressed.
		pendingChoiceLog = null
		val (level, message) = choice
		if (!publish) return
		when (level) {
			LogLevel.WARN -> Logging.warn(message)
			else -> Logging.debug(message)
		}
	}

	@VisibleForTesting
	internal fun resetForTest() {
		useLegacy = true
		evaluated = false
		pendingChoiceLog = null
	}
}

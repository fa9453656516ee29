/*
 * Tracks init; FAILED, like NOT_STARTED, lets a new attempt begin.
 */
package com.onesignal.internal

/** Where initWithContext stands. */
enum class InitState {
    NOT_STARTED,
    IN_PROGRESS,
    SUCCESS,
    FAILED,
    ;

    /** Init is running or done, so no new attempt may start. */
    val isSDKAccessible: Boolean
        get() = this == IN_PROGRESS || this == SUCCESS
}

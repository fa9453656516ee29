package com.onesignal.debug

/** Log levels, from the quietest to the most verbose. */
enum class LogLevel { NONE, FATAL, ERROR, WARN, INFO, DEBUG, VERBOSE }

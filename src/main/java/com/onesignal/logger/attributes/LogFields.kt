/*
 * Holds log attribute key constants and helpers: one strips repeated leading "ossdk." prefixes
 * from keys, and chainable map setters skip null or blank values.
 */
package com.onesignal.logger.attributes

const val ATTR_THREAD_NAME = "thread.name"

private const val OSSDK_PREFIX = "ossdk."

val RESERVED_TOP_LEVEL_OSSDK_SUFFIXES = setOf(
    "install_id",
    "sdk_base",
    "sdk_base_version",
    "kmp_version",
    "app_package_id",
    "app_version",
    "sdk_wrapper",
    "sdk_wrapper_version",
    "kotlin_version",
    "swift_version",
)

/**
 * Strips an optional leading `ossdk.` prefix (repeated) and trims.
 */
fun normalizeOssdkAttributeSuffix(key: String): String {
    var s = key.trim()
    // Trimming after each strip lets spaced repeats collapse, e.g. " ossdk. ossdk.app_version"
    // becomes "app_version".
    while (s.startsWith(OSSDK_PREFIX)) {
        s = s.substring(OSSDK_PREFIX.length).trim()
    }
    return s
}

fun <K, V> MutableMap<K, V>.putIfValueNotNull(key: K, value: V?): MutableMap<K, V> {
    if (value != null) {
        this[key] = value
    }
    return this
}

fun MutableMap<String, String>.putIfValueNotBlank(key: String, value: String?): MutableMap<String, String> {
    // Unlike putIfValueNotNull, whitespace-only strings such as "  " are skipped too.
    if (!value.isNullOrBlank()) {
        this[key] = value
    }
    return this
}

/*
 * Checks that ossdk attribute suffixes are trimmed and lose every leading "ossdk." prefix, and
 * that the put helpers skip null or blank values without overwriting existing keys while returning
 * the map for chaining.
 */
package com.onesignal.logger.attributes

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class LogFieldsTest {
    @Test
    fun suffixesAreNormalizedAndMapsSkipMissingValues() {
        assertEquals("app_version", normalizeOssdkAttributeSuffix(" ossdk. ossdk.app_version "))
        assertEquals("custom", normalizeOssdkAttributeSuffix("custom"))
        assertTrue(normalizeOssdkAttributeSuffix("ossdk.install_id") in RESERVED_TOP_LEVEL_OSSDK_SUFFIXES)

        val map = mutableMapOf("a" to "kept")
        map.putIfValueNotNull("b", null).putIfValueNotNull("c", "set")
        map.putIfValueNotBlank("a", " ").putIfValueNotBlank("d", null).putIfValueNotBlank("e", "v")
        assertEquals(mapOf("a" to "kept", "c" to "set", "e" to "v"), map)
    }
}

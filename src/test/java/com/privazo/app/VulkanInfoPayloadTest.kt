/*
 * Passes malformed payloads to VulkanInfoPayload.fromJson and expects each one back as a failed
 * result with errorCode JSON_PARSE_ERROR and no devices, even when the outer object claims
 * success.
 */
package com.privazo.app

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class VulkanInfoPayloadTest {
    /**
     * Wraps one device object in an envelope that reports success and one device, so only that
     * device entry is malformed.
     */
    private fun payload(device: String) = VulkanInfoPayload.fromJson("""{"success":true,"deviceCount":1,"devices":[$device]}""")

    @Test fun malformedJsonBecomesParseError() {
        for (bad in listOf(
            payload("""{"apiVersion":"1.3.2"}"""),                                   // no deviceName
            payload("""{"deviceName":"g","apiVersion":"1","memoryHeaps":[{"size":"big"}]}"""),
            payload("""{"deviceName":"g","apiVersion":"1","formats":[3]}"""),        // element not an object
            VulkanInfoPayload.fromJson("not json"),
        )) {
            assertFalse(bad.success)
            assertEquals("JSON_PARSE_ERROR", bad.errorCode)
            assertTrue(bad.devices.isEmpty())
        }
    }
}

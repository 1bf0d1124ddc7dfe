package com.privazo.app

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class VulkanInfoPayloadTest {
    private fun payload(device: String) = VulkanInfoPayload.fromJson("""{"success":true,"deviceCount":1,"devices":[$device]}""")

    @Test fun deviceFieldsAndDefaults() {
        val p = payload("""{"deviceName":"gpu","apiVersion":"1.3.2","limits":{"timestampPeriod":1.5},
            "memoryHeaps":[{"size":1024,"flags":"DEVICE_LOCAL"}],
            "queueFamilies":[{"queueFlags":"GRAPHICS","queueCount":2,"minImageTransferGranularity":[1,1,1]}]}""")
        assertTrue(p.success)
        val d = p.devices.single()
        assertEquals("1.5", d.limits["timestampPeriod"])
        assertEquals(MemoryHeapInfo(1024, "DEVICE_LOCAL"), d.memoryHeaps.single())
        assertEquals(QueueFamilyInfo("GRAPHICS", 2, 0, listOf(1, 1, 1)), d.queueFamilies.single())
        assertTrue(d.extensions.isEmpty() && d.formats.isEmpty() && d.memoryTypes.isEmpty())
    }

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

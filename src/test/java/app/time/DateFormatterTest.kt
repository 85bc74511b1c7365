/*
 * Checks DateFormatter's parsing and formatting with the ISO-like styles set before each test.
 * After each test the styles go back to 0, so later tests see the defaults.
 */
package app.time

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Before
import org.junit.Test
import java.util.TimeZone

class DateFormatterTest {
    private val utc = TimeZone.getTimeZone("UTC")

    @Before
    fun isoStyles() {
        DateFormatter.setDateStyle(2) // yyyy-MM-dd
        DateFormatter.setTimeStyle(1) // HH:mm
    }

    @After
    fun platformStyles() {
        DateFormatter.setDateStyle(0)
        DateFormatter.setTimeStyle(0)
    }

    @Test
    fun formatsAndParsesAKnownDate() {
        val millis = DateFormatter.parseDate("2024-03-15T14:05:00Z")!!.time
        // 2024-03-15T14:05:00Z is 19797 days after the epoch (1710460800 s) plus 50700 s, which
        // gives 1710511500000 ms.
        assertEquals(1710511500000L, millis)
        assertEquals("2024-03-15 14:05", DateFormatter.formatDateTimeMillis(null, millis, utc).toString())
    }

    @Test
    fun masksTimesOutsideTheFreeRange() {
        val now = System.currentTimeMillis()
        assertNotEquals("xx:xx", DateFormatter.formatShortTimeMillis(null, now, utc).toString())
        // Ten days ahead, the short time is masked as xx:xx; ten days back, formatTimeShort masks
        // it as xx:xx:xx.
        assertEquals("xx:xx", DateFormatter.formatShortTimeMillis(null, now + 10 * 86_400_000L, utc).toString())
        assertEquals("xx:xx:xx", DateFormatter.formatTimeShort(null, now - 10 * 86_400_000L, utc).toString())
    }
}

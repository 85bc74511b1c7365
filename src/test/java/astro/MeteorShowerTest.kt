/*
 * Checks MeteorShower.isActive(month, day) for a period that runs from December into January and
 * for one inside the summer. Days on both sides of New Year count as active, while days after a
 * period's end do not.
 */
package astro

import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class MeteorShowerTest {
    @Test
    fun activePeriodsIncludingOneOverNewYear() {
        val quadrantids = MeteorShower("QUA", 0, 12, 28, 1, 4, 1, 12, 230.0, 49.0, 80.0, 2.1)
        assertTrue(quadrantids.isActive(1, 4))
        assertTrue(quadrantids.isActive(12, 30))
        assertFalse(quadrantids.isActive(2, 1))
        val perseids = MeteorShower("PER", 0, 7, 17, 8, 12, 8, 24, 48.0, 58.0, 100.0, 2.2)
        assertTrue(perseids.isActive(8, 12))
        assertFalse(perseids.isActive(9, 1))
    }
}

/*
 * Fills a QuadTree spanning 0 to 100 on both axes with a 20 × 20 grid of points and compares its
 * search with a brute-force Bounds.containsPoint filter.
 */
package spatial

import geometry.Bounds
import geometry.Point
import org.junit.Assert.assertEquals
import org.junit.Test

class QuadTreeTest {
    private class Spot(x: Double, y: Double) : QuadTree.Item {
        private val point = Point(x, y)
        override fun bounds(): Point = point
    }

    @Test
    fun searchFindsThePointsInsideTheBoundsAfterSplitting() {
        val tree = QuadTree(0.0, 100.0, 0.0, 100.0)
        // A 20 x 20 grid, 400 items, splits the root well past 50 items per leaf.
        val spots = (0 until 400).map { Spot((it % 20) * 5.0 + 1, (it / 20) * 5.0 + 1) }
        spots.forEach { tree.add(it) }
        // Outside the root: dropped.
        tree.add(Spot(150.0, 50.0))

        val query = Bounds(10.0, 30.0, 40.0, 60.0)
        val expected = spots.filter { query.containsPoint(it.bounds()) }.toSet()
        // Grid coordinates run 1, 6, …, 96, so the range 10 to 30 takes 11 to 26 and the range 40
        // to 60 takes 41 to 56: 4 × 4 = 16 points, none on an edge.
        assertEquals(16, expected.size)
        assertEquals(expected, tree.search(query).toSet())
        assertEquals(400, tree.search(Bounds(-1000.0, 1000.0, -1000.0, 1000.0)).size)
    }
}

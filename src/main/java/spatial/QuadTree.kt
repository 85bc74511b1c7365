package spatial

import geometry.Bounds
import geometry.Point

/**
 * A quadtree implementation.
 *
 * The quadtree is used to accelerate 2D spatial lookups, e.g. for nearby objects.
 * Clients push points to the quadtree and can then efficiently find the points
 * of the quadtree that lie within given bounds.
 *
 * @param bounds The bounds of the quadtree.
 * @param depth The depth of the quadtree.
 */
class QuadTree private constructor(private val bounds: Bounds, private val depth: Int) {
    constructor(bounds: Bounds) : this(bounds, 0)

    constructor(minX: Double, maxX: Double, minY: Double, maxY: Double) : this(Bounds(minX, maxX, minY, maxY), 0)
    private constructor(minX: Double, maxX: Double, minY: Double, maxY: Double, depth: Int) : this(Bounds(minX, maxX, minY, maxY), depth)

    /**
     * Items are indexed by a single point, not an area.
     */
    interface Item {
        fun bounds(): Point
    }

    /**
     * After subdivide a node holds children or items, never both.
     */
    private var children: List<QuadTree>? = null
    private var items: ArrayList<Item>? = null

    /**
     * Insert an item into the quadtree.
     *
     * @param o The item to be inserted.
     */
    fun add(o: Item?) {
        // o must be non-null. Points outside the root bounds are dropped without notice. Child
        // nodes never recheck containment.
        val p = o!!.bounds()
        if (bounds.contains(p.x, p.y)) {
            insertItem(p.x, p.y, o)
        }
    }

    /**
     * Perform a proximity lookup for all items with the specified bounds.
     *
     * @param searchBounds The spatial bounds to be checked for nearby items.
     * @return Returns the nearby items.
     */
    fun search(searchBounds: Bounds): MutableCollection<Item> {
        val result = ArrayList<Item>()
        search(searchBounds, result)
        return result
    }

    private fun insertItem(x: Double, y: Double, bounds: Item) {
        val localChildren = children
        if (localChildren != null) {
            // Child order matches subdivide: 0 low-x/low-y, 1 high-x/low-y, 2 low-x/high-y, 3
            // high-x/high-y. Points on a midline go to the high side because the tests are strict.
            if (y < this.bounds.midY) {
                if (x < this.bounds.midX) {
                    localChildren[0].insertItem(x, y, bounds)
                } else {
                    localChildren[1].insertItem(x, y, bounds)
                }
            } else {
                if (x < this.bounds.midX) {
                    localChildren[2].insertItem(x, y, bounds)
                } else {
                    localChildren[3].insertItem(x, y, bounds)
                }
            }
        } else {
            var localItems = items
            if (localItems == null) {
                localItems = ArrayList<Item>()
                items = localItems
            }
            localItems.add(bounds)
            // A leaf splits once it holds more than 50 items. At depth 40 it grows without limit.
            // More than 50 identical points keep splitting down to that depth.
            if (localItems.size > MAX_ITEMS && depth < MAX_DEPTH) {
                subdivide()
            }
        }
    }

    private fun search(bounds: Bounds, result: MutableCollection<Item>) {
        // Subtrees that don't intersect the query are skipped entirely.
        if (!this.bounds.intersects(bounds)) {
            return
        }

        val localChildren = children
        if (localChildren != null) {
            for (child in localChildren) {
                child.search(bounds, result)
            }
        } else if (items != null) {
            // When the query covers the whole leaf, its items are added without per-point tests.
            if (bounds.containsBounds(this.bounds)) {
                result.addAll(items!!)
            } else {
                for (item in items!!) {
                    if (bounds.containsPoint(item.bounds())) {
                        result.add(item)
                    }
                }
            }
        }
    }

    private fun subdivide() {
        children = arrayOf(
                QuadTree(bounds.minX, bounds.midX, bounds.minY, bounds.midY, depth + 1),
                QuadTree(bounds.midX, bounds.maxX, bounds.minY, bounds.midY, depth + 1),
                QuadTree(bounds.minX, bounds.midX, bounds.midY, bounds.maxY, depth + 1),
                QuadTree(bounds.midX, bounds.maxX, bounds.midY, bounds.maxY, depth + 1)
        ).toList()

        // Items are cleared before reinsertion, so insertItem routes them into the new children
        // instead of back into this list.
        val oldItems = items
        items = null

        for (item in oldItems!!) {
            val p = item.bounds()
            insertItem(p.x, p.y, item)
        }
    }

    companion object {
        private const val MAX_ITEMS = 50
        private const val MAX_DEPTH = 40
    }
}

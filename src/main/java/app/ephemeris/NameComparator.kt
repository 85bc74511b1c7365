/*
 * Orders pairs by the natural String order of their first elements; a first element that is not a
 * String makes the cast throw.
 */
package app.ephemeris

class NameComparator: Comparator<Pair<*, *>> {
    override fun compare(left: Pair<*, *>, right: Pair<*, *>): Int {
        val leftName = left.first as String
        val rightName = right.first as String
        return compareValues(leftName, rightName)
    }
}

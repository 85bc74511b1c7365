/*
 * Stores a west/south/east/north box, built from four numbers or from comma-separated text, with
 * its outer edges clamped. Equality is decided by the text form.
 */
package app.location

class BoundingBox {

    var west: Double
        private set
    var east: Double
        private set
    var south: Double
        private set
    var north: Double
        private set

    /**
     * Only outward overshoot is clamped: west below -180, east above 180, south below -85 and
     * north above 85. West above east, or south above north, is kept as given.
     */
    constructor(west: Double, south: Double, east: Double, north: Double) {
        this.west = west
        this.east = east
        this.south = south
        this.north = north

        if (west < -180.0) {
            this.west = -180.0
        }
        if (south < -85.0) {
            this.south = -85.0
        }
        if (east > 180.0) {
            this.east = 180.0
        }
        if (north > 85.0) {
            this.north = 85.0
        }
    }

    constructor(text: String?) {
        // Expects "west,south,east,north". Null text throws, fewer than four parts throws an index
        // error, and a non-number throws NumberFormatException.
        val parts = text!!.split(",".toRegex()).dropLastWhile { it.isEmpty() }
        val westValue = parts[0].toDouble()
        val southValue = parts[1].toDouble()
        val eastValue = parts[2].toDouble()
        val northValue = parts[3].toDouble()
        west = westValue
        east = eastValue
        south = southValue
        north = northValue
        if (westValue < -180.0) {
            west = -180.0
        }
        if (southValue < -85.0) {
            south = -85.0
        }
        if (eastValue > 180.0) {
            east = 180.0
        }
        if (northValue > 85.0) {
            north = 85.0
        }
    }

    /**
     * Objects are equal when their toString text matches. For example, a box built from -10.0,
     * 0.0, 10.0, 20.0 equals one parsed from "-10.0,0.0,10.0,20.0".
     */
    override fun equals(other: Any?): Boolean {
        if (other != null) {
            if (other.toString() == toString()) {
                return true
            }
        }
        return false
    }

    /**
     * Uses the same field order that the text constructor reads, so the output parses back into an
     * equal box.
     */
    override fun toString(): String {
        return "$west,$south,$east,$north"
    }
}

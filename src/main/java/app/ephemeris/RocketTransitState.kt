/*
 * Holds the mutable settings and results for one rocket transit: trajectory, observer point,
 * launch time, direction, a length factor and two item lists. Items are collected in pendingItems
 * and become visible through items after commitItems. equals and hashCode cover the scalar fields,
 * observer, launchTime and trajectory, but not the item lists.
 */
package app.ephemeris

import celestial.CelestialEvent
import ephemeris.geo.GeoPoint

class RocketTransitState {
    private var trajectory: CelestialEvent? = null
    private var observer: GeoPoint? = null
    /**
     * Stays null until setItems or commitItems assigns it.
     */
    private var items: MutableList<Any?>? = null
    /**
     * Starts empty and is never reassigned in this class, so getPendingItems never returns null.
     */
    private var pendingItems: MutableList<Any?> = ArrayList<Any?>()
    /**
     * Defaults to 6.0 until setLengthFactor replaces it.
     */
    private var lengthFactor: Double = 6.0
    private var elevation: Double = 0.0
    private var launchTime: Long? = null
    /**
     * Has no accessor here; it is read only by equals and hashCode.
     */
    private var enabled = false
    private var count = 0
    private var azimuth: Double = 0.0

    fun getTrajectory(): CelestialEvent? {
        return this.trajectory
    }

    fun setTrajectory(trajectory: CelestialEvent?) {
        this.trajectory = trajectory
    }

    fun getObserver(): GeoPoint? {
        return this.observer
    }

    fun setObserver(observer: GeoPoint?) {
        this.observer = observer
    }

    fun getLengthFactor(): Double {
        return this.lengthFactor
    }

    fun setLengthFactor(lengthFactor: Double) {
        this.lengthFactor = lengthFactor
    }

    fun getElevation(): Double {
        return this.elevation
    }

    fun setElevation(elevation: Double) {
        this.elevation = elevation
    }

    fun getLaunchTime(): Long? {
        return this.launchTime
    }

    fun setLaunchTime(launchTime: Long?) {
        this.launchTime = launchTime
    }

    fun getAzimuth(): Double {
        return this.azimuth
    }

    fun setAzimuth(azimuth: Double) {
        this.azimuth = azimuth
    }

    fun getCount(): Int {
        return this.count
    }

    fun setCount(i: Int) {
        this.count = i
    }

    fun getItems(): MutableList<Any?>? {
        return this.items
    }

    fun setItems(list: MutableList<Any?>?) {
        this.items = list
    }

    fun getPendingItems(): MutableList<Any?> {
        return this.pendingItems
    }

    /**
     * Assigns the same list object, not a copy. Later additions through getPendingItems()
     * therefore also show through getItems().
     */
    fun commitItems() {
        this.items = this.pendingItems
    }

    /**
     * The item lists are not compared, so two states that differ only in their items count as
     * equal.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        }
        if (other == null || RocketTransitState::class.java != other.javaClass) {
            return false
        }
        val that = other as RocketTransitState
        if (this.lengthFactor.compareTo(that.lengthFactor) != 0 || this.elevation.compareTo(that.elevation) != 0 || this.enabled != that.enabled || this.count != that.count || this.azimuth.compareTo(that.azimuth) != 0) {
            return false
        }
        val geoPoint = this.observer
        if (geoPoint != null) {
            if (geoPoint != that.observer) {
                return false
            }
        } else if (that.observer != null) {
            return false
        }
        val l = this.launchTime
        if (l != null) {
            if (l != that.launchTime) {
                return false
            }
        } else if (that.launchTime != null) {
            return false
        }
        val trajectory = this.trajectory
        val trajectory2 = that.trajectory
        if (trajectory != null) {
            if (trajectory != trajectory2) {
                return false
            }
        } else if (trajectory2 != null) {
            return false
        }
        return true
    }

    /**
     * Folds the same fields equals checks, using the multiplier 31. Each double is reduced from
     * its 64-bit pattern by xor of the high and low halves, so equal states always hash alike.
     */
    override fun hashCode(): Int {
        val geoPoint = this.observer
        val hashCode = if (geoPoint != null) geoPoint.hashCode() else 0
        val doubleToLongBits = java.lang.Double.doubleToLongBits(this.lengthFactor)
        val doubleToLongBits2 = java.lang.Double.doubleToLongBits(this.elevation)
        val l = this.launchTime
        val hashCode2 = ((((hashCode * 31 + (doubleToLongBits xor (doubleToLongBits ushr 32)).toInt()) * 31
                + (doubleToLongBits2 xor (doubleToLongBits2 ushr 32)).toInt()) * 31
                + (if (l != null) l.hashCode() else 0)) * 31 + (if (this.enabled) 1 else 0)) * 31 + this.count
        val doubleToLongBits3 = java.lang.Double.doubleToLongBits(this.azimuth)
        val trajectory = this.trajectory
        return (hashCode2 * 31 + (doubleToLongBits3 xor (doubleToLongBits3 ushr 32)).toInt()) * 31 +
                (if (trajectory != null) trajectory.hashCode() else 0)
    }
}

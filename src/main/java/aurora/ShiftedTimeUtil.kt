package aurora

/**
 * Bartels solar rotations: 27-day periods counted from rotation 1, which began on 8 February 1832.
 */
object ShiftedTimeUtil {
    private const val DAY_MILLIS = 86_400_000L
    /** 1832-02-08 00:00 UTC. */
    private const val ROTATION_ONE = -4_351_622_400_000L

    /** The rotation number and the day within it (1 to 27) of the UTC day holding [time]. */
    fun bartelsRotation(time: Long): Pair<Int, Int> {
        val days = Math.floorDiv(time - ROTATION_ONE, DAY_MILLIS)
        return Pair((Math.floorDiv(days, 27L) + 1).toInt(), (Math.floorMod(days, 27L) + 1).toInt())
    }
}

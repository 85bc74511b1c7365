package tools

import android.graphics.Point
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.roundToInt
import kotlin.math.sin

/**
 * Angles on the screen, in degrees clockwise from the +x axis (y grows downwards), the way
 * MapUtils turns them into bearings (bearing = angle + 90).
 */
object ScreenMath {
    /** The point [distance] pixels from [point] in the direction [degree]. */
    fun offsetPoint(point: Point, degree: Double, distance: Int): Point {
        val radians = Math.toRadians(degree)
        return Point((point.x + distance * cos(radians)).roundToInt(), (point.y + distance * sin(radians)).roundToInt())
    }

    /** The direction from [origin] to [target], 0..360; 0 when the target is unknown. */
    fun angleBetween(target: Point?, origin: Point): Double {
        if (target == null) return 0.0
        val degree = Math.toDegrees(atan2((target.y - origin.y).toDouble(), (target.x - origin.x).toDouble()))
        return if (degree < 0) degree + 360 else degree
    }
}

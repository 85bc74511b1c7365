package tools

import android.graphics.Point
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.roundToInt
import kotlin.math.sin

/**
 * Angles on the screen: degrees clockwise from the +x axis (y grows downwards), the convention of
 * MapUtils.getScreenAngle, where north on an unrotated map is 270.
 */
object ScreenMath {
    /** The point length pixels from point towards the screen angle degree. */
    fun offsetPoint(point: Point, degree: Double, length: Int): Point {
        val radians = Math.toRadians(degree)
        return Point((point.x + length * cos(radians)).roundToInt(), (point.y + length * sin(radians)).roundToInt())
    }

    /** The screen angle (0..360) of the line from origin to target; 0 when target is unknown. */
    fun angleBetween(target: Point?, origin: Point): Double {
        if (target == null) return 0.0
        val angle = Math.toDegrees(atan2((target.y - origin.y).toDouble(), (target.x - origin.x).toDouble()))
        return if (angle < 0) angle + 360 else angle
    }
}

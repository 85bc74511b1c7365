package app.ephemeris

import android.content.Context
import android.graphics.Canvas
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.Point
import com.dorvodor.photographertools.common.MainActivity
import settings.AppSettings
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.sin

/**
 * The sun's and the moon's directions over the main map (OverlayView, while the ephemeris shows):
 * from the camera, a line towards each body's azimuth at the app's time (AppPreferences.sunMoonData)
 * for each body whose position is switched on; dashed while the body is below the horizon.
 */
class EphemerisOverlay(context: Context) {
    private val density = context.resources.displayMetrics.density
    private val sunPaint = linePaint(0xFFFFB300.toInt())
    private val moonPaint = linePaint(0xFF90CAF9.toInt())
    private val belowHorizon = DashPathEffect(floatArrayOf(8 * density, 6 * density), 0f)

    private fun linePaint(color: Int) = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        this.color = color
        style = Paint.Style.STROKE
        strokeWidth = 3 * density
    }

    fun draw(canvas: Canvas, width: Int, height: Int) {
        val map = MainActivity.getMap() ?: return
        val camera = AppSettings.currentLocation() ?: return
        val origin = map.toScreenLocation2(camera) ?: return
        // Long enough to reach the view's edge from any point in it.
        val length = hypot(width.toFloat(), height.toFloat())
        val data = AppPreferences.sunMoonData
        if (AppPreferences.sunPositionEnabled) {
            drawDirection(canvas, origin, data.sunAzimuth - map.bearing, data.sunElevation, length, sunPaint)
        }
        if (AppPreferences.moonPositionEnabled) {
            drawDirection(canvas, origin, data.moonAzimuth - map.bearing, data.moonElevation, length, moonPaint)
        }
    }

    /** A line from origin on the screen bearing (degrees clockwise from up). */
    private fun drawDirection(canvas: Canvas, origin: Point, bearing: Double, elevation: Double, length: Float, paint: Paint) {
        if (bearing.isNaN()) return
        paint.pathEffect = if (elevation < 0) belowHorizon else null
        val angle = Math.toRadians(bearing)
        canvas.drawLine(origin.x.toFloat(), origin.y.toFloat(),
            origin.x + length * sin(angle).toFloat(), origin.y - length * cos(angle).toFloat(), paint)
    }
}

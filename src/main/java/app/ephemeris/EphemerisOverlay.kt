package app.ephemeris

import android.content.Context
import android.graphics.Canvas
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Point
import com.dorvodor.photographertools.common.MainActivity
import ephemeris.SunMoonData
import settings.AppSettings
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.sin

/**
 * The sun's and the moon's directions over the main map (OverlayView, while the ephemeris shows):
 * from the camera, a line towards each body's azimuth at the app's time (AppPreferences.sunMoonData)
 * for each body whose position is switched on; dashed while the body is below the horizon. With the
 * tracks switched on, each body's track of the day (AppPreferences.dayTrack) around the camera; in
 * the finder mode, a line towards the finder's target (OverlayController).
 */
class EphemerisOverlay(context: Context) {
    private val density = context.resources.displayMetrics.density
    private val sunPaint = linePaint(0xFFFFB300.toInt())
    private val moonPaint = linePaint(0xFF90CAF9.toInt())
    private val targetPaint = linePaint(0xFFE53935.toInt())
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
        if (if (MainActivity.isCameraMode()) AppPreferences.showSunMoonTrack else AppPreferences.showSunMoonTrackOnMap) {
            val radius = minOf(width, height) * 0.45f
            if (AppPreferences.sunPositionEnabled) drawTrack(canvas, origin, map.bearing, radius, sunPaint) { doubleArrayOf(it.sunAzimuth, it.sunElevation) }
            if (AppPreferences.moonPositionEnabled) drawTrack(canvas, origin, map.bearing, radius, moonPaint) { doubleArrayOf(it.moonAzimuth, it.moonElevation) }
        }
        if (AppPreferences.sunPositionEnabled) {
            drawDirection(canvas, origin, data.sunAzimuth - map.bearing, data.sunElevation, length, sunPaint)
        }
        if (AppPreferences.moonPositionEnabled) {
            drawDirection(canvas, origin, data.moonAzimuth - map.bearing, data.moonElevation, length, moonPaint)
        }
        if (AppPreferences.simulateMode == CloudFilter.Finder && OverlayController.event != null) {
            drawDirection(canvas, origin, OverlayController.azimuth - map.bearing, OverlayController.elevation, length, targetPaint)
        }
    }

    /** A body's positions above the horizon around origin: towards its azimuth, at radius on the horizon and nearer the higher it stands. */
    private fun drawTrack(canvas: Canvas, origin: Point, bearing: Float, radius: Float, paint: Paint, position: (SunMoonData) -> DoubleArray) {
        val path = Path()
        var up = false
        var drawn = false
        for (data in AppPreferences.dayTrack) {
            val (azimuth, elevation) = position(data)
            if (elevation < 0) {
                up = false
                continue
            }
            val r = radius * (1 - elevation / 90).toFloat()
            val angle = Math.toRadians(azimuth - bearing)
            val x = origin.x + r * sin(angle).toFloat()
            val y = origin.y - r * cos(angle).toFloat()
            if (up) path.lineTo(x, y) else path.moveTo(x, y)
            up = true
            drawn = true
        }
        paint.pathEffect = null
        if (drawn) canvas.drawPath(path, paint)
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

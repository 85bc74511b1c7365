package app.tools

import android.graphics.Canvas
import android.graphics.Paint
import com.dorvodor.photographertools.common.MainActivity
import camera.ElevationSamples
import settings.AppSettings
import kotlin.math.atan
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.min
import kotlin.math.sin

/**
 * The camera's tools over the main map (OverlayView): the camera and the scene, the line between
 * them, the edges of the field of view the focal length and sensor give (turned for an upright
 * camera), and, on the line, the near and far limits of the depth of field
 * (MainActivity.mapFragment2, as last rendered). The camera settings redraw it when they change.
 */
class ToolsOverlay(private val activity: MainActivity) {
    private val density = activity.resources.displayMetrics.density
    private val linePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = 0xFFE53935.toInt()
        style = Paint.Style.STROKE
        strokeWidth = 2 * density
    }
    private val viewPaint = Paint(linePaint).apply { color = 0xFF1E88E5.toInt() }
    private val focusPaint = Paint(linePaint).apply { color = 0xFF43A047.toInt(); strokeWidth = 4 * density }
    private val pinPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFFE53935.toInt() }

    fun draw(canvas: Canvas) {
        val map = MainActivity.getMap() ?: return
        val camera = map.toScreenLocation2(AppSettings.currentLocation() ?: return) ?: return
        val cx = camera.x.toFloat()
        val cy = camera.y.toFloat()
        val length = hypot(canvas.width.toFloat(), canvas.height.toFloat())
        val bearing = AppSettings.getSceneAzimuth() - map.bearing

        // The field of view: half the angle of view on either side of the bearing to the scene.
        val frame = if (AppSettings.isPortrait) ElevationSamples.getSensorHeight() else ElevationSamples.getSensorWidth()
        val half = Math.toDegrees(atan(frame / (2 * AppSettings.focalLength)))
        for (edge in doubleArrayOf(bearing - half, bearing + half)) {
            val angle = Math.toRadians(edge)
            canvas.drawLine(cx, cy, cx + length * sin(angle).toFloat(), cy - length * cos(angle).toFloat(), viewPaint)
        }
        canvas.drawCircle(cx, cy, 6 * density, pinPaint)

        val scene = map.toScreenLocation2(AppSettings.getSceneLocation() ?: return) ?: return
        val sx = scene.x.toFloat()
        val sy = scene.y.toFloat()
        canvas.drawLine(cx, cy, sx, sy, linePaint)
        canvas.drawCircle(sx, sy, 6 * density, pinPaint)

        // The depth of field on the line, at the map's scale there (pixels per metre).
        val meters = AppSettings.getSceneDistance() / 1000
        val renderer = activity.mapFragment2 ?: return
        if (meters <= 0 || renderer.far <= 0) return
        val pixels = hypot(sx - cx, sy - cy)
        if (pixels == 0f) return
        val scale = pixels / meters
        val dx = (sx - cx) / pixels
        val dy = (sy - cy) / pixels
        val near = (renderer.near * scale).toFloat()
        val far = min(renderer.far * scale, length.toDouble()).toFloat()
        canvas.drawLine(cx + dx * near, cy + dy * near, cx + dx * far, cy + dy * far, focusPaint)
    }
}

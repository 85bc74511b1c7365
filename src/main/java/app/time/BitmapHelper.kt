package app.time

import android.content.Context
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.RectF
import android.util.TypedValue

/**
 * Bitmaps for the map markers. A marker bitmap is as high as its icon circle; the circle sits at
 * the right end, after the name label, or in the middle when the marker is recording (the label
 * then takes both sides). overlayIcon draws a marker's picture into that circle.
 */
object BitmapHelper {

    /** A blank ARGB_8888 bitmap carrying the screen density of the context. */
    fun createBitmap(context: Context, width: Int, height: Int): Bitmap =
        Bitmap.createBitmap(context.resources.displayMetrics, width, height, Bitmap.Config.ARGB_8888)

    fun dpToPx(resources: Resources, dp: Double): Double =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp.toFloat(), resources.displayMetrics).toDouble()

    /**
     * Draws icon centred in the marker circle, scaled to scale times the circle height (0.5 fills
     * half of it). Returns the marker bitmap, or a mutable copy of it when it is immutable.
     */
    fun overlayIcon(context: Context, bitmap: Bitmap, icon: Bitmap, scale: Float, recording: Boolean): Bitmap =
        overlay(context, bitmap, icon, scale, recording, Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG))

    /**
     * As overlayIcon, with the icon's pixels painted in color at the given opacity (0 to 1).
     */
    fun overlayTintedIcon(context: Context, bitmap: Bitmap, icon: Bitmap, scale: Float, recording: Boolean, alpha: Float, color: Int): Bitmap {
        val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
        paint.colorFilter = PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN)
        paint.alpha = (alpha.coerceIn(0f, 1f) * 255).toInt()
        return overlay(context, bitmap, icon, scale, recording, paint)
    }

    private fun overlay(context: Context, bitmap: Bitmap, icon: Bitmap, scale: Float, recording: Boolean, paint: Paint): Bitmap {
        val target = if (bitmap.isMutable) bitmap else bitmap.copy(Bitmap.Config.ARGB_8888, true)
        target.density = context.resources.displayMetrics.densityDpi
        val diameter = target.height.toFloat()
        val centerX = if (recording) target.width / 2f else target.width - diameter / 2f
        val centerY = diameter / 2f
        val size = diameter * scale
        // The icon keeps its aspect ratio inside the size x size square.
        val ratio = icon.width.toFloat() / icon.height.coerceAtLeast(1)
        val w = if (ratio >= 1f) size else size * ratio
        val h = if (ratio >= 1f) size / ratio else size
        Canvas(target).drawBitmap(icon, null, RectF(centerX - w / 2, centerY - h / 2, centerX + w / 2, centerY + h / 2), paint)
        return target
    }
}

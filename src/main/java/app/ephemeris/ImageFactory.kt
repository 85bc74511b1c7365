package app.ephemeris

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import androidx.core.content.ContextCompat
import com.dorvodor.photographertools.common.ColorRes
import com.dorvodor.photographertools.common.DrawableRes
import ephemeris.SunMoonData

/**
 * Icons of the calendar and the event lists: rating icons, meteor shower icons by rate, and moon
 * pictures drawn for an illuminated fraction and the position angle of the bright limb.
 */
object ImageFactory {
    private const val MOON_SIZE = 64

    /** The legend icon of a Milky Way rating 0-3. */
    fun milkyWayIcon(rating: Int): Int = when (rating) {
        1 -> DrawableRes.legend_milky_way_1
        2 -> DrawableRes.legend_milky_way_2
        3 -> DrawableRes.legend_milky_way_3
        else -> DrawableRes.legend_blank
    }

    /** The legend icon of a moonless-night rating 0-3. */
    fun darkSkyIcon(rating: Int): Int = when (rating) {
        1 -> DrawableRes.legend_star_1
        2 -> DrawableRes.legend_star_2
        3 -> DrawableRes.legend_star_3
        else -> DrawableRes.legend_blank
    }

    /** A meteor shower's icon by its zenithal hourly rate: one, two or three stars. */
    fun meteorShowerIcon(rate: Double): Int = when {
        rate >= 100 -> DrawableRes.legend_star_3
        rate >= 20 -> DrawableRes.legend_star_2
        else -> DrawableRes.legend_star_1
    }

    fun moonBitmap(moon: SunMoonData): Bitmap = moonBitmap(moon.moonIllumination, moon.moonLimbAngle)

    /** The moon as moonBitmap draws it; a ring marks the days of a principal phase when marked. */
    fun moonPhaseBitmap(moon: SunMoonData, marked: Boolean): Bitmap {
        val bitmap = moonBitmap(moon)
        if (marked) {
            val paint = Paint(Paint.ANTI_ALIAS_FLAG)
            paint.style = Paint.Style.STROKE
            paint.strokeWidth = MOON_SIZE / 16f
            paint.color = Color.rgb(255, 160, 0)
            Canvas(bitmap).drawCircle(MOON_SIZE / 2f, MOON_SIZE / 2f, MOON_SIZE / 2f - paint.strokeWidth / 2, paint)
        }
        return bitmap
    }

    /**
     * The moon's disc with illumination (0-1) lit, the bright limb turned to limbAngle (degrees
     * from the top, anticlockwise), as the moon looks in the sky.
     */
    fun moonBitmap(illumination: Double, limbAngle: Double): Bitmap {
        val bitmap = Bitmap.createBitmap(MOON_SIZE, MOON_SIZE, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        val radius = MOON_SIZE / 2f * 0.8f
        val center = MOON_SIZE / 2f
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        paint.color = Color.rgb(64, 64, 72)
        canvas.drawCircle(center, center, radius, paint)
        if (illumination.isNaN()) return bitmap

        // The lit part is drawn with the bright limb to the right, then turned into place: half
        // the disc on the limb's side, and the terminator, an ellipse of half-width |1 - 2k| r,
        // added to it (gibbous) or cut from it (crescent).
        val k = illumination.coerceIn(0.0, 1.0)
        val half = RectF(center - radius, center - radius, center + radius, center + radius)
        val terminator = (radius * Math.abs(1 - 2 * k)).toFloat()
        val lit = Path()
        lit.arcTo(half, -90f, 180f)
        val ellipse = RectF(center - terminator, center - radius, center + terminator, center + radius)
        if (k >= 0.5) lit.arcTo(ellipse, 90f, 180f) else lit.arcTo(ellipse, 90f, -180f)
        lit.close()
        canvas.save()
        canvas.rotate((-90.0 - limbAngle).toFloat(), center, center)
        paint.color = Color.rgb(250, 246, 220)
        canvas.drawPath(lit, paint)
        canvas.restore()
        return bitmap
    }

    // the sun's colour, the app's "sun" colour once initialize has read it
    private var sunColor = Color.rgb(255, 200, 0)

    /** Takes the sun's colour from the app's resources. */
    fun initialize(context: Context) {
        sunColor = ContextCompat.getColor(context, ColorRes.sun)
    }

    /** The sun's disc, as large as the moon pictures. */
    fun sunBitmap(): Bitmap {
        val bitmap = Bitmap.createBitmap(MOON_SIZE, MOON_SIZE, Bitmap.Config.ARGB_8888)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        paint.color = sunColor
        Canvas(bitmap).drawCircle(MOON_SIZE / 2f, MOON_SIZE / 2f, MOON_SIZE / 2f * 0.8f, paint)
        return bitmap
    }

    /** The full moon, whose size every moon picture shares. */
    fun defaultMoonBitmap(): Bitmap = moonBitmap(1.0, 0.0)
}

package com.dorvodor.photographertools.common.simulate

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet

/**
 * The stars over the scene: each star a dot at its direction, larger the brighter it is. The
 * faint ones draw first (StarsComparator), so bright stars stay on top.
 */
class StarsLayer : AbstractViewFinderLayer {
    /** A star at azimuth and elevation (degrees) with its visual magnitude, the key it sorts by. */
    class StarEntry(val azimuth: Double, val elevation: Double, val magnitude: Double) {
        val sortKey: Double
            get() = magnitude
    }

    /** The stars shown; set anew when the time or place changes. */
    var stars: List<StarEntry> = emptyList()
        set(value) {
            field = value.sortedWith(StarsComparator())
            invalidate()
        }

    private var starPaint: Paint? = null

    override fun draw(canvas: Canvas, rect: RectF?) {
        val finder = viewFinder ?: return
        val bounds = rect ?: return
        for (star in stars) {
            if (!finder.isInView(star.azimuth, star.elevation)) continue
            val point = finder.toViewPoint(star.azimuth, star.elevation, false)
            // Magnitude 6 (the faintest seen) gets a 1 px dot, each magnitude brighter 0.5 px more.
            val radius = (1.0 + (6.0 - star.magnitude).coerceAtLeast(0.0) * 0.5).toFloat()
            canvas.drawCircle(bounds.left + point.x * bounds.width(), bounds.top + point.y * bounds.height(), radius, starPaint!!)
        }
    }

    override fun initPaints() {
        starPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.WHITE
            style = Paint.Style.FILL
        }
    }

    constructor(context: Context) : super(context) {
        initPaints()
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        initPaints()
    }
}

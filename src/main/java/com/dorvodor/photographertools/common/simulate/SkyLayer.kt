/*
 * Paints the viewfinder background as one full-rectangle sky fill whose colour depends on whether
 * sky simulation is on and on the sun's altitude. The constructors call initPaints to build two
 * paints. draw picks one of them for each frame: the day paint keeps its colour, while the night
 * paint is recoloured on every draw to either the night colour or a day/night blend. When
 * simulation is off or no sun position is known, a flat colour is drawn unless the sky is hidden.
 */
package com.dorvodor.photographertools.common.simulate

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import app.ephemeris.AppPreferences
import app.ephemeris.blendColor
import com.dorvodor.photographertools.common.ColorRes
import com.dorvodor.photographertools.common.MainActivity
import kotlin.math.abs

class SkyLayer : AbstractViewFinderLayer {
    var mSkyDayPaint: Paint? = null
    var mSkyNightPaint: Paint? = null

    /**
     * Reads shared flags from MainActivity and AppPreferences on every call. rect must be non-null
     * whenever a fill happens, or the !! throws. With a known sun position, the fill is drawn even
     * when isSkyHidden is set.
     */
    override fun draw(canvas: Canvas, rect: RectF?) {

        val main = MainActivity

        // With simulation on but no sun position, only the plain night colour can be shown.
        if (main.isSkySimulation) {
            if (!AppPreferences.hasSunPosition()) {
                if (!main.isSkyHidden) {
                    mSkyNightPaint!!.color = context.resources.getColor(ColorRes.sky_night)
                    canvas.drawRect(rect!!, mSkyNightPaint!!)
                }
            } else {
                AppPreferences.sunPosition().let {
                    // fade from day to night between sunset and astronomical twilight (-18°)
                    if (it.altitude < -18) {
                        mSkyNightPaint!!.color = context.resources.getColor(ColorRes.sky_night)
                        canvas.drawRect(rect!!, mSkyNightPaint!!)
                    } else if (it.altitude >= 0) {
                        canvas.drawRect(rect!!, mSkyDayPaint!!)
                    } else {
                        // The blend weight is abs(altitude)/18, so it runs from 0 just below the
                        // horizon to 1 at -18°. For example, -9° gives 0.5.
                        mSkyNightPaint!!.color = (context.resources.getColor(ColorRes.sky_day)).blendColor(
                                context.resources.getColor(ColorRes.sky_night), abs(it.altitude) / 18)
                        canvas.drawRect(rect!!, mSkyNightPaint!!)
                    }
                }
            }
        } else {
            if (!main.isSkyHidden) {
                canvas.drawRect(rect!!, mSkyDayPaint!!)
            }
        }
    }

    /**
     * Must run before draw because both paints stay null until then. Each constructor calls it
     * after super.
     */
    override fun initPaints() {
        mSkyDayPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = context.resources.getColor(ColorRes.sky_day)
            style = Paint.Style.FILL_AND_STROKE
        }

        mSkyNightPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = context.resources.getColor(ColorRes.sky_night)
            style = Paint.Style.FILL_AND_STROKE
        }
    }


    constructor(context: Context) : super(context) {
        initPaints()
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        initPaints()
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        initPaints()
    }
}

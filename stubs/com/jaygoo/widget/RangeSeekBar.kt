// Stand-in for the Jay-Goo RangeSeekBar library's slider (com.jaygoo.widget), which no registry
// this build reaches serves: a horizontal track with one thumb (mode 1, the only mode the app
// uses) over a range, optionally in steps, dragged by touch. Only the members the app calls.
package com.jaygoo.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import kotlin.math.roundToInt

class RangeSeekBar @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {
    private var min = 0f
    private var max = 100f
    private var value = 0f
    private var steps = 0
    private var mode = 1
    private var radius = 0f
    private var listener: OnRangeChangedListener? = null
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val density = context.resources.displayMetrics.density

    /**
     * The radius is stored but onDraw never reads it, so it changes nothing on screen; in the
     * library it rounds the corners of the progress bar.
     */
    fun setProgressRadius(radius: Float) {
        this.radius = radius
        invalidate()
    }

    /**
     * The mode is only stored: this stub always draws and reports a single thumb, whereas the
     * library shows two thumbs in range mode (2).
     */
    fun setSeekBarMode(mode: Int) {
        this.mode = mode
    }

    fun setRange(min: Float, max: Float) {
        this.min = min
        this.max = max
        setValue(value, false)
    }

    fun setProgress(value: Float) {
        setValue(value, false)
    }

    /** The number of positions the thumb stops at, ends included; 0 moves freely. */
    fun setSteps(steps: Int) {
        this.steps = steps
        setValue(value, false)
    }

    fun setOnRangeChangedListener(listener: OnRangeChangedListener?) {
        this.listener = listener
    }

    private fun setValue(newValue: Float, fromUser: Boolean) {
        var v = newValue.coerceIn(minOf(min, max), maxOf(min, max))
        if (steps > 1 && max > min) {
            val step = (max - min) / (steps - 1)
            v = min + ((v - min) / step).roundToInt() * step
        }
        value = v
        invalidate()
        listener?.onRangeChanged(this, value, value, fromUser)
    }

    private val thumb: Float get() = 12 * density

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        setMeasuredDimension(getDefaultSize(suggestedMinimumWidth, widthMeasureSpec), resolveSize((thumb * 4).toInt(), heightMeasureSpec))
    }

    private fun xOf(v: Float): Float {
        val span = width - 2 * thumb
        return thumb + if (max > min) (v - min) / (max - min) * span else 0f
    }

    override fun onDraw(canvas: Canvas) {
        val y = height / 2f
        paint.color = Color.LTGRAY
        paint.strokeWidth = 4 * density
        canvas.drawLine(thumb, y, width - thumb, y, paint)
        paint.color = Color.DKGRAY
        canvas.drawLine(thumb, y, xOf(value), y, paint)
        canvas.drawCircle(xOf(value), y, thumb, paint)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        val span = width - 2 * thumb
        val v = if (span > 0) min + (event.x - thumb) / span * (max - min) else value
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                parent?.requestDisallowInterceptTouchEvent(true)
                listener?.onStartTrackingTouch(this, true)
                setValue(v, true)
            }
            MotionEvent.ACTION_MOVE -> setValue(v, true)
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                setValue(v, true)
                listener?.onStopTrackingTouch(this, true)
            }
        }
        return true
    }
}

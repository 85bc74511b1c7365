/*
 * Draws rectangles on the wrapped canvas with a single reused anti-aliased paint.
 */
package com.dorvodor.photographertools.common.slider

import android.graphics.Canvas
import android.graphics.Paint

/**
 * A DrawingContext over an Android canvas.
 */
class AndroidDrawingContext(val canvas: Canvas) : DrawingContext {
    /**
     * The paint is shared by every call, so each draw sets its colour, style and width before
     * drawing.
     */
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    /**
     * The short form draws with a 1 px stroke width.
     */
    override fun drawRect(left: Float, top: Float, right: Float, bottom: Float, color: Int, stroke: Boolean) =
        drawRect(left, top, right, bottom, color, stroke, 1f)

    override fun drawRect(left: Float, top: Float, right: Float, bottom: Float, color: Int, stroke: Boolean, strokeWidth: Float) {
        paint.color = color
        paint.style = if (stroke) Paint.Style.STROKE else Paint.Style.FILL
        paint.strokeWidth = strokeWidth
        canvas.drawRect(left, top, right, bottom, paint)
    }
}

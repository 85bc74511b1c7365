package com.dorvodor.photographertools.common.slider

/**
 * Where the calendar slider and the layers drawn on it paint their shapes.
 */
interface DrawingContext {
    /** A rectangle in color, filled or (stroke) outlined. */
    fun drawRect(left: Float, top: Float, right: Float, bottom: Float, color: Int, stroke: Boolean)

    /** A rectangle in color, filled or (stroke) outlined with the given line width. */
    fun drawRect(left: Float, top: Float, right: Float, bottom: Float, color: Int, stroke: Boolean, strokeWidth: Float)
}

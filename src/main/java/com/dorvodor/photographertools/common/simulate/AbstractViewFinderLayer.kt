package com.dorvodor.photographertools.common.simulate

import android.content.Context
import android.graphics.Canvas
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View

/**
 * One layer of a viewfinder (sky, stars...): a view over the scene that draws into the rect its
 * ViewFinder parent gives (getLayerBounds), or its own bounds outside a viewfinder.
 */
abstract class AbstractViewFinderLayer : View {
    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    /** The viewfinder this layer is in, if any. */
    val viewFinder: ViewFinder?
        get() = parent as? ViewFinder

    abstract fun draw(canvas: Canvas, rect: RectF?)

    /** Makes the paints; the subclasses call it from their constructors. */
    abstract fun initPaints()

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val finder = viewFinder
        draw(canvas, if (finder != null) finder.getLayerBounds() else RectF(0f, 0f, width.toFloat(), height.toFloat()))
    }
}

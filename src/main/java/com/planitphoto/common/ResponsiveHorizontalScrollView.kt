package com.planitphoto.common

import android.content.Context
import android.util.AttributeSet
import android.widget.HorizontalScrollView

/** A HorizontalScrollView that reports each change of its scroll offset. */
class ResponsiveHorizontalScrollView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : HorizontalScrollView(context, attrs, defStyleAttr) {

    interface ScrollListener {
        /** The offset moved from (oldX, oldY) to (x, y). */
        fun onScrolled(view: ResponsiveHorizontalScrollView, x: Int, y: Int, oldX: Int, oldY: Int)

        /** The visible part changed; called after onScrolled. */
        fun onScrollChanged(view: ResponsiveHorizontalScrollView)
    }

    private var listener: ScrollListener? = null

    fun setOnScrollListener(listener: ScrollListener?) {
        this.listener = listener
    }

    override fun onScrollChanged(l: Int, t: Int, oldl: Int, oldt: Int) {
        super.onScrollChanged(l, t, oldl, oldt)
        val listener = listener ?: return
        listener.onScrolled(this, l, t, oldl, oldt)
        listener.onScrollChanged(this)
    }
}

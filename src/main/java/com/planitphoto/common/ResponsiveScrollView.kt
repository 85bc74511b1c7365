package com.planitphoto.common

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.widget.ScrollView

/** A ScrollView that reports its scrolling: when a scroll begins and each offset change. */
class ResponsiveScrollView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : ScrollView(context, attrs, defStyleAttr) {

    interface OnScrollListener {
        fun onScrollStarted(scrollView: ResponsiveScrollView)
        fun onScrollChanged(scrollView: ResponsiveScrollView, x: Int, y: Int, oldX: Int, oldY: Int)
    }

    private var listener: OnScrollListener? = null
    private var scrolling = false

    fun setOnScrollListener(listener: OnScrollListener?) {
        this.listener = listener
    }

    override fun onScrollChanged(l: Int, t: Int, oldl: Int, oldt: Int) {
        super.onScrollChanged(l, t, oldl, oldt)
        val listener = listener ?: return
        if (!scrolling) {
            scrolling = true
            listener.onScrollStarted(this)
        }
        listener.onScrollChanged(this, l, t, oldl, oldt)
    }

    /** A new touch begins a new scroll. */
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        if (ev.actionMasked == MotionEvent.ACTION_DOWN) {
            scrolling = false
        }
        return super.dispatchTouchEvent(ev)
    }
}

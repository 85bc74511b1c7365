package com.dorvodor.photographertools.common.controls

import android.annotation.SuppressLint
import android.view.MotionEvent
import android.view.View

/**
 * Dims a button while it is pressed, as touch feedback for plain views (the pages' previous and
 * next arrows). It leaves the touch to the view's own click handling.
 */
class TouchFeedbackListener : View.OnTouchListener {
    @SuppressLint("ClickableViewAccessibility")
    override fun onTouch(v: View, event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> v.alpha = 0.5f
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> v.alpha = 1f
        }
        return false
    }
}

/*
 * Animation listener that makes an image button visible when its animation starts, sets it to GONE
 * when the animation ends, and then runs the optional action.
 */
package com.dorvodor.photographertools.common

import android.view.View
import android.view.animation.Animation
import android.widget.ImageButton

class ButtonFadeCallbackListener(private val view: View, private val action: (() -> Unit)?): Animation.AnimationListener {
    override fun onAnimationRepeat(animation: Animation) {}
    override fun onAnimationEnd(animation: Animation) {
        (view as ImageButton).visibility = View.GONE
        action?.invoke()
    }
    override fun onAnimationStart(animation: Animation) {
        (view as ImageButton).visibility = View.VISIBLE
    }
}

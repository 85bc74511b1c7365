/*
 * Makes the given view VISIBLE as soon as its animation starts, so a fade-in can be seen; repeat
 * and end events do nothing.
 */
package com.dorvodor.photographertools.common

import android.view.View
import android.view.animation.Animation

class ShowOnAnimationStartListener(private val view: View): Animation.AnimationListener {
    override fun onAnimationStart(animation: Animation) {
        view.visibility = View.VISIBLE
    }
    override fun onAnimationRepeat(animation: Animation) {}
    override fun onAnimationEnd(animation: Animation) {}
}

/*
 * Sets the given view to GONE once its animation ends, so it stops taking layout space; start and
 * repeat events are ignored.
 */
package com.dorvodor.photographertools.common

import android.view.View
import android.view.animation.Animation

class HideAfterAnimationListener(private val view: View): Animation.AnimationListener {
    override fun onAnimationStart(animation: Animation) {}
    override fun onAnimationRepeat(animation: Animation) {}
    override fun onAnimationEnd(animation: Animation) {
        view.visibility = View.GONE
    }
}

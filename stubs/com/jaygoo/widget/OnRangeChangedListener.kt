// Stand-in for the Jay-Goo RangeSeekBar library's listener (com.jaygoo.widget), which no
// registry this build reaches serves: the three calls the app's sliders implement.
package com.jaygoo.widget

interface OnRangeChangedListener {
    /** The thumbs moved; [isFromUser] is false for changes made in code (setProgress, setRange). */
    fun onRangeChanged(view: RangeSeekBar, leftValue: Float, rightValue: Float, isFromUser: Boolean)

    fun onStartTrackingTouch(view: RangeSeekBar, isLeft: Boolean)

    fun onStopTrackingTouch(view: RangeSeekBar, isLeft: Boolean)
}

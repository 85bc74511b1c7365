/*
 * Reports user drags on a RangeSeekBar to the callback as a double and shows the value as a
 * distance. Touching the left thumb recenters the bar's range to 200 on either side of the last
 * user value.
 */
package app.ephemeris

import android.widget.TextView
import com.jaygoo.widget.RangeSeekBar
import com.jaygoo.widget.OnRangeChangedListener
import com.planitphoto.photo.StringUtils
import com.dorvodor.photographertools.common.MainActivity

internal class RangeSeekListener(private val resultCallback: (Double) -> Unit, private val textView: TextView,
                        private val bar: RangeSeekBar) : OnRangeChangedListener {
    private var lastProgress: Float = 0f
    override fun onRangeChanged(
        view: RangeSeekBar,
        min: Float,
        max: Float,
        isFromUser: Boolean
    ) {
        // Ignores programmatic changes, so setProgress in onStartTrackingTouch does not call back.
        if (isFromUser) {
            lastProgress = min
            resultCallback.invoke(min.toDouble())
            // The value is scaled by 1000 before formatting, so a min of 1.5 is formatted as 1500.
            textView.text = StringUtils.formatDistance(MainActivity.shared.searchQuery, min * 1000)
        }
    }

    override fun onStopTrackingTouch(view: RangeSeekBar, isDragging: Boolean) {

    }

    override fun onStartTrackingTouch(view: RangeSeekBar, isLeft: Boolean) {
        if (isLeft) {
            // If there has been no drag yet, lastProgress is 0 and the range becomes -200 to 200.
            bar.setRange(lastProgress - 200, lastProgress + 200)
            bar.setProgress(lastProgress)
        }
    }

}

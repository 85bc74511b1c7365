// Stand-in: the dot indicator of ImagePager (com.celerysoft.imagepager, not served by a registry):
// one dot per picture, the shown one drawn with the selected image.
package com.celerysoft.imagepager.view.indicator

import android.content.Context
import android.widget.ImageView
import android.widget.LinearLayout

class DotIndicator(context: Context) : LinearLayout(context) {
    private var selectedRes = 0
    private var unselectedRes = 0
    private var selected = 0

    init {
        orientation = HORIZONTAL
    }

    fun setSelectedImageResource(res: Int) {
        selectedRes = res
        select(selected)
    }

    fun setUnselectedImageResource(res: Int) {
        unselectedRes = res
        select(selected)
    }

    internal fun setCount(count: Int) {
        removeAllViews()
        val padding = (4 * resources.displayMetrics.density).toInt()
        repeat(count) {
            addView(ImageView(context).apply { setPadding(padding, padding, padding, padding) })
        }
        select(selected)
    }

    internal fun select(position: Int) {
        selected = position
        for (i in 0 until childCount) {
            (getChildAt(i) as ImageView).setImageResource(if (i == position) selectedRes else unselectedRes)
        }
    }
}

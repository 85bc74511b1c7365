/*
 * Colors each page indicator by the block of five its page index falls in: 0–4, 5–9, 10–14, 15–19
 * and 20–24 each get their own color, and any other index, negatives included, gets the explorer
 * color.
 */
package app.ephemeris

import android.view.View
import app.time.ColorHelper
import com.viewpagerindicator.RoundedRectanglePageIndicator
import com.dorvodor.photographertools.common.ColorRes

internal class PageIndicatorColorProvider(private val fragment: EphemerisFragment, private val view: View) : RoundedRectanglePageIndicator.PageColorizer {
    override fun getPageColor(ldx: Int): Int {
        // Maps the indicator position to a page index through the fragment; for example, an index
        // of 7 yields indicator_night.
        val dx = fragment.pageIndex(ldx)
        val color = if (0 <= dx && dx < 5) {
            ColorRes.indicator_sun_moon
        } else if (5 <= dx && dx < 10) {
            ColorRes.indicator_night
        } else if (10 <= dx && dx < 15) {
            ColorRes.indicator_special
        } else if (15 <= dx && dx < 20) {
            ColorRes.indicator_coastscape
        } else if (20 <= dx && dx < 25) {
            ColorRes.indicator_satellite
        } else {
            ColorRes.indicator_explorer
        }
        return ColorHelper.getColor(view.context, color)
    }
}

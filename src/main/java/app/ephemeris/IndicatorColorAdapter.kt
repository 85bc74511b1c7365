/*
 * Adapts page colors from PageIndicatorColorProvider to SmartTabLayout tab indicators and returns
 * 0 for every divider color.
 */
package app.ephemeris

import com.ogaclejapan.smarttablayout.SmartTabLayout

internal class IndicatorColorAdapter(private val provider: PageIndicatorColorProvider) : SmartTabLayout.TabColorizer {
    override fun getIndicatorColor(position: Int): Int {
        return provider.getPageColor(position)
    }

    override fun getDividerColor(position: Int): Int {
        return 0
    }

}

package app.ephemeris

import com.ogaclejapan.smarttablayout.SmartTabLayout

internal class IndicatorColorAdapter(private val provider: PageIndicatorColorProvider) : SmartTabLayout.g_2 {
    /**
     * Indicator color comes from the page provider.
     */
    override fun a(position: Int): Int {
        return provider.a(position)
    }

    /**
     * Always 0.
     */
    override fun b(position: Int): Int {
        return 0
    }

}

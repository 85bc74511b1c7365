/*
 * Stand-in for the SmartTabLayout tab strip and its nested interface SmartTabLayout.TabColorizer
 * (the tab colouriser: getIndicatorColor, getDividerColor; the library's names, which the first
 * commit obfuscates). A row of title tabs over a ViewPager, the selected tab underlined in its colour.
 * Written from its callers (app.ephemeris.IndicatorColorAdapter, EphemerisFragment); not the
 * library's code.
 */
package com.ogaclejapan.smarttablayout

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.TypedValue
import android.view.Gravity
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.viewpager.widget.ViewPager

class SmartTabLayout(context: Context) : HorizontalScrollView(context) {
    /**
     * The tab colouriser: getIndicatorColor gives the indicator colour of a tab, getDividerColor
     * the divider colour after it.
     */
    interface TabColorizer {
        fun getIndicatorColor(position: Int): Int
        fun getDividerColor(position: Int): Int
    }

    private val strip = LinearLayout(context)
    private val paint = Paint()
    private var colorizer: TabColorizer? = null
    private var pager: ViewPager? = null
    private val density = resources.displayMetrics.density

    init {
        isHorizontalScrollBarEnabled = false
        isFillViewport = true
        setWillNotDraw(false)
        addView(strip, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT))
    }

    fun setCustomTabColorizer(colorizer: TabColorizer) {
        this.colorizer = colorizer
        invalidate()
    }

    /** Makes one tab per page of the pager's adapter, titled with its page title. */
    fun setViewPager(viewPager: ViewPager) {
        pager = viewPager
        strip.removeAllViews()
        val adapter = viewPager.adapter ?: return
        for (position in 0 until adapter.count) {
            val tab = TextView(context)
            tab.text = adapter.getPageTitle(position)
            tab.gravity = Gravity.CENTER
            tab.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f)
            val padding = (12 * density).toInt()
            tab.setPadding(padding, padding / 2, padding, padding / 2)
            tab.setOnClickListener { viewPager.currentItem = position }
            strip.addView(tab, LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT))
        }
        viewPager.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
            override fun onPageSelected(position: Int) = select(position)
        })
        select(viewPager.currentItem)
    }

    private fun select(position: Int) {
        for (i in 0 until strip.childCount) {
            strip.getChildAt(i).isSelected = i == position
        }
        strip.getChildAt(position)?.let { smoothScrollTo(it.left - (width - it.width) / 2, 0) }
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val colors = colorizer ?: return
        val selected = pager?.currentItem ?: return
        for (i in 0 until strip.childCount) {
            val tab = strip.getChildAt(i)
            val divider = colors.getDividerColor(i)
            if (divider != 0 && i < strip.childCount - 1) {
                paint.color = divider
                canvas.drawRect(tab.right.toFloat(), tab.height * 0.25f, tab.right + density, tab.height * 0.75f, paint)
            }
            if (i == selected) {
                paint.color = colors.getIndicatorColor(i)
                canvas.drawRect(tab.left.toFloat(), tab.bottom - 3 * density, tab.right.toFloat(), tab.bottom.toFloat(), paint)
            }
        }
    }
}

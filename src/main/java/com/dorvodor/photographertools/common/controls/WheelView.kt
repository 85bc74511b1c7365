package com.dorvodor.photographertools.common.controls

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.MotionEvent
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

/**
 * A vertical wheel of text items: the selected item sits in the middle, with [setOffset] items
 * shown above and below it. A scroll snaps to the nearest item and reports it to the listener.
 */
class WheelView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : ScrollView(context, attrs) {

    /** Told of the item a scroll (or setSelection) stopped on. */
    open class OnWheelViewListener {
        open fun onWheelSelected(position: Int, data: String?) {}
    }

    private val column = LinearLayout(context)
    private var items: List<String> = emptyList()
    private var offset = 1
    private var itemHeight = 0
    private var selectedIndex = 0
    private var listener: OnWheelViewListener? = null
    private val snap = Runnable { snapToNearest() }

    init {
        column.orientation = LinearLayout.VERTICAL
        isVerticalScrollBarEnabled = false
        overScrollMode = OVER_SCROLL_NEVER
        addView(column)
    }

    /** The number of items shown above and below the selected one. */
    fun setOffset(offset: Int) {
        this.offset = offset
        fill()
    }

    fun setItems(items: List<String>) {
        this.items = ArrayList(items)
        fill()
    }

    /** Selects [position] (kept within the items) and reports it to the listener. */
    fun setSelection(position: Int) {
        selectedIndex = position.coerceIn(0, (items.size - 1).coerceAtLeast(0))
        post { smoothScrollTo(0, selectedIndex * itemHeight) }
        highlight()
        listener?.onWheelSelected(selectedIndex, items.getOrNull(selectedIndex))
    }

    fun getSelectedIndex(): Int = selectedIndex

    fun setOnWheelViewListener(listener: OnWheelViewListener) {
        this.listener = listener
    }

    private fun fill() {
        column.removeAllViews()
        // Blank rows above and below let the first and last items reach the middle.
        val rows = List(offset) { "" } + items + List(offset) { "" }
        for (text in rows) {
            column.addView(createRow(text))
        }
        val probe = createRow("0")
        probe.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED))
        itemHeight = probe.measuredHeight.coerceAtLeast(1)
        layoutParams?.height = itemHeight * (offset * 2 + 1)
        highlight()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(itemHeight * (offset * 2 + 1), MeasureSpec.EXACTLY))
    }

    private fun createRow(text: String): TextView {
        val row = TextView(context)
        row.layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        row.setSingleLine(true)
        row.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20f)
        row.gravity = Gravity.CENTER
        val padding = (12 * resources.displayMetrics.density).toInt()
        row.setPadding(padding, padding / 2, padding, padding / 2)
        row.text = text
        return row
    }

    private fun highlight() {
        for (i in 0 until column.childCount) {
            val row = column.getChildAt(i) as TextView
            row.setTextColor(if (i == selectedIndex + offset) Color.BLACK else Color.GRAY)
        }
    }

    override fun onScrollChanged(l: Int, t: Int, oldl: Int, oldt: Int) {
        super.onScrollChanged(l, t, oldl, oldt)
        if (itemHeight > 0) {
            val index = ((t + itemHeight / 2) / itemHeight).coerceIn(0, (items.size - 1).coerceAtLeast(0))
            if (index != selectedIndex) {
                selectedIndex = index
                highlight()
            }
        }
    }

    override fun onTouchEvent(ev: MotionEvent): Boolean {
        if (ev.actionMasked == MotionEvent.ACTION_UP || ev.actionMasked == MotionEvent.ACTION_CANCEL) {
            removeCallbacks(snap)
            postDelayed(snap, 150)
        }
        return super.onTouchEvent(ev)
    }

    override fun fling(velocityY: Int) {
        // A third of the speed keeps a fling within a few items.
        super.fling(velocityY / 3)
    }

    /** Ends a scroll on the nearest item once the wheel has come to rest. */
    private fun snapToNearest() {
        if (itemHeight <= 0 || items.isEmpty()) return
        val target = selectedIndex * itemHeight
        if (scrollY != target) {
            smoothScrollTo(0, target)
        }
        listener?.onWheelSelected(selectedIndex, items[selectedIndex])
    }
}

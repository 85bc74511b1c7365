/*
 * Stand-in for material-calendarview's MaterialCalendarView, with the members the first commit
 * calls (some of which the served 1.4.3 library lacks: setOnDateLongClickedListener, bottom
 * drawables, decorators as one function). A month grid: a title row with the month and arrows to
 * the previous and next month, the weekday names, and the days, each drawn with the background
 * and icons its decorators give it. A tap selects a day, a long press reports it. Written from its
 * caller (common.CalendarPanel); not the library's code.
 */
package com.prolificinteractive.materialcalendarview

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/**
 * Unlike the library, whose month pager is swiped from month to month, this single view changes
 * month only when its title row is tapped (left half back, right half forward) and stops at the
 * months of the minimum and maximum dates. getSelectedDate gives today when nothing is selected,
 * where the library gives null. setShowOtherDates stores its value, but days of neighbouring
 * months are never drawn, whatever mode is set. Each decorator is handed every in-range day of the
 * shown month and its Boolean result is not used; the library instead first asks a decorator
 * whether a day should be decorated.
 */
class MaterialCalendarView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {
    fun interface OnDateSelectedListener {
        fun onDateSelected(widget: MaterialCalendarView, date: CalendarDay, selected: Boolean)
    }

    fun interface OnDateLongClickedListener {
        fun onDateLongClicked(widget: MaterialCalendarView, date: CalendarDay): Boolean
    }

    /** The calendar's range and week layout; edit() changes them. */
    inner class State {
        fun edit(): StateBuilder = StateBuilder()
    }

    inner class StateBuilder {
        private var minimum = minimumDate
        private var maximum = maximumDate
        private var firstDay = firstDayOfWeek

        fun setMinimumDate(calendar: Calendar?): StateBuilder = apply { minimum = CalendarDay.from(calendar) }

        fun setMaximumDate(calendar: Calendar?): StateBuilder = apply { maximum = CalendarDay.from(calendar) }

        fun setFirstDayOfWeek(day: Int): StateBuilder = apply { firstDay = day }

        fun commit() {
            minimumDate = minimum
            maximumDate = maximum
            firstDayOfWeek = firstDay
            invalidateDecorators()
        }
    }

    private var minimumDate: CalendarDay? = null
    private var maximumDate: CalendarDay? = null
    private var firstDayOfWeek = Calendar.SUNDAY
    private var showOtherDates = SHOW_NONE
    private var month: CalendarDay = CalendarDay.from(Calendar.getInstance())!!.copy(day = 1)
    private var selected: CalendarDay? = null
    private var dateListener: OnDateSelectedListener? = null
    private var longClickListener: OnDateLongClickedListener? = null
    private val decorators = ArrayList<DayViewDecorator>()
    private val facades = HashMap<CalendarDay, DayViewFacade>()

    private val density = resources.displayMetrics.density
    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { textAlign = Paint.Align.CENTER; textSize = 14 * density }
    private val selectionPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.argb(96, 66, 133, 244) }

    private val gestures = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
        override fun onDown(e: MotionEvent): Boolean = true

        override fun onSingleTapUp(e: MotionEvent): Boolean {
            if (e.y < rowHeight()) {
                changeMonth(if (e.x < width / 2f) -1 else 1)
                return true
            }
            val day = dayAt(e.x, e.y) ?: return false
            setSelectedDay(day)
            dateListener?.onDateSelected(this@MaterialCalendarView, day, true)
            return true
        }

        override fun onLongPress(e: MotionEvent) {
            val day = dayAt(e.x, e.y) ?: return
            longClickListener?.onDateLongClicked(this@MaterialCalendarView, day)
        }
    })

    fun state(): State = State()

    fun setShowOtherDates(showOtherDates: Int) {
        this.showOtherDates = showOtherDates
        invalidate()
    }

    fun setOnDateChangedListener(listener: OnDateSelectedListener?) {
        dateListener = listener
    }

    fun setOnDateLongClickedListener(listener: OnDateLongClickedListener?) {
        longClickListener = listener
    }

    fun setSelectedDate(calendar: Calendar?) {
        selected = CalendarDay.from(calendar)
        invalidate()
    }

    /** Shows the month of the given day. */
    fun setCurrentDate(calendar: Calendar?) {
        val day = CalendarDay.from(calendar) ?: return
        month = day.copy(day = 1)
        invalidate()
    }

    /** The selected day; today until one is selected. */
    fun getSelectedDate(): CalendarDay = selected ?: CalendarDay.from(Calendar.getInstance())!!

    /** Adds a decorator; null adds none. */
    fun addDecorator(decorator: DayViewDecorator?) {
        decorator?.let { decorators.add(it) }
        invalidateDecorators()
    }

    fun removeDecorators() {
        decorators.clear()
        invalidateDecorators()
    }

    /** Asks the decorators again for every day shown. */
    fun invalidateDecorators() {
        facades.clear()
        invalidate()
    }

    /** What the decorators put on a day; they are asked once until invalidateDecorators. */
    fun facadeOf(day: CalendarDay): DayViewFacade = facades.getOrPut(day) {
        val facade = DayViewFacade()
        for (decorator in decorators) {
            decorator.decorate(day, facade)
        }
        facade
    }

    private fun setSelectedDay(day: CalendarDay) {
        selected = day
        invalidate()
    }

    private fun changeMonth(step: Int) {
        val calendar = Calendar.getInstance()
        calendar.clear()
        calendar.set(month.year, month.month, 1)
        calendar.add(Calendar.MONTH, step)
        val next = CalendarDay.from(calendar)!!
        if (isBefore(next, minimumDate?.copy(day = 1)) || isBefore(maximumDate?.copy(day = 1), next)) return
        month = next
        invalidate()
    }

    private fun isBefore(a: CalendarDay?, b: CalendarDay?): Boolean =
        a != null && b != null && (a.year * 10000 + a.month * 100 + a.day) < (b.year * 10000 + b.month * 100 + b.day)

    private fun inRange(day: CalendarDay): Boolean = !isBefore(day, minimumDate) && !isBefore(maximumDate, day)

    private fun rowHeight(): Float = height / 8f

    // The first day cell of the grid: how many days of the previous month precede the 1st.
    private fun leadingDays(): Int {
        val calendar = Calendar.getInstance()
        calendar.clear()
        calendar.set(month.year, month.month, 1)
        return (calendar.get(Calendar.DAY_OF_WEEK) - firstDayOfWeek + 7) % 7
    }

    private fun daysInMonth(): Int {
        val calendar = Calendar.getInstance()
        calendar.clear()
        calendar.set(month.year, month.month, 1)
        return calendar.getActualMaximum(Calendar.DAY_OF_MONTH)
    }

    private fun dayAt(x: Float, y: Float): CalendarDay? {
        val row = (y / rowHeight()).toInt() - 2
        val column = (x / (width / 7f)).toInt()
        if (row < 0 || column !in 0..6) return null
        val number = row * 7 + column - leadingDays() + 1
        if (number < 1 || number > daysInMonth()) return null
        val day = month.copy(day = number)
        return if (inRange(day)) day else null
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = MeasureSpec.getSize(widthMeasureSpec)
        setMeasuredDimension(width, resolveSize(width * 8 / 7, heightMeasureSpec))
    }

    override fun onTouchEvent(event: MotionEvent): Boolean = gestures.onTouchEvent(event) || super.onTouchEvent(event)

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val cell = width / 7f
        val row = rowHeight()
        textPaint.color = Color.DKGRAY
        val title = Calendar.getInstance()
        title.clear()
        title.set(month.year, month.month, 1)
        canvas.drawText("‹   " + SimpleDateFormat("LLLL yyyy", Locale.getDefault()).format(title.time) + "   ›", width / 2f, row * 0.65f, textPaint)
        val weekday = Calendar.getInstance()
        for (column in 0..6) {
            weekday.set(Calendar.DAY_OF_WEEK, (firstDayOfWeek - 1 + column) % 7 + 1)
            canvas.drawText(weekday.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, Locale.getDefault()) ?: "", cell * (column + 0.5f), row * 1.65f, textPaint)
        }
        val leading = leadingDays()
        for (number in 1..daysInMonth()) {
            val index = leading + number - 1
            val left = cell * (index % 7)
            val top = row * (2 + index / 7)
            val day = month.copy(day = number)
            val enabled = inRange(day)
            val facade = if (enabled) facadeOf(day) else DayViewFacade()
            facade.background?.let {
                it.setBounds(left.toInt(), top.toInt(), (left + cell).toInt(), (top + row).toInt())
                it.draw(canvas)
            }
            if (day == selected) {
                canvas.drawCircle(left + cell / 2, top + row * 0.35f, row * 0.3f, selectionPaint)
            }
            textPaint.color = if (enabled) Color.BLACK else Color.LTGRAY
            canvas.drawText(number.toString(), left + cell / 2, top + row * 0.45f, textPaint)
            val icons = facade.getBottomDrawables()
            val size = row * 0.4f
            var x = left + (cell - size * icons.size) / 2
            for (icon in icons) {
                icon.setBounds(x.toInt(), (top + row * 0.55f).toInt(), (x + size).toInt(), (top + row * 0.55f + size).toInt())
                icon.draw(canvas)
                x += size
            }
        }
    }

    companion object {
        /** Days of the neighbouring months are not shown. */
        const val SHOW_NONE = 0
    }
}

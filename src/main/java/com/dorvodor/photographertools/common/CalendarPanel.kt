/*
 * Drives a calendar screen with a month view, five category buttons, a legend strip and two detail
 * texts, covering events, moon phase, dark sky, Milky Way and aurora. Choosing a category marks
 * its button, rebuilds the legend, swaps the day decorators and rewrites the details for the
 * selected date. Tapping a date sets the app's date and refreshes the details. Event icons are
 * cached by day for one year at a time and reloaded when the location changes, while new aurora
 * data triggers a delayed redraw on the UI thread. A month summary for the active category can be
 * copied to the clipboard as comma-separated text.
 */
package com.dorvodor.photographertools.common

import android.graphics.drawable.BitmapDrawable
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat
import astro.TiltCalculator
import aurora.AuroraRepository
import aurora.KpData
import aurora.ShiftedTimeUtil
import com.planitphoto.photo.StringUtils
import com.prolificinteractive.materialcalendarview.CalendarDay
import com.prolificinteractive.materialcalendarview.DayViewDecorator
import com.prolificinteractive.materialcalendarview.DayViewFacade
import com.prolificinteractive.materialcalendarview.MaterialCalendarView
import app.time.DateRangeChecker
import app.ephemeris.ForecastClock
import app.ephemeris.AuroraPanel
import app.ephemeris.CatalogStore
import app.ephemeris.EphemerisEvent
import app.ephemeris.EventType
import app.ephemeris.ImageFactory
import app.ephemeris.TimeTextBinder
import ephemeris.geo.GeoPoint
import app.time.ClipboardHelper
import app.time.DateFormatter
import app.time.NetworkUtils
import app.location.LocationTracker
import app.location.LocationResultCallback
import app.location.TargetType
import astro.AngleUnits
import ephemeris.EphemerisResult
import astro.MeteorShower
import astro.MoonPhase
import time.TimeUtils
import tools.DayChecker
import text.StringFormatter
import java.util.ArrayList
import java.util.Calendar
import java.util.HashMap
import java.util.HashSet
import java.util.Timer
import java.util.TimerTask
import java.util.TimeZone

/**
 * Every view field stays null until bind runs, and most methods dereference them with !!, so bind
 * must come before any handler, tab change or share call.
 */
class CalendarPanel(private val activity: MainActivity) {

    private var rootView: View? = null
    private var calendarView: MaterialCalendarView? = null
    private var detailsText: TextView? = null
    private var dateText: TextView? = null
    private var titleText: TextView? = null
    private var calendarButton: View? = null
    private var moonButton: View? = null
    private var darkSkyButton: View? = null
    private var milkyWayButton: View? = null
    private var auroraButton: View? = null
    private var legendsView: View? = null
    private var buttonsGroup: ViewGroup? = null

    /**
     * Maps each day to the icon resource ids for the year held in cachedYear. loadYearEvents fills
     * it, and the event and moon decorators read it. A day can hold several icons, in catalog
     * order.
     */
    private val dayEvents = HashMap<CalendarDay, MutableList<Int>>()
    /**
     * The year whose events fill dayEvents. A value of -1 means nothing is cached, so the next
     * loadYearEvents call queries the catalog, as happens after a location change.
     */
    private var cachedYear = -1
    private val pendingEvents = HashMap<CalendarDay, MutableList<Any>>()
    private val visibleDays = HashSet<CalendarDay>()
    /**
     * Whether the user wants the legend strip shown. Tapping the selected button flips it, and
     * setLegendTexts reads it whenever a tab is rebuilt.
     */
    private var legendsVisible = true

    // region View Binding

    fun bind(root: View) {
        // bindViews runs before registerListeners because the listeners use calendarView.
        rootView = root
        bindViews(root)
        registerListeners()
    }

    private fun bindViews(root: View) {

        calendarView = root.findViewById(R.id.calendar_view) as MaterialCalendarView?
        calendarView!!.setShowOtherDates(MaterialCalendarView.SHOW_NONE)
        calendarView!!.setOnDateChangedListener { widget, date, selected -> onDateChanged(widget, date, selected) }
        calendarView!!.setOnDateLongClickedListener { widget, date -> onDateLongClicked(widget, date) }
        calendarView!!.state().edit()
            .setMinimumDate(TimeUtils.minDate())
            .setMaximumDate(TimeUtils.maxDate())
            .setFirstDayOfWeek(MainActivity.shared.firstDayOfWeek)
            .commit()

        detailsText = root.findViewById(R.id.details) as TextView?
        dateText = root.findViewById(R.id.date) as TextView?
        titleText = root.findViewById(R.id.title) as TextView?
        legendsView = root.findViewById(R.id.legends) as View?

        buttonsGroup = root.findViewById(R.id.calendar_buttons) as ViewGroup?
        calendarButton = root.findViewById(R.id.button_calendar)
        moonButton = root.findViewById(R.id.button_moon)
        darkSkyButton = root.findViewById(R.id.button_dark_sky)
        milkyWayButton = root.findViewById(R.id.button_milky_way)
        auroraButton = root.findViewById(R.id.button_aurora)

        calendarButton!!.setOnClickListener { onCalendarClick(it) }
        moonButton!!.setOnClickListener { onMoonClick(it) }
        darkSkyButton!!.setOnClickListener { onDarkSkyClick(it) }
        milkyWayButton!!.setOnClickListener { onMilkyWayClick(it) }
        auroraButton!!.setOnClickListener { onAuroraClick(it) }

        // Today is selected before the tab is applied, because selectTab reads the selected date
        // to fill the details.
        selectToday()
        val tab = MainActivity.shared.calendarTab
        titleText!!.setText(getTitleResId(tab))
        // Restores the saved tab. If its button is not yet selected, this runs selectTab;
        // otherwise it only toggles the legend.
        selectCategory(tab)
        // On the aurora tab the forecast clock is set to the current time.
        if (tab == 4) {
            ForecastClock.setTime(ForecastClock.currentTime())
        }
    }

    private fun selectCategory(position: Int) {
        // Tapping an unselected button switches category, and tapping the selected one only shows
        // or hides the legend. The index is saved in the shared settings either way, so the next
        // bind restores it.
        if (!buttonsGroup!!.getChildAt(position).isSelected) {
            selectTab(position)
        } else {
            toggleLegends()
        }
        MainActivity.shared.calendarTab = position
        return
    }

    private fun toggleLegends() {
        // Changes only the strip's visibility and leaves its entries as they are.
        legendsVisible = !legendsVisible
        val visibility = if (legendsVisible) View.VISIBLE else View.GONE
        legendsView!!.visibility = visibility
        return
    }

    fun selectToday() {
        // Both the selection and the displayed month move to now, so the month view shows the
        // selected day.
        calendarView!!.setSelectedDate(TimeUtils.now())
        calendarView!!.setCurrentDate(TimeUtils.now())
        return
    }

    private fun toCalendar(date: CalendarDay): Calendar {
        // Starts from the current moment and replaces only year, month and day, so the result
        // keeps the present time of day. The CalendarDay fields are passed to Calendar.set
        // unchanged.
        val calendar = TimeUtils.now()
        calendar.set(date.year, date.month, date.day)
        return calendar
    }

    private fun getTitleResId(tab: Int): Int {
        // Maps tabs 0 to 4 to their title strings. Any other value yields -1, which selectTab
        // treats as no title change.
        return when (tab) {
            0 -> R.string.text_calendar_monthly
            1 -> R.string.text_calendar_moon_phase
            2 -> R.string.text_calendar_moonless_night
            3 -> R.string.text_calendar_milky_way
            4 -> R.string.text_calendar_aurora
            else -> -1
        }
    }

    private fun decorateBackground(day: CalendarDay, view: DayViewFacade): Boolean {
        if (isBackgroundDay(day)) {
            view.setBackgroundDrawable(ResourcesCompat.getDrawable(activity.resources, R.drawable.background_plan, activity.theme)!!)
            return true
        }
        return false
    }

    fun isBackgroundDay(date: CalendarDay?): Boolean {
        return false
    }

    private fun updateDetails(date: CalendarDay?) {
        // Returns quietly before bind, while the text views are still null.
        if (detailsText == null || dateText == null) {
            return
        }
        val details = detailsText!!
        val dateView = dateText!!
        // A null date clears the details. This early return also skips the visibility step at the
        // end.
        if (date == null) {
            details.text = ""
            return
        }
        val day = toCalendar(date)
        // A locked map uses the activity's center, and otherwise the tracked location is used.
        // With neither there is nothing to compute, so the details are cleared.
        val center = if (activity.isLocked) activity.center else LocationTracker.currentLocation
        if (center == null) {
            details.text = ""
            return
        }
        val dateLabel = DateFormatter.formatMediumDate(PlanItApp.getAppContext(), day)
        val dateExtra = DateFormatter.formatFullWeekday(day)
        // The next date is needed because the night label covers the evening of the selected date
        // and the following morning.
        val nextDay = day.clone() as Calendar
        nextDay.add(Calendar.DAY_OF_YEAR, 1)
        val nextDateLabel = DateFormatter.formatMediumDate(PlanItApp.getAppContext(), nextDay)
        details.text = ""
        val resources = activity.resources
        val separator = resources.getString(R.string.separator_minor)
        val rangeSeparator = " " + resources.getString(R.string.separator_range) + " "
        val nightFormat = resources.getString(R.string.text_range_night)
        // Exactly one branch runs, chosen by whichever button is selected. With no button selected
        // the details stay empty.
        if (calendarButton!!.isSelected) {
            dateView.text = dateLabel
            val events = ArrayList<EphemerisEvent>()
            // Events are fetched for the year of the selected date. Only those whose local-time
            // calendar day matches that date are kept.
            val yearEvents = CatalogStore.yearEvents(center, date.year)
            if (yearEvents != null) {
                for (event in yearEvents) {
                    if (DayChecker.isSameDay(DateRangeChecker.toCalendar(event.time, TimeUtils.timeZoneID), day)) {
                        events.add(event)
                    }
                }
            }
            val pending = pendingEvents[date]
            if (pending != null) {
                val iterator = pending.iterator()
                if (iterator.hasNext()) {
                    iterator.next()
                    throw NullPointerException()
                }
            }
            val builder = StringBuilder()
            if (!events.isEmpty()) {
                // Each event gets its own text line. Sun and Moon events also show their time.
                for (index in events.indices) {
                    val event = events[index]
                    if (index > 0) {
                        builder.append("\n")
                    }
                    builder.append(EventFormatter.getEventLabel(activity, event))
                    if (event.type.bodyKind == EventType.BodyKind.Moon || event.type.bodyKind == EventType.BodyKind.Sun) {
                        builder.append(" ")
                        builder.append(EventFormatter.getEventTimeText(activity, event))
                        if (event.type == EventType.FullMoon) {
                            // The phase and distance are computed at the selected day's current
                            // time of day, not at the event's time. A full moon is labelled super
                            // when its phase maps to a MoonPhase and the size difference exceeds
                            // 0.15.
                            val result = TiltCalculator.instance().calculate(
                                center.latitude, center.longitude, day.timeInMillis,
                                EphemerisResult.phaseFlag() or EphemerisResult.distanceFlag()
                            )
                            if (MoonPhase.find(-1.0, result.phase()) != null && AngleUnits.sizeDifference(result.distance()) > 0.15) {
                                builder.append(" ")
                                builder.append(PlanItApp.getAppContext().getString(R.string.text_super_moon))
                            }
                        }
                    }
                }
            }
            details.text = builder.toString()
        } else if (moonButton!!.isSelected) {
            // The moon view shows the date with its weekday, followed by the phase value, phase
            // name, size change and distance.
            dateView.text = TextUtils.concat(dateLabel, separator, dateExtra)
            val result = TiltCalculator.instance().calculate(
                center.latitude, center.longitude, day.timeInMillis,
                EphemerisResult.phaseFlag() or EphemerisResult.distanceFlag()
            )
            // If no MoonPhase matches, the details stay empty.
            val phase = MoonPhase.find(-1.0, result.phase())
            if (phase != null) {
                val moonPhases = resources.getStringArray(R.array.moon_phases)
                val sizeChange = AngleUnits.sizeDifference(result.distance())
                // A positive size difference uses the larger wording, and anything else, zero
                // included, uses the smaller one. The absolute value is formatted, so -0.05 and
                // 0.05 show the same percentage.
                val format = PlanItApp.getAppContext().getString(
                    if (sizeChange > 0.0) R.string.text_size_larger else R.string.text_size_smaller
                )
                val sizeText = StringFormatter.format(format, StringUtils.formatPercentage(Math.abs(sizeChange).toFloat(), true))
                // The phase name is looked up by ordinal and left blank if the string array is
                // shorter. The distance is multiplied by 1000000 before it is formatted in the
                // user's unit.
                details.text = TextUtils.concat(
                    StringUtils.formatPhase(result.phase()), separator,
                    if (moonPhases.size > phase.ordinal) moonPhases[phase.ordinal] else "", separator, sizeText, "\n",
                    resources.getString(R.string.label_distance), resources.getString(R.string.separator_colon),
                    StringUtils.formatDistance(MainActivity.shared.distanceUnit, result.distance() * 1000000)
                )
            }
        } else if (darkSkyButton!!.isSelected) {
            // The date label spans the selected date and the next one. showRangeText writes the
            // details only when a valid range exists.
            dateView.text = StringFormatter.format(nightFormat, dateLabel, nextDateLabel, rangeSeparator)
            // A null range leaves the details empty.
            val ranges = CatalogStore.darkRange(center, day.timeInMillis, 0)
            if (ranges != null) {
                showRangeText(day, rangeSeparator, ranges)
            }
        } else if (milkyWayButton!!.isSelected) {
            dateView.text = StringFormatter.format(nightFormat, dateLabel, nextDateLabel, rangeSeparator)
            val ranges = CatalogStore.milkyWayRange(center, day.timeInMillis, 0)
            if (ranges != null) {
                showRangeText(day, rangeSeparator, ranges)
            }
        } else if (auroraButton!!.isSelected) {
            // The repository returns entries for the local day. Which of them are non-null decides
            // how the values are shown.
            val colon = activity.getString(R.string.separator_colon)
            dateView.text = DateFormatter.formatMediumDate(PlanItApp.getAppContext(), day)
            val dayStart = DateFormatter.startOfDay(day)
            val dataList = AuroraRepository.getInstance().getDayEntries(dayStart.timeInMillis)
            val builder = StringBuilder()
            // A single usable first entry, either alone or followed by null, is shown as it is.
            if (dataList.size == 1 && dataList[0] != null || dataList.size == 2 && dataList[0] != null && dataList[1] == null) {
                val data = dataList[0]!!
                if (data.dayInBartelsSolarRotation != null) {
                    builder.append(activity.getString(R.string.text_day_bartels))
                    builder.append(colon)
                    builder.append(data.dayInBartelsSolarRotation.toString())
                    builder.append("\n")
                }
                if (!data.kpValues.isEmpty()) {
                    builder.append(activity.getString(R.string.text_kp_values))
                    builder.append(colon)
                    builder.append(data.kpValues.joinToString(separator) { formatKp(it) })
                    builder.append("\n")
                }
                if (!data.apValues.isEmpty()) {
                    builder.append(activity.getString(R.string.text_ap_values))
                    builder.append(colon)
                    builder.append(data.apValues.joinToString(separator))
                    builder.append("\n")
                }
                if (data.sunspotNumber != null && data.sunspotNumber != -1) {
                    builder.append(activity.getString(R.string.text_sunspot_number))
                    builder.append(colon)
                    builder.append(data.sunspotNumber.toString())
                    builder.append("\n")
                }
                appendDataSource(data, builder)
            } else if (dataList.size == 2 && dataList[0] == null && dataList[1] != null) {
                val data = dataList[1]!!
                if (data.dayInBartelsSolarRotation != null) {
                    builder.append(activity.getString(R.string.text_day_bartels))
                    builder.append(colon)
                    builder.append((if (data.dayInBartelsSolarRotation!! > 1) data.dayInBartelsSolarRotation!! - 1 else 27).toString())
                    builder.append("\n")
                }
                if (!data.kpValues.isEmpty()) {
                    builder.append(activity.getString(R.string.text_kp_values))
                    builder.append(colon)
                    builder.append(data.kpValues.joinToString(separator) { formatKp(it) })
                    builder.append("\n")
                }
                if (!data.apValues.isEmpty()) {
                    builder.append(activity.getString(R.string.text_ap_values))
                    builder.append(colon)
                    builder.append(data.apValues.joinToString(separator))
                    builder.append("\n")
                }
                if (data.sunspotNumber != null && data.sunspotNumber != -1) {
                    builder.append(activity.getString(R.string.text_sunspot_number))
                    builder.append(colon)
                    builder.append(data.sunspotNumber.toString())
                    builder.append("\n")
                }
                appendDataSource(data, builder)
            } else if (dataList.size == 2 && dataList[0] != null && dataList[1] != null) {
                // Both entries exist and the local day spans them, so the 3-hour Kp and Ap values
                // are stitched together starting from the slot where the local day begins.
                val data = dataList[0]!!
                val nextData = dataList[1]!!
                dayStart.timeZone = TimeZone.getTimeZone("UTC")
                // index of the 3-hour slot in which the local day starts
                val slot = dayStart.get(Calendar.HOUR_OF_DAY) / 3
                val kpList = ArrayList<Double?>()
                // With eight values in each entry, the tail of the first from slot plus the head
                // of the second up to slot always gives eight values. For slot 7 that is one value
                // from the first and seven from the second; for slot 0 it is all eight from the
                // first.
                if (data.kpValues.size == 8 && nextData.kpValues.size == 8) {
                    kpList.addAll(data.kpValues.subList(slot, data.kpValues.size))
                    kpList.addAll(nextData.kpValues.subList(0, slot))
                } else if (data.kpValues.size == 1 && nextData.kpValues.size == 1) {
                    kpList.addAll(data.kpValues)
                    kpList.addAll(nextData.kpValues)
                } else if (data.kpValues.size == 8 && nextData.kpValues.size == 1) {
                    kpList.addAll(data.kpValues.subList(slot, data.kpValues.size))
                    kpList.addAll(nextData.kpValues)
                }
                // Ap values are stitched only when both entries hold eight values. Otherwise the
                // Ap line is omitted.
                val apList = ArrayList<Any?>()
                if (data.apValues.size == 8 && nextData.apValues.size == 8) {
                    apList.addAll(data.apValues.subList(slot, data.apValues.size))
                    apList.addAll(nextData.apValues.subList(0, slot))
                }
                if (data.dayInBartelsSolarRotation != null) {
                    builder.append(activity.getString(R.string.text_day_bartels))
                    builder.append(colon)
                    builder.append(data.dayInBartelsSolarRotation.toString())
                    builder.append("\n")
                }
                // More than two Kp values are listed with the separator. Two equal values, or a
                // single value, collapse to one value. Two different values are joined by an arrow
                // in first-to-second order.
                if (kpList.size > 2) {
                    builder.append(activity.getString(R.string.text_kp_values))
                    builder.append(colon)
                    builder.append(kpList.joinToString(separator) { formatKp(it) })
                    builder.append("\n")
                } else if (kpList.size == 2 && kpList[0] == kpList[1] || kpList.size == 1) {
                    builder.append(activity.getString(R.string.text_kp_values))
                    builder.append(colon)
                    builder.append(formatKp(kpList[0]))
                    builder.append("\n")
                } else if (kpList.size == 2) {
                    builder.append(activity.getString(R.string.text_kp_values))
                    builder.append(colon)
                    builder.append(kpList.joinToString("\u2192") { formatKp(it) })
                    builder.append("\n")
                }
                if (!apList.isEmpty()) {
                    builder.append(activity.getString(R.string.text_ap_values))
                    builder.append(colon)
                    builder.append(apList.joinToString(separator))
                    builder.append("\n")
                }
                if (data.sunspotNumber != null && data.sunspotNumber != -1) {
                    builder.append(activity.getString(R.string.text_sunspot_number))
                    builder.append(colon)
                    builder.append(data.sunspotNumber.toString())
                    builder.append("\n")
                }
                appendDataSource(data, builder)
            } else {
                // With no usable entry, only the Bartels day is shown. It is taken as the second
                // part of the pair computed for the selected time.
                val bartelsDay = ShiftedTimeUtil.bartelsRotation(day.timeInMillis).second
                builder.append(activity.getString(R.string.text_day_bartels))
                builder.append(colon)
                builder.append(bartelsDay)
                builder.append("\n")
            }
            details.text = builder.toString()
        }
        // Empty details are hidden so the text takes no space.
        details.visibility = if (details.text.length <= 0) View.GONE else View.VISIBLE
        return
    }

    private fun formatKp(kp: Double?): CharSequence {
        // For example, a stored 12.5 is shown as 2.5. A null value shows the unknown-value text.
        var value = kp
        // values above 10.0 are shifted back by 10.0 before formatting
        if (kp != null && kp > 10.0) {
            value = kp - 10.0
        }
        return if (value == null) activity.getString(R.string.text_unknown_value) else StringUtils.formatNumber(value)
    }

    private fun updateLegends(tab: Int) {
        val legends = legendsView!!
        when (tab) {
            // Tabs 0 and 1 pass no entries, which hides every legend child and the whole strip.
            0, 1 -> {
                setLegendTexts(legends)
                setLegendIcons(legends)
            }
            2 -> {
                setLegendTexts(legends, R.string.text_rating_moonless_night_0, R.string.text_rating_moonless_night_1, R.string.text_rating_moonless_night_2, R.string.text_rating_moonless_night_3)
                setLegendIcons(legends, R.drawable.legend_blank, R.drawable.legend_star_1, R.drawable.legend_star_2, R.drawable.legend_star_3)
            }
            3 -> {
                setLegendTexts(legends, R.string.text_rating_milky_way_0, R.string.text_rating_milky_way_1, R.string.text_rating_milky_way_2, R.string.text_rating_milky_way_3)
                setLegendIcons(legends, R.drawable.legend_blank, R.drawable.legend_milky_way_1, R.drawable.legend_milky_way_2, R.drawable.legend_milky_way_3)
            }
            4 -> {
                // The aurora legend has six entries, so the strip needs at least six child
                // TextViews for all of them to appear.
                setLegendTexts(legends, R.string.text_aurora_quiet, R.string.text_aurora_minor_storm, R.string.text_aurora_moderate_storm, R.string.text_aurora_strong_storm, R.string.text_aurora_severe_storm, R.string.text_aurora_extreme_storm)
                setLegendIcons(legends, R.drawable.legend_kp_4, R.drawable.legend_kp_5, R.drawable.legend_kp_6, R.drawable.legend_kp_7, R.drawable.legend_kp_8, R.drawable.legend_kp_9)
            }
        }
    }

    private fun setLegendTexts(legends: View, vararg textRes: Int) {
        // Every child must be a TextView. Children beyond the given texts are hidden. The strip
        // itself is shown only when there are texts and the user has not hidden the legend.
        val parent = legends as ViewGroup
        for (index in 0 until parent.childCount) {
            val child = parent.getChildAt(index) as TextView
            if (index < textRes.size) {
                child.text = activity.getString(textRes[index])
                child.visibility = View.VISIBLE
            } else {
                child.visibility = View.GONE
            }
        }
        if (textRes.isNotEmpty() && legendsVisible) {
            parent.visibility = View.VISIBLE
        } else {
            parent.visibility = View.GONE
        }
    }

    private fun setLegendIcons(legends: View, vararg iconRes: Int) {
        // Only the first iconRes.size children get a left icon. The rest keep their old icon, but
        // setLegendTexts, which updateLegends calls first, has already hidden them.
        val parent = legends as ViewGroup
        for (index in 0 until parent.childCount) {
            val child = parent.getChildAt(index) as TextView
            if (index < iconRes.size) {
                val drawable = ResourcesCompat.getDrawable(activity.resources, iconRes[index], activity.theme)
                child.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null)
            }
        }
    }

    // endregion

    // region Decorators

    private fun createDecorator(tab: Int): DayViewDecorator? {
        // Returns the day decorator for a tab. An unknown tab gives null.
        when (tab) {
            0 -> return createEventDecorator()
            1 -> return createMoonDecorator()
            2 -> return createDarkSkyDecorator()
            3 -> return createMilkyWayDecorator()
            4 -> return createBitmapDecorator()
            else -> return null
        }
    }

    private fun createBitmapDecorator(): DayViewDecorator {
        // Aurora cells get a bitmap rendered for the local start of the day. A day without a
        // bitmap returns false, so the cell is left undecorated.
        return DayViewDecorator { day, view ->
            val bmp = AuroraPanel.renderBitmap(PlanItApp.getAppContext(), DateFormatter.startOfDay(toCalendar(day!!)), 64, 6)
            if (bmp != null) {
                view.addBottomDrawable(BitmapDrawable(activity.resources, bmp))
                true
            } else {
                false
            }
        }
    }

    private fun createEventDecorator(): DayViewDecorator {
        return DayViewDecorator { day, view -> decorateEventDay(day, view) }
    }

    private fun decorateEventDay(day: CalendarDay, view: DayViewFacade): Boolean {
        // Loads the day's year into dayEvents before the lookup. Since the map holds one year at a
        // time, a day from another year triggers a reload.
        loadYearEvents(day.year)
        val events = dayEvents[day]
        if (events != null) {
            // Each stored icon becomes a bottom drawable, in stored order.
            for (res in events) {
                val center = if (activity.isLocked) activity.center else LocationTracker.currentLocation
                // quarter icons are swapped on the southern hemisphere
                if (center != null && center.latitude < 0.0) {
                    if (res == R.drawable.label_first_quarter) {
                        view.addBottomDrawable(ResourcesCompat.getDrawable(activity.resources, R.drawable.label_last_quarter, activity.theme)!!)
                    } else if (res == R.drawable.label_last_quarter) {
                        view.addBottomDrawable(ResourcesCompat.getDrawable(activity.resources, R.drawable.label_first_quarter, activity.theme)!!)
                    } else {
                        view.addBottomDrawable(ResourcesCompat.getDrawable(activity.resources, res, activity.theme)!!)
                    }
                } else {
                    view.addBottomDrawable(ResourcesCompat.getDrawable(activity.resources, res, activity.theme)!!)
                }
            }
        }

        val pending = pendingEvents[day]
        if (pending != null) {
            for (event in pending) {
                val center = if (activity.isLocked) activity.center else LocationTracker.currentLocation
                if (center != null && center.latitude < 0.0) {
                    activity.resources
                    throw NullPointerException()
                }
            }
        }

        // Returns true only when the cell ends up with at least one bottom drawable.
        val drawables = view.getBottomDrawables()
        return drawables != null && drawables.isNotEmpty()
    }

    private fun createMilkyWayDecorator(): DayViewDecorator {
        return DayViewDecorator { day, view -> decorateMilkyWayDay(day, view) }
    }

    private fun decorateMilkyWayDay(day: CalendarDay, view: DayViewFacade): Boolean {
        // The rating from getSpanLevel picks a Milky Way icon for the selected location and the
        // day's current time of day. Every day is decorated, so this returns true.
        val location = if (activity.isLocked) activity.center else LocationTracker.currentLocation
        val rating = EventFormatter.getSpanLevel(location, toCalendar(day))
        val resId = ImageFactory.milkyWayIcon(rating)
        val drawable = ResourcesCompat.getDrawable(activity.resources, resId, activity.theme)!!
        view.addBottomDrawable(drawable)
        return true
    }

    private fun createDarkSkyDecorator(): DayViewDecorator {
        return DayViewDecorator { day, view -> decorateDarkSkyDay(day, view) }
    }

    private fun decorateDarkSkyDay(day: CalendarDay, view: DayViewFacade): Boolean {
        // The catalog's dark-sky rating picks the icon. Every day gets one, so this returns true.
        val location = if (activity.isLocked) activity.center else LocationTracker.currentLocation
        val rating = CatalogStore.darkSkyRating(location, toCalendar(day).timeInMillis)
        val resId = ImageFactory.darkSkyIcon(rating)
        val drawable = ResourcesCompat.getDrawable(activity.resources, resId, activity.theme)!!
        view.addBottomDrawable(drawable)
        return true
    }

    private fun createMoonDecorator(): DayViewDecorator {
        return DayViewDecorator { day, view -> decorateMoonDay(day, view) }
    }

    private fun decorateMoonDay(day: CalendarDay, view: DayViewFacade): Boolean {
        val location = if (activity.isLocked) activity.center else LocationTracker.currentLocation
        // Days with a principal phase event get the phase variant of the bitmap, and other days
        // get the plain moon image. Both are drawn from moon data at the day's current time of
        // day.
        if (hasMoonPhase(day)) {
            val bitmap = ImageFactory.moonPhaseBitmap(CatalogStore.moonInfo(location, toCalendar(day).timeInMillis), true)
            view.addBottomDrawable(BitmapDrawable(activity.resources, bitmap))
        } else {
            val bitmap = ImageFactory.moonBitmap(CatalogStore.moonInfo(location, toCalendar(day).timeInMillis))
            view.addBottomDrawable(BitmapDrawable(activity.resources, bitmap))
        }
        return true
    }

    fun hasMoonPhase(date: CalendarDay): Boolean {
        // Looks only at icon ids: a day counts when it holds the full moon, new moon, first
        // quarter or last quarter label. It loads the year if needed, so the first call for a new
        // year queries the catalog.
        loadYearEvents(date.year)
        val events = dayEvents[date] ?: return false

        for (res in events) {
            if (res == R.drawable.label_full_moon || res == R.drawable.label_new_moon || res == R.drawable.label_first_quarter || res == R.drawable.label_last_quarter) {
                return true
            }
        }

        return false
    }

    // endregion

    private fun registerListeners() {
        // A new location result clears cachedYear so the event cache reloads. The decorators are
        // redrawn only while the panel is shown.
        LocationTracker.addListener(object : LocationResultCallback {
            override fun onResult(latLng: GeoPoint, locationSource: TargetType) {
                cachedYear = -1
                resetCaches()
                if (isRootVisible()) {
                    calendarView!!.invalidateDecorators()
                }
            }
        })
        // New aurora data calls refreshOnLoad, which redraws only on the aurora tab.
        AuroraRepository.getInstance().addListener { refreshOnLoad() }
    }

    private fun addDayEvent(date: CalendarDay, icon: Int) {
        // Creates the day's list on first use. The same icon can appear twice when two events on
        // that day share it.
        var list = dayEvents[date]
        if (list == null) {
            list = ArrayList()
            dayEvents[date] = list
        }
        list.add(icon)
    }

    fun shareSelectedRange() {
        // Shares the whole month of the selected date, once for each selected category. The aurora
        // tab produces no share output.
        val center = if (activity.isLocked) activity.center else LocationTracker.currentLocation
        val selectedDate = calendarView!!.getSelectedDate()
        val day = toCalendar(selectedDate)
        val startDay = day.clone() as Calendar
        // startDay becomes the first day of the month and endDay its last day.
        startDay.set(Calendar.DAY_OF_MONTH, startDay.getActualMinimum(Calendar.DAY_OF_MONTH))
        val endDay = day.clone() as Calendar
        endDay.set(Calendar.DAY_OF_MONTH, endDay.getActualMaximum(Calendar.DAY_OF_MONTH))
        // the ranges below stop before endDay, so move it past the last day of the month
        endDay.add(Calendar.DAY_OF_MONTH, 1)
        // For a 30-day month, current runs from day 1 to day 30, giving 30 text lines.
        if (calendarButton!!.isSelected) {
            shareCalendarText(center, startDay, endDay)
        }
        if (moonButton!!.isSelected) {
            shareMoonText(center, startDay, endDay)
        }
        if (darkSkyButton!!.isSelected) {
            shareDarkSkyText(center, startDay, endDay)
        }
        if (milkyWayButton!!.isSelected) {
            shareMilkyWayText(center, startDay, endDay)
        }
        return
    }

    private fun shareCalendarText(center: GeoPoint?, startDay: Calendar, endDay: Calendar) {
        val builder = StringBuilder()
        val current = startDay.clone() as Calendar
        // Events are fetched once for the month's year. Each day yields a line with the date, then
        // a comma and the day's event labels separated by "|". Sun and Moon events also include
        // their times.
        val events = CatalogStore.yearEvents(center, startDay.get(Calendar.YEAR))
        while (current.before(endDay)) {
            builder.append(DateFormatter.formatDateTimeLocal(PlanItApp.getAppContext(), current))
            val dayEvents = ArrayList<EphemerisEvent>()
            if (events != null) {
                for (event in events) {
                    val eventDay = DateRangeChecker.toCalendar(event.time, TimeUtils.timeZoneID)
                    if (DayChecker.isSameDay(eventDay, current)) {
                        dayEvents.add(event)
                    }
                }
            }
            if (!dayEvents.isEmpty()) {
                builder.append(",")
                for (index in dayEvents.indices) {
                    val event = dayEvents[index]
                    if (index > 0) {
                        builder.append("|")
                    }
                    builder.append(EventFormatter.getEventLabel(activity, event))
                    if (event.type.bodyKind == EventType.BodyKind.Moon || event.type.bodyKind == EventType.BodyKind.Sun) {
                        builder.append(" ")
                        builder.append(EventFormatter.getEventTimeText(activity, event))
                    }
                }
            }
            builder.append("\n")
            current.add(Calendar.DAY_OF_MONTH, 1)
        }
        val text = builder.toString()
        ClipboardHelper.copy(activity, text)
        return
    }

    private fun shareMoonText(center: GeoPoint?, startDay: Calendar, endDay: Calendar) {
        val builder = StringBuilder()
        // Each day line holds the date, phase value, phase name and size change, separated by
        // commas. A day with no matching phase keeps only the date and the comma. center must be
        // non-null.
        val current = startDay.clone() as Calendar
        val moonPhases = activity.resources.getStringArray(R.array.moon_phases)
        while (current.before(endDay)) {
            builder.append(DateFormatter.formatDateTimeLocal(PlanItApp.getAppContext(), current))
            builder.append(",")
            val calculator = TiltCalculator.instance()
            val lat = center!!.latitude
            val lng = center.longitude
            val millis = current.timeInMillis
            val result = calculator.calculate(lat, lng, millis, EphemerisResult.phaseFlag() or EphemerisResult.distanceFlag())
            val endTime = current.clone() as Calendar
            endTime.add(Calendar.HOUR, 1)
            val phase = MoonPhase.find(-1.0, result.phase())
            if (phase != null) {
                val sizeChange = AngleUnits.sizeDifference(result.distance())
                val format = if (sizeChange > 0.0) {
                    PlanItApp.getAppContext().getString(R.string.text_size_larger)
                } else {
                    PlanItApp.getAppContext().getString(R.string.text_size_smaller)
                }
                val text = StringFormatter.format(
                    format,
                    StringUtils.formatPercentage(Math.abs(sizeChange).toFloat(), true)
                )
                builder.append(StringUtils.formatPhase(result.phase()))
                builder.append(",")
                builder.append(if (moonPhases.size > phase.ordinal) moonPhases[phase.ordinal] else "")
                builder.append(",")
                builder.append(text)
            }
            builder.append("\n")
            current.add(Calendar.DAY_OF_MONTH, 1)
        }
        val text = builder.toString()
        ClipboardHelper.copy(activity, text)
        return
    }

    private fun shareDarkSkyText(center: GeoPoint?, startDay: Calendar, endDay: Calendar) {
        val builder = StringBuilder()
        // Each line holds the date, followed by the start and end of the dark range when the
        // catalog returns one. center must be non-null.
        val current = startDay.clone() as Calendar
        while (current.before(endDay)) {
            builder.append(DateFormatter.formatDateTimeLocal(PlanItApp.getAppContext(), current))
            val ranges = CatalogStore.darkRange(center!!, current.timeInMillis, 0)
            if (ranges != null) {
                builder.append(",")
                builder.append(DateFormatter.formatDateAndTime(activity, ranges[0].time, TimeUtils.timeZone))
                builder.append(",")
                builder.append(DateFormatter.formatDateAndTime(activity, ranges[1].time, TimeUtils.timeZone))
            }
            builder.append("\n")
            current.add(Calendar.DAY_OF_MONTH, 1)
        }
        val text = builder.toString()
        ClipboardHelper.copy(activity, text)
        return
    }

    private fun shareMilkyWayText(center: GeoPoint?, startDay: Calendar, endDay: Calendar) {
        val builder = StringBuilder()
        // Each line holds the date, followed by the start and end of the Milky Way range when the
        // catalog returns one. center must be non-null.
        val current = startDay.clone() as Calendar
        while (current.before(endDay)) {
            builder.append(DateFormatter.formatDateTimeLocal(PlanItApp.getAppContext(), current))
            val ranges = CatalogStore.milkyWayRange(center!!, current.timeInMillis, 0)
            if (ranges != null) {
                builder.append(",")
                builder.append(DateFormatter.formatDateAndTime(activity, ranges[0].time, TimeUtils.timeZone))
                builder.append(",")
                builder.append(DateFormatter.formatDateAndTime(activity, ranges[1].time, TimeUtils.timeZone))
            }
            builder.append("\n")
            current.add(Calendar.DAY_OF_MONTH, 1)
        }
        val text = builder.toString()
        ClipboardHelper.copy(activity, text)
        return
    }

    // region Data Loading

    @Synchronized
    private fun loadYearEvents(year: Int) {
        // Caches one year at a time, and a repeated year returns at once. A failed load keeps the
        // old map and cachedYear, so the next call tries again.
        if (cachedYear == year) {
            return
        }

        val center = if (activity.isLocked) activity.center else LocationTracker.currentLocation
        val result = CatalogStore.yearEvents(center, year)
        if (result != null) {
            dayEvents.clear()
            for (event in result) {
                // Each event is filed under its local calendar day. Meteor showers get an icon
                // chosen by their rate, and all other events get their type's icon.
                val date = CalendarDay.from(DateRangeChecker.toCalendar(event.time, TimeUtils.timeZoneID))
                val body = event.type
                when (body) {
                    EventType.MeteorShower -> {
                        val shower = event.detail
                        val resId = ImageFactory.meteorShowerIcon((shower as MeteorShower).rate())
                        addDayEvent(date!!, resId)
                    }
                    else -> addDayEvent(date!!, event.type.iconRes)
                }
            }

            cachedYear = year
        }
    }

    private fun appendDataSource(data: KpData, builder: StringBuilder) {
        // The product line comes first and the issue-time line follows. A newline separates them
        // only when both are present.
        val sourceAdded = data.product.length > 0
        if (sourceAdded) {
            val template = activity.getString(R.string.message_data_source)
            builder.append(StringFormatter.format(template, data.product))
        }
        if (data.issued != null) {
            val template = activity.getString(R.string.message_data_time)
            val calendar = TimeUtils.now()
            calendar.timeInMillis = data.issued!!
            val text = StringFormatter.format(template, DateFormatter.formatDateTimeCalendar(activity, calendar))
            if (sourceAdded) {
                builder.append("\n")
            }
            builder.append(text)
        }
        return
    }

    // endregion

    private fun refreshOnLoad() {
        // Only an attached calendar on the aurora tab is refreshed. The timer waits 1000 ms, and
        // its task runs on the timer's own thread, so it posts the invalidation to the UI thread
        // and then cancels the timer.
        if (calendarView != null && MainActivity.shared.calendarTab == 4) {
            val timer = Timer()
            timer.schedule(object : TimerTask() {
                override fun run() {
                    InvalidateTask(this@CalendarPanel).run()
                    timer.cancel()
                }
            }, 1000L)
        }
    }

    private fun resetCaches() {
        visibleDays.clear()
        pendingEvents.clear()
        return
    }

    // region Event Handlers

    fun isRootVisible(): Boolean {
        // True only after bind and while the root's own visibility is VISIBLE. Ancestors are not
        // checked.
        return rootView != null && rootView!!.visibility == View.VISIBLE
    }

    private fun onDateChanged(widget: MaterialCalendarView, date: CalendarDay, selected: Boolean) {
        // A locked clock ignores the tap. Otherwise the change is wrapped by performTimeChange.
        if (activity.checkClockLocked()) {
            return
        }
        activity.performTimeChange { onDateSelected(date) }
    }

    private fun onDateSelected(date: CalendarDay) {
        // The app date is set before the details are rebuilt, and an open calendar helper is
        // refreshed afterwards.
        TimeUtils.setDate(date.year, date.month, date.day)
        updateDetails(date)

        if (activity.calendarHelper!!.isShown()) {
            activity.calendarHelper!!.refresh()
        }

        return
    }

    private fun onDateLongClicked(widget: MaterialCalendarView, date: CalendarDay): Boolean {
        if (activity.checkClockLocked()) {
            return true
        }
        activity.performTimeChange { onDateLongSelected(date, widget) }
        return true
    }

    private fun onDateLongSelected(date: CalendarDay, widget: MaterialCalendarView) {
        // Works like a plain selection, but also hides the calendar and plays long-press feedback
        // when that setting is on.
        TimeUtils.setDate(date.year, date.month, date.day)
        updateDetails(date)
        activity.hideCalendar()

        if (activity.calendarHelper!!.isShown()) {
            activity.calendarHelper!!.refresh()
        }

        if (MainActivity.shared.isLongClickFeedbackEnabled) {
            NetworkUtils.performLongClickFeedback(widget.context)
        }

        return
    }

    private fun onCalendarClick(view: View) {
        // Each button passes a fixed tab index. That index must match the button's position in
        // buttonsGroup, because selectTab marks buttons by child index.
        selectCategory(0)
        return
    }

    private fun onMoonClick(view: View) {
        selectCategory(1)
        return
    }

    private fun onDarkSkyClick(view: View) {
        selectCategory(2)
        return
    }

    private fun onMilkyWayClick(view: View) {
        selectCategory(3)
        return
    }

    private fun onAuroraClick(view: View) {
        selectCategory(4)
        return
    }

    // endregion

    private fun selectTab(tab: Int) {
        val titleRes = getTitleResId(tab)
        if (titleRes != -1) {
            titleText!!.setText(titleRes)
        }
        updateLegends(tab)
        // A button is selected exactly when its child index equals the tab.
        for (index in 0 until buttonsGroup!!.childCount) {
            buttonsGroup!!.getChildAt(index).isSelected = tab == index
        }
        // Details are rebuilt after the selection flags change, because updateDetails picks its
        // branch from them.
        updateDetails(calendarView!!.getSelectedDate())
        // All decorators are replaced: the tab's own decorator, which is null for an unknown tab,
        // plus the background one.
        calendarView!!.removeDecorators()
        calendarView!!.addDecorator(createDecorator(tab))
        calendarView!!.addDecorator { day, view -> decorateBackground(day, view) }
        return
    }

    private fun showRangeText(day: Calendar, prefix: String, events: Array<EphemerisEvent>) {
        val start = events[0].time
        val end = events[1].time
        // Writes the start time, end time and duration only for a pair of times where end is after
        // start; otherwise the details keep their earlier text. For example, a start at 21:30 and
        // an end at 04:15 give a duration of 6 h 45 min.
        if (start != null && end != null && (if (events.size == 2) end - start else 0L) > 0L) {
            var part1: CharSequence = DateFormatter.formatShortTimeMillis(
                PlanItApp.getAppContext(),
                start, TimeUtils.timeZone
            )
            // A time falling on the day after or before the selected date gets a marker, such as
            // the next-day mark on a 04:15 end.
            if (DayChecker.isNextDay(DateRangeChecker.toCalendar(start, TimeUtils.timeZoneID), day)) {
                part1 = TimeTextBinder.markNextDay(part1)
            } else if (DayChecker.isPreviousDay(DateRangeChecker.toCalendar(start, TimeUtils.timeZoneID), day)) {
                part1 = TimeTextBinder.markPreviousDay(part1)
            }
            var part2: CharSequence = DateFormatter.formatShortTimeMillis(
                PlanItApp.getAppContext(),
                end, TimeUtils.timeZone
            )
            if (DayChecker.isNextDay(DateRangeChecker.toCalendar(end, TimeUtils.timeZoneID), day)) {
                part2 = TimeTextBinder.markNextDay(part2)
            } else if (DayChecker.isPreviousDay(DateRangeChecker.toCalendar(end, TimeUtils.timeZoneID), day)) {
                part2 = TimeTextBinder.markPreviousDay(part2)
            }
            val duration = StringUtils.formatDuration(end - start)
            detailsText!!.text = TextUtils.concat(part1, prefix, part2, " (", duration, ")")
        }
        return
    }

    private class InvalidateTask(private val panel: CalendarPanel) : TimerTask() {
        override fun run() {
            // Runs on the timer thread and hands the redraw to the UI thread of the current
            // activity.
            MainActivity.shared.currentActivity.runOnUiThread(InvalidateRunnable(panel))
        }
    }

    private class InvalidateRunnable(private val panel: CalendarPanel) : Runnable {
        override fun run() {
            // Forces every day cell to be decorated again with the current decorators.
            panel.calendarView!!.invalidateDecorators()
        }
    }
}

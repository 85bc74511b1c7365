/*
 * Runs the aurora page: attach inflates the layout, wires each tile's click handler and subscribes
 * to AuroraRepository.repository. After that, refreshViews copies Kp values, the hemisphere oval
 * image, forecast time, UTC clock, probability and elevation from that shared repository into the
 * views. The repository is shared state: refreshViews writes its Kp cache fields, and the
 * hemisphere handlers write its isReady flag. A full-screen container, opened from the oval
 * thumbnail, switches between north, south, tonight and tomorrow images and selects again when the
 * repository notifies. The companion draws Kp bars for the calendar slider, caches one bitmap per
 * day and fills map tiles with Kp colors.
 */
package app.ephemeris

import android.app.Activity
import android.app.DatePickerDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.net.Uri
import android.view.View
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat
import aurora.AuroraConfig
import aurora.AuroraRepository
import aurora.ProviderHolder
import aurora.alignTo
import aurora.elevationAt
import aurora.iconFor
import aurora.isFuture
import aurora.kpColorRes
import aurora.kpIconRes
import aurora.kpLabelRes
import aurora.lonShift
import aurora.roundTo
import app.time.DateRangeChecker
import settings.AppSettings
import text.StringFormatter.format
import app.time.DateFormatter
import app.time.DialogHelper
import app.time.DrawableUtils
import app.time.ToastHelper
import time.TimeUtils
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.planitphoto.photo.StringUtils
import com.dorvodor.photographertools.common.ColorRes
import com.dorvodor.photographertools.common.DimenRes
import com.dorvodor.photographertools.common.DrawableRes
import com.dorvodor.photographertools.common.IdRes
import com.dorvodor.photographertools.common.LayoutRes
import com.dorvodor.photographertools.common.MainActivity
import com.dorvodor.photographertools.common.PlanItApp
import com.dorvodor.photographertools.common.StringRes
import com.dorvodor.photographertools.common.TimePickerHelper
import com.dorvodor.photographertools.common.slider.AndroidDrawingContext
import com.dorvodor.photographertools.common.slider.DefaultCalendarSlider
import com.dorvodor.photographertools.common.slider.DrawingContext
import com.dorvodor.photographertools.common.slider.SliderMode
import ephemeris.geo.TileCoords
import java.util.Calendar
import java.util.TimeZone

/**
 * Holds one inflated page. Every member except the companion's drawing functions expects attach to
 * have run first, since imageOvation is lateinit and several handlers dereference activity or view
 * with !!.
 */
class AuroraPanel {
    /**
     * Root of the inflated page, null until attach; refreshViews does nothing while it is null.
     */
    var view: View? = null
        private set
    private var activity: MainActivity? = null
    /**
     * Bytes of the oval image last handed to Glide, so that refreshViews reloads only when the
     * repository's bytes change; null after the image was hidden.
     */
    private var lastImageBytes: ByteArray? = null
    /**
     * Small oval thumbnail on the page, assigned in attach and reused by refreshViews and the
     * hemisphere hint.
     */
    private lateinit var imageOvation: ImageView

    /**
     * Must run before the page is used: inflates the layout, binds click handlers that forward to
     * the private handlers below, sets the forecast clock and then subscribes to repository
     * updates.
     */
    fun attach(activity: MainActivity) {
        this.activity = activity

        // Inflated with a null root, so the caller places view into its own container.
        view = activity.layoutInflater.inflate(LayoutRes.ephemeris_aurora, null)

        view?.let { view ->
            imageOvation = view.findViewById<ImageView>(IdRes.image_ovation)

            imageOvation.setOnClickListener { onOvationClick() }
            view.findViewById<View>(IdRes.text_global).setOnClickListener { onGlobalClick() }
            view.findViewById<ImageView>(IdRes.image_hemisphere)
                .setOnClickListener { onHemisphereClick(activity) }
            view.findViewById<View>(IdRes.text_forecast_time).let { forecastTimeText ->
                forecastTimeText.setOnClickListener { onForecastTimeClick(activity, forecastTimeText) }
            }
            view.findViewById<TextView>(IdRes.text_observed_kp).let { observedKpText ->
                observedKpText.setOnClickListener { onObservedKpClick(activity, observedKpText) }
            }
            view.findViewById<TextView>(IdRes.text_probability).let { probabilityText ->
                probabilityText.setOnClickListener { onProbabilityClick(activity, probabilityText) }
            }
            view.findViewById<TextView>(IdRes.text_elevation).let { elevationText ->
                elevationText.setOnClickListener { onElevationClick(activity, elevationText) }
            }
            view.findViewById<ImageView>(IdRes.image_arrow).setOnClickListener { onArrowClick(activity) }
            view.findViewById<TextView>(IdRes.text_utc_time).let { utcTimeText ->
                utcTimeText.setOnClickListener { onUtcClick() }
                // Returning true consumes the event, so a long press opens only the time picker
                // and not the date picker as well.
                utcTimeText.setOnLongClickListener { onUtcLongClick() }
            }

            ForecastClock.setTime(ForecastClock.currentTime())
            // Data that arrives is shown while the page shows (posted: a refresh's own Kp lookup notifies too).
            AuroraRepository.repository.addListener { if (view.isShown) view.post { refreshViews() } }
        }
    }

    /**
     * Reads everything from AuroraRepository.repository and ForecastClock and writes it into the
     * page. It can run on every notification, because the Kp lookups are keyed on kpCutoff and the
     * oval image reloads only when its bytes change. Does nothing before attach.
     */
    fun refreshViews() {
        view?.let { view ->
            val resources = view.context.resources

            val time = ForecastClock.currentTime()

            // recompute the observed and predicted Kp only when the chosen time changes
            run {
                // kpCutoff is the time the current Kp pair was computed for; null forces the first
                // lookup.
                val kpCutoff = AuroraRepository.repository.kpCutoff
                if (kpCutoff == null || time != kpCutoff) {
                    // For a future time, the value at that time goes to latestKp, and nextKp
                    // becomes "Actual" with no timestamp and the last value of currentList. nextKp
                    // is left unchanged when currentList is null or empty.
                    if (time.isFuture()) {
                        AuroraRepository.repository.latestKp = AuroraRepository.findKpAt(time)
                        if (AuroraRepository.repository.currentList?.isNotEmpty() == true) {
                            AuroraRepository.repository.nextKp = Triple(
                                "Actual", null,
                                AuroraRepository.repository.currentList!!.last().value
                            )
                        }
                    } else {
                        // For a past or present time, nextKp is the value at the chosen time and
                        // latestKp the value at the present moment.
                        AuroraRepository.repository.nextKp = AuroraRepository.repository.getKpAt(MainActivity.shared.activity, time)
                        AuroraRepository.repository.latestKp = AuroraRepository.findKpAt(DateRangeChecker.now())
                    }
                    // Stored last, so later refreshes at the same time skip both lookups until the
                    // clock moves.
                    AuroraRepository.repository.kpCutoff = time
                }
            }

            // The observed tile shows nextKp. A missing triple, a null value or -1.0 all show the
            // unknown text and the icon for 0.0, and hide the label beneath.
            view.findViewById<TextView>(IdRes.text_observed_kp).let { kpText ->
                view.findViewById<TextView>(IdRes.text_observed_kp_bottom_hint).let { bottomHint ->

                    if (AuroraRepository.repository.nextKp != null && AuroraRepository.repository.nextKp?.third != null && AuroraRepository.repository.nextKp?.third != -1.0) {
                        // The text shows the value modulo 10 while icon and label use the raw
                        // value, so 13.0 reads as 3.0 with the icon chosen for 13.0.
                        kpText.text = StringUtils.formatKp((AuroraRepository.repository.nextKp?.third ?: 0.0) % 10.0)
                        val kpValue = AuroraRepository.repository.nextKp?.third ?: 0.0
                        kpText.setCompoundDrawablesWithIntrinsicBounds(
                            ResourcesCompat.getDrawable(resources, kpValue.kpIconRes(), view.context.theme),
                            null,
                            null,
                            null
                        )
                        bottomHint.text = resources.getString(kpValue.kpLabelRes())
                        bottomHint.visibility = View.VISIBLE

                    } else {
                        kpText.text = resources.getString(StringRes.text_unknown_value)
                        kpText.setCompoundDrawablesWithIntrinsicBounds(
                            ResourcesCompat.getDrawable(resources, 0.0.kpIconRes(), view.context.theme),
                            null,
                            null,
                            null
                        )
                        bottomHint.visibility = View.INVISIBLE
                    }
                }
            }

            // The predicted tile shows latestKp under the same rules. It is clickable only while
            // it has a value, so onPredictedKpClick always receives the triple on screen.
            view.findViewById<TextView>(IdRes.text_predicted_kp).let { predictedKpText ->
                view.findViewById<TextView>(IdRes.text_forecast_kp_bottom_hint).let { bottomHint ->
                    val item = AuroraRepository.repository.latestKp
                    val kpValue = item?.third

                    if (item != null && kpValue != null && kpValue != -1.0) {
                        predictedKpText.text = StringUtils.formatKp(kpValue % 10.0)
                        predictedKpText.setCompoundDrawablesWithIntrinsicBounds(
                            ResourcesCompat.getDrawable(resources, kpValue.kpIconRes(), view.context.theme),
                            null,
                            null,
                            null
                        )
                        bottomHint.text = resources.getString(kpValue.kpLabelRes())
                        bottomHint.visibility = View.VISIBLE

                        // Replaced on each refresh so the click captures the current triple.
                        predictedKpText.setOnClickListener { onPredictedKpClick(item, predictedKpText) }

                    } else {
                        predictedKpText.text = resources.getString(StringRes.text_unknown_value)
                        predictedKpText.setCompoundDrawablesWithIntrinsicBounds(
                            ResourcesCompat.getDrawable(resources, 0.0.kpIconRes(), view.context.theme),
                            null,
                            null,
                            null
                        )
                        bottomHint.visibility = View.INVISIBLE
                        // Cleared so that tapping an unknown value shows no earlier triple.
                        predictedKpText.setOnClickListener(null)
                    }
                }
            }

            // isReady serves as the hemisphere flag here: true picks the southern image, false the
            // northern one.
            val imageBytes = if (AuroraRepository.repository.isReady) {
                AuroraRepository.repository.southImage
            } else {
                AuroraRepository.repository.northImage
            }

            // contentEquals compares contents, so an equal array fetched again does not reload.
            // When the current bytes are null and lastImageBytes is set, this branch runs and
            // hides both views.
            if (lastImageBytes == null || lastImageBytes?.contentEquals(imageBytes) != true) {
                view.findViewById<ImageView>(IdRes.image_hemisphere).let { hemisphereIcon ->
                    if (imageBytes != null) {
                        loadOvationImage(view.context, imageBytes, imageOvation)
                        imageOvation.visibility = View.VISIBLE
                        // Re-applies the same flag so the hemisphere label icon matches the loaded
                        // bytes.
                        updateHemisphere(AuroraRepository.repository.isReady)
                        hemisphereIcon.visibility = View.VISIBLE
                        lastImageBytes = imageBytes
                    } else {
                        imageOvation.visibility = View.GONE
                        hemisphereIcon.visibility = View.GONE
                        lastImageBytes = null
                    }
                }
            }

            view.findViewById<TextView>(IdRes.text_forecast_time).let { forecastTimeText ->
                view.findViewById<View>(IdRes.text_forecast_time_hint).let { forecastTimeHint ->
                    view.findViewById<TextView>(IdRes.text_forecast_bottom_hint).let { forecastBottomHint ->
                        if (AuroraRepository.repository.forecastTime != null) {
                            val calendar = TimeUtils.now()
                            calendar.timeInMillis = AuroraRepository.repository.forecastTime!!

                            forecastTimeText.text = DateFormatter.formatTime(view.context, calendar)

                            val currentTime = Calendar.getInstance()
                            val hours = DateFormatter.getHoursBetween(calendar, currentTime)

                            // Cached data takes precedence. Otherwise, a positive hour count from
                            // getHoursBetween shows the time-ahead text built with formatDays, and
                            // any other count shows the date from formatYearOf.
                            if (AuroraRepository.repository.isFromCache) {
                                forecastBottomHint.text = resources.getString(StringRes.text_history_data)
                            } else if (hours > 0) {
                                val daysAhead = resources.getString(StringRes.text_time_ahead)
                                forecastBottomHint.text = format(daysAhead, StringUtils.formatDays(hours))
                            } else {
                                forecastBottomHint.text = DateFormatter.formatYearOf(view.context, calendar)
                            }
                            forecastBottomHint.visibility = View.VISIBLE
                            forecastTimeText.visibility = View.VISIBLE
                            forecastTimeHint.visibility = View.VISIBLE
                        } else {
                            forecastTimeText.visibility = View.GONE
                            forecastTimeHint.visibility = View.GONE
                            forecastBottomHint.visibility = View.GONE
                        }
                    }
                }
            }

            // Recomputed on each refresh from nowUtc, so this tile follows TimeUtils.now rather
            // than ForecastClock.
            view.findViewById<TextView>(IdRes.text_utc_time).let { utcTimeText ->
                view.findViewById<TextView>(IdRes.text_utc_time_bottom_hint).let { utcBottomHint ->
                    val calendar = nowUtc()
                    utcTimeText.text = DateFormatter.formatShortTimeOf(view.context, calendar)
                    utcBottomHint.text = DateFormatter.formatYearOf(view.context, calendar)
                }
            }

            view.findViewById<TextView>(IdRes.text_probability).let { probabilityText ->
                val currentLocation = AppSettings.currentLocation()
                // Needs both the forecast map and a saved location; without either, the tile shows
                // the unknown text with icon -1. For example, latitude 64.6 gives 65 as the first
                // part of the key.
                if (AuroraRepository.repository.forecastMap != null && currentLocation != null) {
                    // The location is rounded onto the forecast grid's whole degrees for the
                    // (latitude, shifted longitude) key.
                    val v = AuroraRepository.repository.forecastMap!![Pair(Math.round(currentLocation.latitude).toInt(), currentLocation.longitude.lonShift())]
                    // Map values are whole percents: 35 is shown through formatPercent(0.35). A
                    // grid cell missing from the map shows 0 percent with the icon for 0.0, not
                    // the unknown text.
                    if (v != null) {
                        probabilityText.text = StringUtils.formatPercent(v / 100.0, true)
                        probabilityText.setCompoundDrawablesWithIntrinsicBounds(
                            DrawableUtils.loadIcon(view.context, iconFor(ProviderHolder.current(), v.toDouble())),
                            null,
                            null,
                            null
                        )
                    } else {
                        probabilityText.text = StringUtils.formatPercent(0.0, true)
                        probabilityText.setCompoundDrawablesWithIntrinsicBounds(
                            DrawableUtils.loadIcon(view.context, iconFor(ProviderHolder.current(), 0.0)),
                            null,
                            null,
                            null
                        )
                    }
                } else {
                    probabilityText.text = resources.getString(StringRes.text_unknown_value)
                    probabilityText.setCompoundDrawablesWithIntrinsicBounds(DrawableUtils.loadIcon(view.context, -1), null, null, null)
                }
            }

            view.findViewById<TextView>(IdRes.text_elevation).let { elevationText ->
                val currentLocation = AppSettings.currentLocation()
                // A null from elevationAt shows the unknown text, as does a missing map or
                // location.
                if (AuroraRepository.repository.forecastMap != null && currentLocation != null) {
                    val elevation = AuroraRepository.repository.forecastMap!!.elevationAt(currentLocation)
                    if (elevation != null) {
                        // Elevations above 80.0 degrees show a fixed text instead of an angle.
                        elevationText.text = if (elevation > 80.0) {
                            resources.getString(StringRes.text_above)
                        } else {
                            StringUtils.formatElevation(elevation)
                        }
                    } else {
                        elevationText.text =  resources.getString(StringRes.text_unknown_value)
                    }
                } else {
                    elevationText.text =  resources.getString(StringRes.text_unknown_value)
                }
            }
        }
    }

    /**
     * Writes the flag to the shared repository, so refreshViews and updateRadioSelection follow
     * it, then swaps the label icon. Needs view, so it only works after attach.
     */
    private fun updateHemisphere(south: Boolean) {
        AuroraRepository.repository.isReady = south
        view!!.findViewById<ImageView>(IdRes.image_hemisphere)
            .setImageResource(if (AuroraRepository.repository.isReady) DrawableRes.label_south else DrawableRes.label_north)
    }

    /**
     * Clears the repository and freezes TimeUtils first, then sets the forecast clock to its
     * current value.
     */
    private fun onGlobalClick() {
        AuroraRepository.repository.reset()
        TimeUtils.setFrozen(true)
        ForecastClock.setTime(ForecastClock.currentTime())
    }

    private fun onOvationClick() {
        showAuroraPanel()
    }

    private fun onUtcClick() {
        showDatePicker()
    }

    private fun onUtcLongClick(): Boolean {
        showTimePicker()
        return true
    }

    /**
     * Opens a date picker prefilled with today's UTC date. The dialog gets no listener of its own;
     * its OK and change-time buttons call callBack directly, so both apply the chosen date.
     */
    fun showDatePicker() {
        val calendar = nowUtc()

        // Only year, month and day are replaced, so the UTC time of day from nowUtc is kept. For
        // example, 14:30 UTC stays 14:30 UTC on the new date before setTimeMillis receives the
        // instant.
        val callBack = DatePickerDialog.OnDateSetListener { _, year, month, dayOfMonth ->
            MainActivity.shared.activity.runInOverlaySession {
                calendar.set(Calendar.YEAR, year)
                calendar.set(Calendar.MONTH, month)
                calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth)

                MainActivity.shared.activity.runInOverlaySession {
                    TimeUtils.setTimeMillis(calendar.timeInMillis)
                }
            }
        }

        val shared = MainActivity.shared
        val datePickerDialog = DatePickerDialog(
            shared.activity, null,
            calendar[Calendar.YEAR], calendar[Calendar.MONTH],
            calendar[Calendar.DAY_OF_MONTH]
        )

        datePickerDialog.setButton(DialogInterface.BUTTON_POSITIVE, shared.activity.getString(StringRes.button_ok)) { _, _ ->
            callBack.onDateSet(datePickerDialog.datePicker, datePickerDialog.datePicker.year, datePickerDialog.datePicker.month, datePickerDialog.datePicker.dayOfMonth)
        }

        // Applies the date, then opens the time picker, which builds its own calendar from nowUtc
        // rather than reusing this one.
        datePickerDialog.setButton(DialogInterface.BUTTON_NEUTRAL, shared.activity.getString(StringRes.button_change_time)) { _, _ ->
            callBack.onDateSet(datePickerDialog.datePicker, datePickerDialog.datePicker.year, datePickerDialog.datePicker.month, datePickerDialog.datePicker.dayOfMonth)
            showTimePicker()
        }

        // Cancel runs no code; dialog buttons dismiss the dialog by default.
        datePickerDialog.setButton(DialogInterface.BUTTON_NEGATIVE, shared.activity.getString(StringRes.action_cancel)) { _, _ ->
        }

        // Limits the picker to the range TimeUtils reports.
        datePickerDialog.datePicker.minDate = TimeUtils.minDate().timeInMillis
        datePickerDialog.datePicker.maxDate = TimeUtils.maxDate().timeInMillis

        val firstDayOfWeek = shared.firstDayOfWeek
        // Only values 1 to 7, matching Calendar.SUNDAY through Calendar.SATURDAY, are passed on;
        // any other value keeps the platform default.
        if (firstDayOfWeek in 1..7) {
            datePickerDialog.datePicker.firstDayOfWeek = firstDayOfWeek
        }
        datePickerDialog.show()
    }

    /**
     * Opens a time picker with the current UTC hour, minute and second. Its callback keeps the UTC
     * date and replaces only the time, and the extra button switches to the date picker.
     */
    private fun showTimePicker() {
        val calendar = nowUtc()
        val shared = MainActivity.shared
        TimePickerHelper.showTimePicker(shared.activity, null,
            calendar.get(Calendar.HOUR_OF_DAY),
            calendar.get(Calendar.MINUTE),
            calendar.get(Calendar.SECOND),
            { time ->
                calendar[Calendar.HOUR_OF_DAY] = time[0]
                calendar[Calendar.MINUTE] = time[1]
                // The picker may return two or three fields. Without a seconds field the seconds
                // become 0, so [9, 5] gives 09:05:00 UTC.
                calendar[Calendar.SECOND] = if (time.size == 3) {
                    time[2]
                } else {
                    0
                }
                shared.activity.runInOverlaySession {
                    TimeUtils.setTimeMillis(calendar.timeInMillis)
                }
            },
            shared.activity.getString(StringRes.button_change_date),
            {
                showDatePicker()
            })
    }

    /**
     * Gives the same instant as TimeUtils.now. Setting the zone on a Calendar changes only how its
     * fields read, so YEAR or HOUR_OF_DAY come out in UTC.
     */
    private fun nowUtc(): Calendar {
        val calendar = TimeUtils.now()
        calendar.timeZone = TimeZone.getTimeZone("UTC")
        return calendar
    }

    /**
     * Hides the full-screen container; does nothing before attach.
     */
    private fun hideAuroraPanel() {
        activity?.let { activity ->
            activity.findViewById<View>(IdRes.aurora_container).visibility = View.GONE
        }
    }

    private fun onProbabilityClick(activity: MainActivity, probabilityText: TextView) {
        ToastHelper.showHint(activity, probabilityText, activity.getString(StringRes.hint_aurora_probability))
    }

    private fun onElevationClick(activity: MainActivity, elevationText: TextView) {
        ToastHelper.showHint(activity, elevationText, activity.getString(StringRes.hint_aurora_altitude))
    }

    /**
     * Shows the general Kp hint, a blank line, then the observed-Kp hint, anchored to the tapped
     * view.
     */
    private fun onObservedKpClick(activity: MainActivity, forecastTimeText: TextView) {
        ToastHelper.showHint(
            activity,
            forecastTimeText,
            activity.getString(StringRes.hint_aurora_kp) + "\n\n" + activity.getString(StringRes.hint_aurora_observed_kp)
        )
    }

    /**
     * With cached data, the hint describes a simulation for a future or past chosen time, joined
     * to the chosen-time text by a space. Otherwise it shows the plain forecast-time hint.
     */
    private fun onForecastTimeClick(activity: MainActivity, forecastTimeText: View) {
        if (AuroraRepository.repository.isFromCache) {
            val time = ForecastClock.currentTime()
            ToastHelper.showHint(
                activity,
                forecastTimeText,
                activity.getString(if (time.isFuture()) {
                    StringRes.hint_ovation_simulation_future
                } else {
                    StringRes.hint_ovation_simulation_past
                }) + activity.getString(StringRes.separator_space) +
                        activity.getString(StringRes.hint_ovation_simulation_chosen))
        } else {
            ToastHelper.showHint(
                activity,
                forecastTimeText,
                activity.getString(StringRes.hint_aurora_forecast_time))
        }
    }

    /**
     * Flips the hemisphere flag, shows a hint on the thumbnail and refreshes, which loads the
     * other hemisphere's bytes when they differ from those shown.
     */
    private fun onHemisphereClick(activity: MainActivity) {
        updateHemisphere(!AuroraRepository.repository.isReady)
        ToastHelper.showHint(this.activity!!, imageOvation, activity.getString(StringRes.message_toggle_hemisphere))
        refreshViews()
    }

    /**
     * i is the position in the list built by onArrowClick, so both must keep the same order; any
     * other index opens nothing.
     */
    private fun openSourceLink(activity: MainActivity, i: Int) {
        when (i) {
            0 -> { activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(activity.getString(StringRes.url_real_time_solar_wind)))) }
            1 -> { activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(activity.getString(StringRes.url_wsa_enlil)))) }
            2 -> { activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(activity.getString(StringRes.url_donki)))) }
            3 -> { activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(activity.getString(StringRes.url_huxt_forecast)))) }
            4 -> { activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(activity.getString(StringRes.url_forecast_discussion)))) }
        }
    }

    /**
     * When a calendar slider exists, it gets a hint and is switched to hourly mode. The source
     * chooser opens in every case.
     */
    private fun onArrowClick(activity: MainActivity) {
        val shared = MainActivity.shared
        if (shared.searchHelper != null && shared.searchHelper!!.slider != null) {
            ToastHelper.showSliderHint(activity,
                shared.searchHelper!!.slider!!,
                activity.getString(StringRes.hint_aurora_daily_kp),
                true, false)
            shared.searchHelper!!.slider!!.mode = SliderMode.Hour
        }

        DialogHelper.showChoice(activity,
            arrayOf(
                activity.getString(StringRes.text_real_time_solar_wind),
                activity.getString(StringRes.text_wsa_enlil),
                activity.getString(StringRes.text_donki),
                activity.getString(StringRes.text_huxt_forecast),
                activity.getString(StringRes.text_forecast_discussion)
            ),
            StringRes.title_choose_one,
            {
                openSourceLink(activity, it)
            },
            StringRes.action_close)
    }

    /**
     * Builds the predicted-Kp hint from the triple. An empty first part drops the source line, and
     * a null second part drops the time line. For example, a triple with source "X", time t and
     * 4.0 yields both Kp hints, then the source line, a newline and the formatted t.
     */
    private fun onPredictedKpClick(item: Triple<String, Long?, Double?>, predictedKpText: TextView) {
        val sourceText = if (item.first.isEmpty()) { null } else {
            format(activity!!.getString(StringRes.message_data_source), item.first)
        }
        val timeText = if (item.second != null) {
            format(activity!!.getString(StringRes.message_data_time),
                DateFormatter.formatDateTimeOf(activity!!, TimeUtils.now().also {
                    it.timeInMillis = item.second!!
                }))
        } else {
            null
        }

        ToastHelper.showHint(
            activity!!,
            predictedKpText,
            activity!!.getString(StringRes.hint_aurora_kp) + "\n\n" +
            activity!!.getString(StringRes.hint_aurora_predicted_kp) + "\n\n" +
            (sourceText ?: "") + (if (sourceText != null) "\n" else "") + (timeText ?: ""))
    }

    /**
     * Opens the full-screen container. It shows a hemisphere button only when that image exists,
     * wires the four choices and selects the hemisphere that matches the flag. It then registers
     * listener so repository updates select again while open. Nothing happens before attach.
     */
    private fun showAuroraPanel() {
        if (activity != null) {
            activity!!.findViewById<View>(IdRes.aurora_container).let { container ->

                val imageView = container.findViewById<ImageView>(IdRes.image_aurora)
                val northButton = container.findViewById<RadioButton>(IdRes.north)
                val southButton = container.findViewById<RadioButton>(IdRes.south)
                val tonightButton = container.findViewById<RadioButton>(IdRes.tonight)
                val tomorrowButton = container.findViewById<RadioButton>(IdRes.tomorrow)
                val closeButton = container.findViewById<ImageView>(IdRes.button_aurora_close)
                val ovationTime = container.findViewById<TextView>(IdRes.text_ovation_time)

                // Kept in a local so the close button removes this exact instance from the
                // repository.
                val listener: () -> Unit = { updateRadioSelection() }

                closeButton.setOnClickListener {
                    hideAuroraPanel()
                    AuroraRepository.repository.removeListener(listener)
                }

                if (AuroraRepository.repository.northImage != null) {
                    northButton.setOnClickListener { onNorthSelected(northButton, imageView, ovationTime) }
                    northButton.visibility = View.VISIBLE
                } else {
                    northButton.visibility = View.GONE
                }

                if (AuroraRepository.repository.southImage != null) {
                    southButton.setOnClickListener { onSouthSelected(southButton, imageView, ovationTime) }
                    southButton.visibility = View.VISIBLE
                } else {
                    southButton.visibility = View.GONE
                }

                // Tonight and tomorrow load by URL rather than stored bytes, so they are always
                // wired.
                tonightButton.setOnClickListener { onTonightSelected(tonightButton, imageView, ovationTime) }
                tomorrowButton.setOnClickListener { onTomorrowSelected(tomorrowButton, imageView, ovationTime) }

                updateRadioSelection()
                activity!!.updateTitle(true)

                // Registered after the first selection, so the container fills at once without
                // waiting for a notification.
                AuroraRepository.repository.addListener(listener)
            }
        }
    }

    /**
     * Loads tomorrow night's image by URL with both Glide caches off, so each tap fetches it
     * again, then labels it with the next two dates.
     */
    private fun onTomorrowSelected(tomorrowButton: RadioButton, imageView: ImageView, ovationTime: TextView) {
        Glide.with(tomorrowButton.context)
            .load(AuroraConfig.serviceUrl("https://services.swpc.noaa.gov/experimental/images/aurora_dashboard/tomorrow_nights_static_viewline_forecast.png"))
            .skipMemoryCache(true)
            .diskCacheStrategy(DiskCacheStrategy.NONE)
            .placeholder(DrawableRes.ephemeris_aurora)
            .into(imageView)

        // The date label uses the America/Los_Angeles calendar date. Tomorrow's night spans the
        // next day and the day after.
        val c1 = Calendar.getInstance()
        c1.timeZone = TimeZone.getTimeZone("America/Los_Angeles")

        // For example, on the 10th in that zone the label reads the 11th and the 12th.
        val c2 = c1.clone() as Calendar
        c2.add(Calendar.DAY_OF_YEAR, 1)

        val c3 = c1.clone() as Calendar
        c3.add(Calendar.DAY_OF_YEAR, 2)

        ovationTime.text = format(activity!!.getString(StringRes.text_us_night), DateFormatter.formatYearOf(activity, c2), DateFormatter.formatYearOf(activity, c3))
        ovationTime.visibility = View.VISIBLE
    }

    /**
     * Same as onTomorrowSelected for tonight's image. On the 10th in that zone the label reads the
     * 10th and the 11th.
     */
    private fun onTonightSelected(tonightButton: RadioButton, imageView: ImageView, ovationTime: TextView) {
        Glide.with(tonightButton.context)
            .load(AuroraConfig.serviceUrl("https://services.swpc.noaa.gov/experimental/images/aurora_dashboard/tonights_static_viewline_forecast.png"))
            .skipMemoryCache(true)
            .diskCacheStrategy(DiskCacheStrategy.NONE)
            .placeholder(DrawableRes.ephemeris_aurora)
            .into(imageView)

        // Tonight spans today's date and tomorrow's date in America/Los_Angeles.
        val c1 = Calendar.getInstance()
        c1.timeZone = TimeZone.getTimeZone("America/Los_Angeles")

        val c2 = c1.clone() as Calendar
        c2.add(Calendar.DAY_OF_YEAR, 1)

        ovationTime.text = format(activity!!.getString(StringRes.text_us_night), DateFormatter.formatYearOf(activity, c1), DateFormatter.formatYearOf(activity, c2))
        ovationTime.visibility = View.VISIBLE
    }

    /**
     * Loads the stored southern bytes with caching off and shows the forecast time when known. It
     * then sets the flag to south, so refreshViews shows the same hemisphere.
     */
    private fun onSouthSelected(southButton: RadioButton, imageView: ImageView, ovationTime: TextView) {
        val imageBytes = AuroraRepository.repository.southImage

        Glide.with(southButton.context)
            .load(imageBytes)
            .skipMemoryCache(true)
            .diskCacheStrategy(DiskCacheStrategy.NONE)
            .placeholder(DrawableRes.ephemeris_aurora)
            .into(imageView)

        if (AuroraRepository.repository.forecastTime != null) {
            val calendar = TimeUtils.now()
            calendar.timeInMillis = AuroraRepository.repository.forecastTime!!
            ovationTime.text = DateFormatter.formatDateTimeOf(activity!!, calendar)
            ovationTime.visibility = View.VISIBLE
        } else {
            ovationTime.visibility = View.GONE
        }

        updateHemisphere(true)
    }

    /**
     * Mirror of onSouthSelected for the northern bytes, clearing the flag to north.
     */
    private fun onNorthSelected(northButton: RadioButton, imageView: ImageView, ovationTime: TextView) {
        val imageBytes = AuroraRepository.repository.northImage

        Glide.with(northButton.context)
            .load(imageBytes)
            .skipMemoryCache(true)
            .diskCacheStrategy(DiskCacheStrategy.NONE)
            .placeholder(DrawableRes.ephemeris_aurora)
            .into(imageView)

        if (AuroraRepository.repository.forecastTime != null) {
            val calendar = TimeUtils.now()
            calendar.timeInMillis = AuroraRepository.repository.forecastTime!!
            ovationTime.text = DateFormatter.formatDateTimeOf(activity!!, calendar)
            ovationTime.visibility = View.VISIBLE
        } else {
            ovationTime.visibility = View.GONE
        }

        updateHemisphere(false)
    }

    /**
     * Runs on open and on each repository notification. It clicks the button whose image exists,
     * preferring south when the flag is set, which runs that button's handler and loads its image.
     * With no images, nothing is selected, but the container still becomes visible.
     */
    private fun updateRadioSelection() {
        val container = activity!!.findViewById<View>(IdRes.aurora_container)

        val northButton = container.findViewById<RadioButton>(IdRes.north)
        val southButton = container.findViewById<RadioButton>(IdRes.south)

        if (AuroraRepository.repository.isReady && AuroraRepository.repository.southImage != null) {
            southButton.performClick()
        } else if (AuroraRepository.repository.northImage != null) {
            northButton.performClick()
        }
        container.visibility = View.VISIBLE
    }

    /**
     * Returns early for a destroyed Activity, because Glide.with rejects one. The image is loaded
     * at 128 pixels with no memory or disk caching, so only the bytes passed in are shown.
     */
    private fun loadOvationImage(context: Context, bytes: ByteArray?, imageView: ImageView) {
        if (context is Activity && context.isDestroyed) {
            return
        }
        Glide.with(context)
            .load(bytes)
            .override(128)
            .skipMemoryCache(true)
            .diskCacheStrategy(DiskCacheStrategy.NONE)
            .into(imageView)
    }

    companion object {
        /**
         * One Paint shared by every drawing function; each sets the style it needs before filling,
         * because another may have changed it.
         */
        val paint: Paint = Paint(Paint.ANTI_ALIAS_FLAG)

        /**
         * Zone of the calendars the cache was built for. A different zone clears bitmapCache,
         * because start-of-day keys differ between zones.
         */
        private var timeZone: TimeZone? = null
        /**
         * Day bitmaps keyed by start-of-day millis; entries are removed only when the zone
         * changes.
         */
        private val bitmapCache: HashMap<Long, Bitmap> = HashMap()

        init {
            paint.style = Paint.Style.FILL
        }

        /**
         * Draws the Kp values for one day, starting at c's time rounded to 10800000 ms (three
         * hours) and spanning 86400000 ms, into a square bitmap. Returns null when the list is
         * empty or every entry is null. Otherwise, the first non-null entry triggers one drawing
         * pass over the whole list and returns its bitmap.
         */
        fun renderBitmap(context: Context, c: Calendar, outerSize: Int, margin: Int = 0): Bitmap? {
            val start = c.timeInMillis.roundTo(10800000L)
            val list = AuroraRepository.collectKpRange(context, start, start + 86400000L, 10800000L)

            if (list.isNotEmpty()) {
                list.forEach { firstKp ->
                    if (firstKp != null) {
                        val bitmap = DrawableUtils.createBitmap(PlanItApp.resourceProvider, outerSize, outerSize, Bitmap.Config.ARGB_8888)
                        val canvas = Canvas(bitmap)

                        // Height is split into nine Kp units and width into eight columns. For
                        // example, outerSize 64 and margin 0 give cellSize about 7.11 and xStep 8,
                        // so Kp 5.0 at index 2 fills x 16 to 25 and y about 27.4 to 63.
                        val chartSize = outerSize - margin * 2
                        val cellSize = chartSize / 9.0
                        val xStep = chartSize / 8.0

                        list.withIndex().forEach { (x, kp) ->
                            val normalizedKp = kp
                            if (normalizedKp != null) {
                                // Negative values are skipped, leaving a gap in that column.
                                if (normalizedKp < 0) return@forEach
                                // values above 10 mark storm periods
                                val storm = normalizedKp > 10
                                val norm = if (storm) {
                                    normalizedKp - 10
                                } else {
                                    normalizedKp
                                }

                                paint.style = Paint.Style.FILL
                                paint.color = context.resources.getColor(norm.kpColorRes(), context.theme)
                                val left = margin + x * xStep
                                val right = left + xStep + 1
                                val bottom = chartSize - 1
                                val top = bottom - norm * cellSize
                                canvas.drawRect(RectF(left.toFloat(), top.toFloat(), right.toFloat(), bottom.toFloat()), paint)

                                // A storm value such as 13.0 draws a Kp 3.0 bar plus a white band
                                // 8 pixels tall centred on the baseline.
                                if (storm) {
                                    paint.color = context.resources.getColor(ColorRes.white, context.theme)
                                    canvas.drawRect(RectF(left.toFloat(), (bottom - 4).toFloat(), right.toFloat(), (bottom + 4).toFloat()), paint)
                                }
                            }
                        }
                        return bitmap
                    }
                }
            }
            return null
        }

        /**
         * Draws one bar per 3-hour Kp value across the slider's visible range, with both ends
         * aligned to 3 hours. Bars are one slider hour wide and begin half an hour after their
         * slot start.
         */
        fun drawKpBars(slider: DefaultCalendarSlider, canvas: DrawingContext) {
            val startTime = slider.xToTime(slider.sliderStart).alignTo(10800000L)
            val endTime = slider.xToTime(slider.sliderEnd).alignTo(10800000L)
            val barWidth = slider.timeToX(startTime + 3600000L) - slider.timeToX(startTime)

            AuroraRepository.collectKpRange(slider.context, startTime, endTime, 10800000L).withIndex().forEach { (x, kp) ->
                val normalizedKp = kp

                if (normalizedKp != null) {
                    if (normalizedKp < 0) return@forEach

                    // Slot x starts x times 3 hours after startTime.
                    val barStart = slider.timeToX(startTime + x.toLong() * 10800000L)

                    val storm = normalizedKp > 10
                    val norm = if (storm) {
                        normalizedKp - 10
                    } else {
                        normalizedKp
                    }

                    paint.style = Paint.Style.FILL
                    val color = slider.resources.getColor(norm.kpColorRes(), slider.context.theme)
                    // Top and bottom use the same scale arguments, so every bar stands on the Kp 0
                    // line and rises with norm.
                    val top = slider.heightToY(norm.toFloat(), 10.0, -3.0)
                    val bottom = slider.heightToY(0.0f, 10.0, -3.0)
                    val rect = RectF(
                        (barStart + barWidth / 2.0).toFloat(),
                        top.toFloat(),
                        (barStart + barWidth + barWidth / 2.0).toFloat(),
                        bottom.toFloat()
                    )

                    canvas.drawRect(rect.left, rect.top, rect.right, rect.bottom, color, false)

                    // Storm values get a white outline of smallStrokeWidth over the filled bar.
                    if (storm) {
                        val stormColor = slider.resources.getColor(ColorRes.white, slider.context.theme)
                        val stroke = slider.resources.getDimension(DimenRes.smallStrokeWidth)

                        // Changes the shared paint's style; renderBitmap and this function set it
                        // back to FILL before filling.
                        paint.style = Paint.Style.STROKE
                        canvas.drawRect(rect.left, rect.top, rect.right, rect.bottom, stormColor, true, stroke)
                    }
                }
            }
        }

        /**
         * Draws the day bitmap for c. It renders once per start of day at twice barHeight and
         * reuses it afterwards; a day with no Kp data is retried on each call, because null is not
         * cached.
         */
        fun drawCachedBitmap(slider: DefaultCalendarSlider, canvas: DrawingContext, c: Calendar, x: Float, y: Float, barHeight: Float) {
            if (c.timeZone != timeZone) {
                bitmapCache.clear()
                timeZone = c.timeZone
            }

            val startOfDay = DateFormatter.startOfDay(c)
            var bitmap = bitmapCache[startOfDay.timeInMillis]

            if (bitmap == null) {
                bitmap = renderBitmap(slider.context, startOfDay, (barHeight * 2).toInt())
                if (bitmap != null) {
                    bitmapCache[startOfDay.timeInMillis] = bitmap
                }
            }
            bitmap?.let {
                val size = barHeight.toInt()
                // For example, barHeight 20.5 gives size 20 and top = y + 0.5 - 2 = y - 1.5, and
                // the bitmap is scaled into a 40 by 40 box centred horizontally on x.
                val top = y - (size - barHeight) - 2
                (canvas as AndroidDrawingContext).canvas.drawBitmap(
                    it,
                    Rect(0, 0, it.width, it.height),
                    RectF((x - size).toFloat(), top, (x + size).toFloat(), (top + size * 2)),
                    paint
                )
            }
        }

        /**
         * Fills tile cell (tx, ty) with the color from lookupKpIndex at the given alpha; a null or
         * 0 color leaves the cell empty. The rectangle corners come from projecting (tx + 1, ty)
         * and (tx, ty + 1).
         */
        fun drawKpCell(bounds: TileCoords.TileBounds, tx: Int, ty: Int, tileSize: Int, paint: Paint, alpha: Int, canvas: Canvas) {
            val topLeft = TileCoords.project(tx.toDouble() + 1.0, ty.toDouble(), bounds, tileSize)
            val bottomRight = TileCoords.project(tx.toDouble(), ty.toDouble() + 1.0, bounds, tileSize)

            // Clips to the tile, so a projected cell that overhangs draws only inside it; the clip
            // stays on the canvas after return.
            canvas.clipRect(0, 0, tileSize, tileSize)

            val color = AuroraRepository.lookupKpIndex(tx, ty)
            if (color != null) {
                if (color != 0) {
                    paint.color = color
                    paint.style = Paint.Style.FILL
                    // Set after color, because setting a color also replaces the paint's alpha.
                    paint.alpha = alpha
                    canvas.drawRect(RectF(topLeft.first.toFloat(), topLeft.second.toFloat(), bottomRight.first.toFloat(), bottomRight.second.toFloat()), paint)
                }
            }
        }
    }
}

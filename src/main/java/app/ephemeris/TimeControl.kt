package app.ephemeris

import android.app.AlertDialog
import android.app.DatePickerDialog
import android.content.Context
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.text.SpannableString
import android.text.Spanned
import android.text.style.StyleSpan
import android.view.View
import android.widget.TextView
import app.time.ColorHelper
import app.time.DateFormatter
import com.dorvodor.photographertools.common.ColorRes
import com.dorvodor.photographertools.common.LabelProvider
import com.dorvodor.photographertools.common.StringRes
import com.planitphoto.photo.StringUtils
import text.StringFormatter
import time.TimeUtils
import kotlin.math.sqrt

/**
 * The view binder the ephemeris pages share (EphemerisFragment.viewBinder, BinderHolder.viewBinder):
 * the search range's date fields, the result pager ("3 of 12", previous and next), time texts,
 * and the sequence page's counts and choices. A change it makes tells the clock's listeners, so
 * the ephemeris host refreshes.
 */
object TimeControl {
    // The sequence page's duration choices in seconds and interval choices in minutes, in the
    // order of the duration_long and sequence_interval arrays.
    private val durations = doubleArrayOf(60.0, 300.0, 600.0, 900.0, 1800.0, 3600.0, 7200.0, 10800.0, 14400.0, 21600.0, 28800.0, 43200.0)
    private val intervals = doubleArrayOf(1.0, 2.0, 5.0, 10.0, 15.0, 20.0, 30.0, 60.0)

    fun durationChoices(): DoubleArray = durations

    fun intervalChoices(): DoubleArray = intervals

    /** The search range's first and last day in two fields; a tap on either picks its day. */
    fun bindDateRange(view: View, startDateId: Int, endDateId: Int) {
        showDateRange(view, startDateId, endDateId)
        view.findViewById<View>(startDateId)?.setOnClickListener { v ->
            pickDate(v.context, OverlayController.rangeStart()) { OverlayController.setRangeStart(it) }
        }
        view.findViewById<View>(endDateId)?.setOnClickListener { v ->
            pickDate(v.context, OverlayController.rangeEnd()) { OverlayController.setRangeEnd(it) }
        }
    }

    private fun showDateRange(view: View, startDateId: Int, endDateId: Int) {
        val context = view.context
        view.findViewById<TextView>(startDateId)?.text = DateFormatter.formatDateOnly(context, OverlayController.rangeStart(), TimeUtils.timeZone)
        view.findViewById<TextView>(endDateId)?.text = DateFormatter.formatDateOnly(context, OverlayController.rangeEnd(), TimeUtils.timeZone)
    }

    private fun pickDate(context: Context, time: Long, onPicked: (Long) -> Unit) {
        val day = TimeUtils.now().apply { timeInMillis = time }
        DatePickerDialog(context, { _, year, month, dayOfMonth ->
            day.set(year, month, dayOfMonth)
            onPicked(day.timeInMillis)
            notifyPageChanged()
        }, day.get(java.util.Calendar.YEAR), day.get(java.util.Calendar.MONTH), day.get(java.util.Calendar.DAY_OF_MONTH)).show()
    }

    /**
     * The result pager: the range's dates, "i of n" for the selected result (index, -1 for none),
     * the number of results, previous and next enabled while there are results, and the progress
     * shown while the results are not there yet (results null).
     */
    fun updatePaging(
        view: View, startDateId: Int, endDateId: Int, pagesId: Int, totalPagesId: Int, previousId: Int, nextId: Int,
        progressId: Int, results: List<*>?, transits: List<*>?, index: Int
    ) {
        val context = view.context
        showDateRange(view, startDateId, endDateId)
        val count = transits?.size ?: results?.size ?: 0
        view.findViewById<View>(progressId)?.visibility = if (results == null && transits == null) View.VISIBLE else View.GONE
        val pages = view.findViewById<TextView>(pagesId)
        pages?.text = when {
            results == null && transits == null -> context.getString(StringRes.text_searching)
            index in 0 until count -> StringFormatter.format(context.getString(StringRes.text_out_of), StringUtils.formatNumber(index + 1), StringUtils.formatNumber(count))
            else -> StringUtils.formatNumber(count)
        }
        view.findViewById<TextView>(totalPagesId)?.text = StringUtils.formatNumber(count)
        view.findViewById<View>(previousId)?.isEnabled = count > 0
        view.findViewById<View>(nextId)?.isEnabled = count > 0
    }

    /** Takes the search range back to its default and tells the host. */
    fun resetPaging() {
        OverlayController.resetRange()
        notifyPageChanged()
    }

    /** Tells the clock's listeners (the ephemeris host) that the page's selection changed. */
    fun notifyPageChanged() {
        TimeUtils.invalidate()
    }

    /**
     * A time field: its text, in the editable colour when it can be changed, else read-only, and
     * in the secondary colour when it is not on the clock's day.
     */
    fun bindTime(root: View, id: Int, text: CharSequence, sameDay: Boolean, editable: Boolean) {
        val color = when {
            !sameDay -> ColorRes.secondary_value
            editable -> ColorRes.editable_value
            else -> ColorRes.readonly_value
        }
        root.findViewById<TextView>(id)?.let {
            it.text = text
            it.setTextColor(ColorHelper.getColor(root.context, color))
        }
    }

    /** A time the user set (rather than one that follows the night), in bold. */
    fun formatLabel(label: CharSequence): CharSequence {
        val bold = SpannableString(label)
        bold.setSpan(StyleSpan(Typeface.BOLD), 0, bold.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        return bold
    }

    /** What follows a value that opens a choice when tapped. */
    fun suffix(): CharSequence = " \u25BE"

    /**
     * An aperture's icon: a dark disc whose opening shrinks as the f-number grows (f/1 fills it,
     * f/22 leaves a fifth).
     */
    fun drawableFor(aperture: Double): Drawable {
        val size = 48
        val opening = (size / sqrt(aperture.coerceAtLeast(1.0))).toInt().coerceAtLeast(size / 5)
        val ring = GradientDrawable()
        ring.shape = GradientDrawable.OVAL
        ring.setColor(0)
        ring.setStroke((size - opening) / 2, 0xFF404040.toInt())
        ring.setSize(size, size)
        return ring
    }

    /** The sequence page's count of shots: "no photos", "1 photo", "5 photos". */
    fun shotsLabel(context: Context, count: Int): CharSequence = LabelProvider.formatInteger(
        context, count, StringRes.text_photo_no, StringRes.text_photo_single, StringRes.text_photo_plural, StringRes.text_photo_plural_2_3_4
    )

    /** The satellite transit page's count of transits found: "no transits", "1 transit", "5 transits". */
    fun resultsText(context: Context, count: Int): CharSequence = LabelProvider.formatInteger(
        context, count, StringRes.text_transit_none, StringRes.text_transit_single, StringRes.text_transit_plural, StringRes.text_transit_plural
    )

    /** The labels of values, the one of current checked; a tap closes the list and hands that value on. */
    fun showSingleChoice(context: Context, title: String, values: DoubleArray, labels: Array<String>, current: Double, onChosen: (Double?) -> Unit) =
        showChoice(context, title, values.toList(), labels, current, onChosen)

    fun showSingleChoice(context: Context, title: String, values: IntArray, labels: Array<String>, current: Int, onChosen: (Int?) -> Unit) =
        showChoice(context, title, values.toList(), labels, current, onChosen)

    private fun <T> showChoice(context: Context, title: String, values: List<T>, labels: Array<String>, current: T, onChosen: (T?) -> Unit) {
        AlertDialog.Builder(context)
            .setTitle(title)
            .setSingleChoiceItems(labels, values.indexOf(current)) { dialog, which ->
                dialog.dismiss()
                onChosen(values.getOrNull(which))
            }
            .setNegativeButton(StringRes.action_cancel, null)
            .show()
    }

    /** The sequence page's label when the duration gives no shot: it is shorter than the interval. */
    @Suppress("UNUSED_PARAMETER")
    fun durationLabel(context: Context, count: Int): CharSequence = context.getString(StringRes.error_duration_shorter_interval)
}

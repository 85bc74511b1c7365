/*
 * Converts between a distance in meters and a dialog's text field plus its unit radio buttons.
 * showDistance, which setValue calls, picks a unit from the imperial setting and the distance's
 * size, checks that button and writes the formatted number. readValue reverses this by multiplying
 * the typed number by the checked unit's meter factor. Empty or zero input falls back to
 * defaultMeters.
 */
package app.ephemeris

import android.view.View
import android.widget.EditText
import android.widget.RadioButton
import app.time.DialogHelper
import com.planitphoto.photo.StringUtils
import com.dorvodor.photographertools.common.IdRes

class DistanceInputBinder(private val defaultMeters: Double) : DialogHelper.InputDialogCallback<Double> {

    private val inputId = IdRes.input

    override fun setValue(view: View, obj: Double) {
        showDistance(view, obj)
    }

    override fun getInputType(): Int {
        return inputId
    }

    override fun readValue(view: View): Double {
        val textView = view.findViewById<View>(getInputType())
        val text = (textView as EditText).text

        // An empty field returns defaultMeters without trying to parse.
        if (text == null || text.length <= 0) {
            return defaultMeters
        } else {
            var value = StringUtils.parseDouble(text.toString())

            // A parsed zero counts as no input, so a distance of zero cannot be entered.
            if (value == 0.0) {
                return defaultMeters
            } else {
                // The first checked button wins. For example, 2 with miles checked gives 2 ×
                // 0.3048 × 5280 = 3218.688 m, and no checked button gives defaultMeters.
                return when {
                    view.findViewById<RadioButton>(IdRes.button_ft).isChecked ->
                        value * 0.3048

                    view.findViewById<RadioButton>(IdRes.button_m).isChecked ->
                        value

                    view.findViewById<RadioButton>(IdRes.button_mi).isChecked ->
                        value * 0.3048 * 5280

                    view.findViewById<RadioButton>(IdRes.button_km).isChecked ->
                        value * 1000

                    else -> defaultMeters
                }
            }
        }
    }

    fun showDistance(view: View, distMeters: Double) {
        val textView = view.findViewById<View>(getInputType())
        val dist: CharSequence
        if (StringUtils.isImperial()) {
            val feet = distMeters / 0.3048
            // Miles are used only above one mile. For example, 2000 m is about 6561.7 ft, so it is
            // shown as about 1.24 mi.
            if (feet > 5280.0) {
                view.findViewById<RadioButton>(IdRes.button_mi).isChecked = true
                dist = StringUtils.formatNumber(feet / 5280)
            } else {
                view.findViewById<RadioButton>(IdRes.button_ft).isChecked = true
                dist = StringUtils.formatNumber(feet)
            }
        } else if (distMeters > 1000.0) {
            view.findViewById<RadioButton>(IdRes.button_km).isChecked = true
            dist = StringUtils.formatNumber(distMeters / 1000.0)
        } else {
            view.findViewById<RadioButton>(IdRes.button_m).isChecked = true
            dist = StringUtils.formatNumber(distMeters)
        }
        val editText = textView as EditText
        editText.setText(dist.toString())
        // Selecting all the text lets typing replace the shown value.
        editText.selectAll()
    }
}

package ephemeris

import android.view.View
import android.widget.EditText
import android.widget.RadioButton
import app.time.DialogHelper
import com.dorvodor.photographertools.common.IdRes
import com.planitphoto.photo.StringUtils

/**
 * Binds a length input (the input_length layout): a number with a metre or foot button. Shows
 * and reads the length in metres; an empty or zero entry reads as [defaultMeters].
 */
class LengthInputBinder(private val defaultMeters: Double) : DialogHelper.InputDialogCallback<Double> {

    override fun setValue(view: View, value: Double) {
        val feet = StringUtils.isImperial()
        view.findViewById<RadioButton>(if (feet) IdRes.button_ft else IdRes.button_m).isChecked = true
        val edit = view.findViewById<EditText>(getInputType())
        edit.setText(StringUtils.formatNumber(if (feet) value / 0.3048 else value))
        edit.selectAll()
    }

    override fun getInputType(): Int = IdRes.input

    override fun readValue(view: View): Double {
        val value = StringUtils.parseDouble(view.findViewById<EditText>(getInputType()).text?.toString() ?: "")
        if (value.isNaN() || value == 0.0) {
            return defaultMeters
        }
        return if (view.findViewById<RadioButton>(IdRes.button_ft).isChecked) value * 0.3048 else value
    }
}

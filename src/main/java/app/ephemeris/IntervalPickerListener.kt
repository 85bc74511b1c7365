/*
 * Connects the sequence-interval input dialog to SequenceState in the same way that the duration
 * listener handles duration. setValue checks a unit radio button chosen from the stored interval
 * in seconds, and fills the field with the value in that unit. readValue stores the typed number
 * in whole seconds inside an ephemeris session, sets mode 0, and returns the interval formatted by
 * StringUtils.formatSeconds. SequenceEditor.revisitIntervalDialog passes an instance to
 * DialogHelper.showValueInput.
 */
package app.ephemeris

import app.time.DialogHelper
import android.view.View
import android.widget.EditText
import android.widget.RadioButton
import com.planitphoto.photo.StringUtils
import com.dorvodor.photographertools.common.IdRes

internal class IntervalPickerListener(
    private val valueFieldId: Int,
    editor: SequenceEditor
) : DialogHelper.InputDialogCallback<CharSequence?> {
    private val composite: SequenceEditor = editor

    private fun applyIntervalFromInput(dialogView: View, fieldId: Int) {
        val inputEdit = dialogView.findViewById<View>(fieldId) as EditText
        val text = inputEdit.text
        // An empty field or a zero value leaves the interval and the mode unchanged.
        if (text.length == 0) return
        val value = StringUtils.parseDouble(text.toString())
        if (value == 0.0) return
        val unitRadio = dialogView.findViewById<View>(IdRes.button_seconds) as RadioButton
        if (unitRadio.isChecked()) {
            // The fractional part is dropped after the unit is applied. For example, 2.5 minutes
            // stores 150 s, and 12.9 seconds stores 12.
            SequenceState.setIntervalSeconds(value.toInt().toDouble())
        } else {
            val unitRadio2 = dialogView.findViewById<View>(IdRes.button_minutes) as RadioButton
            if (unitRadio2.isChecked()) {
                SequenceState.setIntervalSeconds((value * 60).toInt().toDouble())
            } else {
                val unitRadio3 = dialogView.findViewById<View>(IdRes.button_hours) as RadioButton
                if (unitRadio3.isChecked()) {
                    SequenceState.setIntervalSeconds((value * 3600).toInt().toDouble())
                }
            }
        }
        // Mode 0 is set even when no unit button matched and no interval was written.
        SequenceState.setMode(0)
    }

    override fun readValue(callbackView: View): CharSequence {
        val activity = composite.activity!!
        activity.runInEphemerisSession { applyIntervalFromInput(callbackView, valueFieldId) }
        // The interval is formatted as seconds here, while the duration listener passes
        // milliseconds to formatDuration.
        return StringUtils.formatSeconds(SequenceState.getIntervalSeconds())
    }

    override fun setValue(dialogView: View, value: CharSequence?) {
        val inputView = dialogView.findViewById<View>(valueFieldId)
        val intervalSeconds = SequenceState.getIntervalSeconds()
        val displayText: CharSequence?
        if (intervalSeconds <= 0.0) {
            val unitRadio = dialogView.findViewById<View>(IdRes.button_minutes) as RadioButton
            unitRadio.setChecked(true)
            displayText = ""
        } else if (intervalSeconds < 60.0) {
            val unitRadio = dialogView.findViewById<View>(IdRes.button_seconds) as RadioButton
            unitRadio.setChecked(true)
            displayText = StringUtils.formatDecimal(intervalSeconds)
        } else if (intervalSeconds < 3600.0) {
            val unitRadio = dialogView.findViewById<View>(IdRes.button_minutes) as RadioButton
            unitRadio.setChecked(true)
            displayText = StringUtils.formatDecimal(intervalSeconds / 60.0)
        } else {
            val unitRadio = dialogView.findViewById<View>(IdRes.button_hours) as RadioButton
            unitRadio.setChecked(true)
            displayText = StringUtils.formatDecimal(intervalSeconds / 3600.0)
        }
        val inputEdit = inputView as EditText
        inputEdit.setText(displayText.toString())
        // Selecting the text lets the next keystroke replace it.
        inputEdit.selectAll()
    }

    override fun getInputType(): Int = valueFieldId
}

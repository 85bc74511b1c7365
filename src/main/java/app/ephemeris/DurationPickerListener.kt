/*
 * Connects the sequence-duration input dialog to SequenceState, which holds the duration as a
 * number of seconds. setValue runs when the dialog is filled. It checks the seconds, minutes or
 * hours radio button based on how large the stored duration is, and writes the value in that unit
 * into the text field. readValue runs with the dialog's view. Inside an ephemeris session it
 * converts the typed number from the checked unit into whole seconds, stores it, and switches the
 * mode to 0. It then returns the stored duration as formatted text.
 */
package app.ephemeris

import app.time.DialogHelper
import android.view.View
import android.widget.EditText
import android.widget.RadioButton
import com.planitphoto.photo.StringUtils
import com.dorvodor.photographertools.common.IdRes

/**
 * SequenceEditor.revisitDialog creates this with IdRes.input, and valueFieldId names the EditText
 * that both methods read and write.
 */
internal class DurationPickerListener(
    private val valueFieldId: Int,
    editor: SequenceEditor
) : DialogHelper.InputDialogCallback<CharSequence?> {
    private val composite: SequenceEditor = editor

    private fun applyDurationFromInput(dialogView: View, fieldId: Int) {
        val inputEdit = dialogView.findViewById<View>(fieldId) as EditText
        val text = inputEdit.text
        // An empty field returns here, so the stored duration and the mode both stay as they were.
        if (text == null || text.length == 0) return
        val value = StringUtils.parseDouble(text.toString())
        // A typed zero is also ignored, so 0 can never clear a duration through this path.
        if (value == 0.0) return
        val unitRadio = dialogView.findViewById<View>(IdRes.button_seconds) as RadioButton
        if (unitRadio.isChecked()) {
            // The value is truncated to whole seconds in every unit. For example, 90.7 seconds
            // stores 90, 1.5 minutes stores 90, and 0.25 hours stores 900.
            SequenceState.setDurationSeconds(value.toInt().toDouble())
        } else {
            val unitRadio2 = dialogView.findViewById<View>(IdRes.button_minutes) as RadioButton
            if (unitRadio2.isChecked()) {
                SequenceState.setDurationSeconds((value * 60).toInt().toDouble())
            } else {
                val unitRadio3 = dialogView.findViewById<View>(IdRes.button_hours) as RadioButton
                if (unitRadio3.isChecked()) {
                    SequenceState.setDurationSeconds((value * 3600).toInt().toDouble())
                }
            }
        }
        // This runs for any nonzero number, even when no unit button is checked and no duration
        // was written.
        SequenceState.setMode(0)
    }

    override fun readValue(callbackView: View): CharSequence {
        val activity = composite.activity!!
        // The duration returned below is read after the session call and formatted from
        // milliseconds, which is seconds times 1000.
        activity.runInEphemerisSession { applyDurationFromInput(callbackView, valueFieldId) }
        return StringUtils.formatDuration(1000 * SequenceState.getDurationSeconds())
    }

    override fun setValue(dialogView: View, value: CharSequence?) {
        var displayText: CharSequence
        val inputView = dialogView.findViewById<View>(valueFieldId)
        val durationSeconds = SequenceState.getDurationSeconds()
        // The unit is chosen by size. For example, 45 s shows 45 in seconds, 90 s shows 1.5 in
        // minutes, and 7200 s shows 2 in hours. Zero or negative checks minutes and leaves the
        // field empty.
        if (durationSeconds <= 0.0) {
            val unitRadio = dialogView.findViewById<View>(IdRes.button_minutes) as RadioButton
            unitRadio.setChecked(true)
            displayText = ""
        } else if (durationSeconds < 60.0) {
            val unitRadio = dialogView.findViewById<View>(IdRes.button_seconds) as RadioButton
            unitRadio.setChecked(true)
            displayText = StringUtils.formatDecimal(durationSeconds)
        } else if (durationSeconds < 3600.0) {
            val unitRadio = dialogView.findViewById<View>(IdRes.button_minutes) as RadioButton
            unitRadio.setChecked(true)
            displayText = StringUtils.formatDecimal(durationSeconds / 60.0)
        } else {
            val unitRadio = dialogView.findViewById<View>(IdRes.button_hours) as RadioButton
            unitRadio.setChecked(true)
            displayText = StringUtils.formatDecimal(durationSeconds / 3600.0)
        }
        val inputEdit = inputView as EditText
        inputEdit.setText(displayText.toString())
        // The whole text is selected, so typing replaces the shown value.
        inputEdit.selectAll()
    }

    override fun getInputType(): Int = valueFieldId
}

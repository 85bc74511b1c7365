/*
 * Keeps a name dialog's positive and neutral buttons in step with the typed name, and shows why a
 * name is refused.
 */
package com.dorvodor.photographertools.common

import android.app.AlertDialog
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.TextView
import app.time.FileUtils

internal class PlanNameWatcher(private val dialog: AlertDialog, private val errorMessage: TextView, private val originalName: String?) : TextWatcher {
    /**
     * Checks the trimmed text in order: empty, not a valid file name, equal to the original,
     * otherwise accepted. Both buttons always share one enabled state. An unchanged name disables
     * them without an error message. Example: with original "Lake", typing " Lake " disables both
     * and hides the error.
     */
    override fun afterTextChanged(s: Editable?) {
        val newName = s?.toString()?.trim()
        if (newName == null || newName.isEmpty()) {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled = false
            dialog.getButton(AlertDialog.BUTTON_NEUTRAL).isEnabled = false
            errorMessage.setText(R.string.toast_name_empty)
            errorMessage.visibility = View.VISIBLE
        } else if (!FileUtils.isValidFileName(newName)) {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled = false
            dialog.getButton(AlertDialog.BUTTON_NEUTRAL).isEnabled = false
            errorMessage.setText(R.string.toast_name_invalid)
            errorMessage.visibility = View.VISIBLE
        } else if (originalName != null && originalName == newName) {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled = false
            dialog.getButton(AlertDialog.BUTTON_NEUTRAL).isEnabled = false
            errorMessage.visibility = View.GONE
        } else {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled = true
            dialog.getButton(AlertDialog.BUTTON_NEUTRAL).isEnabled = true
            errorMessage.visibility = View.GONE
        }
    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
    }
}

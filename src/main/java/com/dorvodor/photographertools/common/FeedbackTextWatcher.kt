/*
 * Validates feedback typed into a dialog after every edit: it enables the dialog's positive button
 * only for 1 to 9999 non-blank characters and shows or hides a message view that explains why the
 * input is rejected.
 */
package com.dorvodor.photographertools.common

import android.app.AlertDialog
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.TextView

class FeedbackTextWatcher(private val dialog: AlertDialog,
                          private val feedbackView: TextView,
                          private val activity: MarkerActivity): TextWatcher {
    override fun afterTextChanged(s: Editable?) {
        val okButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
        if (s == null) {
            okButton.isEnabled = false
        } else {
            val fb = s.toString().trim().length
            // The length is counted after trimming, so "  hi " gives 2 and enables OK, while
            // whitespace-only text gives 0 and disables it.
            okButton.isEnabled = fb in 1..9999
            if (fb == 0) {
                feedbackView.text = activity.getString(R.string.message_feedback_is_empty)
                feedbackView.visibility = View.VISIBLE
            } else if (fb >= 10000) {
                feedbackView.text = activity.getString(R.string.message_feedback_is_too_long)
                feedbackView.visibility = View.VISIBLE
            } else {
                feedbackView.text = ""
                feedbackView.visibility = View.GONE
            }
        }
    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
}

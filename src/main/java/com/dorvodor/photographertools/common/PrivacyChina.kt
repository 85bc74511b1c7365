/*
 * Builds the notice screen in code: a scrolling message with clickable links sits above a
 * right-aligned row of disagree and agree buttons. The result is preset to canceled before
 * anything is shown, so leaving by Back counts as disagreeing. Only the agree button, through
 * answer, turns it into RESULT_OK before the screen closes.
 */
package com.dorvodor.photographertools.common

import android.app.Activity
import android.os.Bundle
import android.text.method.LinkMovementMethod
import android.util.TypedValue
import android.view.Gravity
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity

/**
 * Privacy notice of the China edition, shown before the China map SDKs are used. It answers
 * RESULT_OK when the user agrees and RESULT_CANCELED when the user disagrees or leaves it.
 */
class PrivacyChina : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTitle(StringRes.menu_privacy)
        // When the activity is shown as a dialog, a touch outside it does not close it.
        setFinishOnTouchOutside(false)
        setResult(Activity.RESULT_CANCELED)

        val padding = dp(24)
        val root = LinearLayout(this)
        root.orientation = LinearLayout.VERTICAL
        // The sides get 24dp and the top and bottom half of that, 12dp.
        root.setPadding(padding, padding / 2, padding, padding / 2)

        val message = TextView(this)
        message.setText(StringRes.message_privacy_notice)
        message.movementMethod = LinkMovementMethod.getInstance()
        message.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
        val scroller = ScrollView(this)
        scroller.addView(message)
        // Height 0 with weight 1 lets the scroller take only the space the buttons leave, so a
        // long notice never pushes the buttons off screen.
        root.addView(scroller, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))

        val buttons = LinearLayout(this)
        buttons.orientation = LinearLayout.HORIZONTAL
        buttons.gravity = Gravity.END
        val disagree = Button(this, null, android.R.attr.borderlessButtonStyle)
        disagree.setText(StringRes.action_disagree)
        disagree.setOnClickListener { answer(false) }
        buttons.addView(disagree)
        val agree = Button(this, null, android.R.attr.borderlessButtonStyle)
        agree.setText(StringRes.action_agree)
        agree.setOnClickListener { answer(true) }
        buttons.addView(agree)
        root.addView(buttons)

        setContentView(root)
    }

    private fun answer(agreed: Boolean) {
        setResult(if (agreed) Activity.RESULT_OK else Activity.RESULT_CANCELED)
        finish()
    }

    /**
     * The value is converted from dp to pixels and truncated, so 24 at density 2.0 gives 48 px.
     */
    private fun dp(value: Int): Int =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value.toFloat(), resources.displayMetrics).toInt()
}

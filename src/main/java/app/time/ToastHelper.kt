package app.time

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.PopupWindow
import android.widget.TextView
import android.widget.Toast
import com.google.android.material.snackbar.Snackbar

/**
 * Short messages: toasts, and hint bubbles shown next to the view they explain. One message of
 * each kind shows at a time: a new one replaces the last, and dismiss() removes both.
 */
object ToastHelper {

    private const val TAG = "ToastHelper"
    private const val HINT_MILLIS = 2500L
    private const val LONG_HINT_MILLIS = 6000L

    private var toast: Toast? = null
    private var hint: PopupWindow? = null
    private val handler = Handler(Looper.getMainLooper())
    private val hideHint = Runnable { dismissHint() }

    fun showToast(context: Context, message: CharSequence?) {
        showText(context, message, Toast.LENGTH_SHORT)
    }

    /** A toast at gravity (such as Gravity.CENTER), moved yOffset pixels down. */
    fun showToast(context: Context, message: CharSequence?, gravity: Int, yOffset: Int) {
        toast?.cancel()
        val t = Toast.makeText(context.applicationContext ?: context, message ?: "", Toast.LENGTH_SHORT)
        t.setGravity(gravity, 0, yOffset)
        toast = t
        t.show()
    }

    /** A toast of a title line and a message line below it. */
    fun showToast(context: Context, title: CharSequence?, message: CharSequence?) {
        showText(context, listOfNotNull(title, message).joinToString("\n"), Toast.LENGTH_LONG)
    }

    fun showToast(context: Context, anchor: View, message: CharSequence?) = show(context, anchor, message)

    fun toast(context: Context, message: CharSequence?) = showToast(context, message)

    fun show(context: Context, message: CharSequence?) = showToast(context, message)

    fun showMessage(context: Context, message: CharSequence?) {
        showText(context, message, Toast.LENGTH_LONG)
    }

    fun showInfo(context: Context, message: CharSequence?) = showToast(context, message)

    fun showWarning(context: Context, message: CharSequence?) {
        showText(context, message, Toast.LENGTH_LONG)
    }

    fun showError(context: Context, message: CharSequence?) {
        Log.e(TAG, message?.toString() ?: "")
        showText(context, message, Toast.LENGTH_LONG)
    }

    /** Shows the error message and writes the exception to the log. */
    fun showError(context: Context, message: CharSequence?, e: Throwable) {
        Log.e(TAG, message?.toString() ?: "", e)
        showText(context, message, Toast.LENGTH_LONG)
    }

    fun logError(context: Context, message: CharSequence?, e: Throwable) = showError(context, message, e)

    /**
     * A message bar at the bottom of the activity with an action button; a tap on the button calls
     * onAction with it.
     */
    fun showAction(activity: Activity, message: CharSequence, action: CharSequence, onAction: (View) -> Unit) {
        val content = activity.findViewById<View>(android.R.id.content) ?: return
        Snackbar.make(content, message, Snackbar.LENGTH_LONG)
            .setAction(action) { v -> onAction(v) }
            .show()
    }

    /**
     * A hint bubble next to anchor: below it, or above it when above is true (for views at the
     * bottom of the screen). It goes away after a few seconds, longer when long is true, on a tap,
     * or on dismiss().
     */
    fun show(context: Context, anchor: View, message: CharSequence?, above: Boolean = false, long: Boolean = false) {
        dismissHint()
        val density = context.resources.displayMetrics.density
        val text = TextView(context)
        text.text = message
        text.setTextColor(Color.WHITE)
        text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
        val padding = (8 * density).toInt()
        text.setPadding(padding * 3 / 2, padding, padding * 3 / 2, padding)
        text.maxWidth = (context.resources.displayMetrics.widthPixels * 0.8).toInt()
        val background = GradientDrawable()
        background.setColor(Color.argb(0xE0, 0x30, 0x30, 0x30))
        background.cornerRadius = 6 * density
        text.background = background

        val popup = PopupWindow(text, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        popup.isOutsideTouchable = true
        text.setOnClickListener { dismissHint() }
        if (above) {
            text.measure(
                View.MeasureSpec.makeMeasureSpec(text.maxWidth, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
            )
            popup.showAsDropDown(anchor, 0, -(anchor.height + text.measuredHeight), Gravity.START)
        } else {
            popup.showAsDropDown(anchor, 0, 0, Gravity.START)
        }
        hint = popup
        handler.postDelayed(hideHint, if (long) LONG_HINT_MILLIS else HINT_MILLIS)
    }

    fun showNear(context: Context, anchor: View, message: CharSequence?) = show(context, anchor, message)

    /** A hint that stays long enough to read a paragraph. */
    fun showHint(context: Context, anchor: View, message: CharSequence?) = show(context, anchor, message, false, true)

    fun showSliderHint(context: Context, slider: View, message: CharSequence?, above: Boolean, long: Boolean) =
        show(context, slider, message, above, long)

    /** Removes the toast and the hint bubble that are showing, if any. */
    fun dismiss() {
        toast?.cancel()
        toast = null
        dismissHint()
    }

    private fun dismissHint() {
        handler.removeCallbacks(hideHint)
        hint?.dismiss()
        hint = null
    }

    private fun showText(context: Context, message: CharSequence?, duration: Int) {
        toast?.cancel()
        val t = Toast.makeText(context.applicationContext ?: context, message ?: "", duration)
        toast = t
        t.show()
    }
}

/*
 * Builds a drawer row whose end carries a small action label with an optional icon and click
 * handler. The with methods only store values and return this for chaining. createView adds the
 * label as the row's last child. bindView later finds it there and fills it from the stored
 * values, so every view it binds must come from createView.
 */
package app.drawer

import android.graphics.Color
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import h3.j_2

/**
 * A drawer row with a button at its end, such as "Create" on the plans row. The row itself opens
 * its list; the button runs the action listener.
 */
class ActionDrawerItem : j_2() {
    /**
     * 0 means no text: bindView then sets the label's text to null; actionIconRes works the same
     * for the icon.
     */
    private var actionTextRes = 0
    private var actionIconRes = 0
    private var actionListener: ((View) -> Unit)? = null

    /**
     * Returns this typed as ActionDrawerItem, so a chain that starts with F or G can still call
     * the with methods.
     */
    override fun F(nameRes: Int): ActionDrawerItem {
        super.F(nameRes)
        return this
    }

    override fun G(name: String): ActionDrawerItem {
        super.G(name)
        return this
    }

    fun withActionText(textRes: Int): ActionDrawerItem {
        actionTextRes = textRes
        return this
    }

    fun withActionIcon(iconRes: Int): ActionDrawerItem {
        actionIconRes = iconRes
        return this
    }

    fun withActionListener(listener: (View) -> Unit): ActionDrawerItem {
        actionListener = listener
        return this
    }

    override fun createView(parent: ViewGroup): View {
        val row = super.createView(parent) as LinearLayout
        val context = row.context
        val action = TextView(context)
        action.gravity = Gravity.CENTER_VERTICAL
        action.minHeight = dp(context, 48)
        action.compoundDrawablePadding = dp(context, 4)
        action.setPadding(dp(context, 8), 0, 0, 0)
        action.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f)
        action.setTextColor(Color.DKGRAY)
        row.addView(action)
        return row
    }

    override fun bindView(view: View, selected: Boolean) {
        super.bindView(view, selected)
        val row = view as LinearLayout
        // Relies on createView having added the label as the last child.
        val action = row.getChildAt(row.childCount - 1) as TextView
        val context = row.context
        action.text = if (actionTextRes != 0) context.getText(actionTextRes) else null
        val icon = if (actionIconRes != 0) ContextCompat.getDrawable(context, actionIconRes) else null
        action.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null)
        val listener = actionListener
        if (listener != null) {
            action.setOnClickListener { v -> listener(v) }
        } else {
            action.setOnClickListener(null)
        }
    }
}

package app.time

import android.app.Activity
import android.content.Context
import android.content.res.Configuration
import android.graphics.drawable.Drawable
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat

/**
 * Sets the text, colour, icon or visibility of a child of a panel, found by id under root. A child
 * that is missing (null) is skipped, so a panel layout without that row still binds.
 */
object TextViewHelper {

    fun setText(root: View, id: Int, text: CharSequence?) {
        root.findViewById<TextView>(id)?.text = text
    }

    /** The same as setText, for the label rows of the panels. */
    fun setLabel(root: View, id: Int, text: CharSequence?) = setText(root, id, text)

    fun setColoredText(root: View, id: Int, text: CharSequence?, color: Int) {
        val view = root.findViewById<TextView>(id) ?: return
        view.text = text
        view.setTextColor(color)
    }

    fun setTextColor(root: View, id: Int, text: CharSequence?, color: Int) = setColoredText(root, id, text, color)

    fun setTextWithColor(root: View, id: Int, text: CharSequence?, color: Int) = setColoredText(root, id, text, color)

    /** The text read out by accessibility services for the view; its shown text stays as it is. */
    fun setDescription(root: View, id: Int, description: CharSequence?) {
        root.findViewById<View>(id)?.contentDescription = description
    }

    /**
     * An image view shows the drawable itself; a text view shows it at its start, before the text.
     */
    fun setIcon(root: View, id: Int, drawable: Drawable?) {
        when (val view = root.findViewById<View>(id)) {
            is ImageView -> view.setImageDrawable(drawable)
            is TextView -> view.setCompoundDrawablesRelativeWithIntrinsicBounds(drawable, null, null, null)
        }
    }

    fun setDrawable(root: View, id: Int, drawable: Drawable?) = setIcon(root, id, drawable)

    /** The same as setIcon, with a drawable resource. */
    fun setIcon(root: View, id: Int, iconRes: Int) = setIcon(root, id, ContextCompat.getDrawable(root.context, iconRes))

    /** Visible when true, otherwise gone (taking no space). */
    fun setVisibility(root: View, id: Int, visible: Boolean) {
        root.findViewById<View>(id)?.visibility = if (visible) View.VISIBLE else View.GONE
    }

    /** The view childId inside the view parentId of the activity, or null if either is missing. */
    fun findChildView(activity: Activity, parentId: Int, childId: Int): View? =
        activity.findViewById<View>(parentId)?.findViewById(childId)

    /** A click on clearButton empties editText and gives it the focus. */
    fun setupClearButton(clearButton: View, editText: EditText) {
        clearButton.setOnClickListener {
            editText.setText("")
            editText.requestFocus()
        }
    }

    /**
     * Puts a chosen tag into a name field: it replaces the selected text, or is inserted at the
     * cursor, and the cursor moves after it. A null tag changes nothing.
     */
    fun applyTag(editText: EditText, tag: String?) {
        if (tag == null) return
        val text = editText.text
        val start = maxOf(0, minOf(editText.selectionStart, editText.selectionEnd))
        val end = maxOf(0, maxOf(editText.selectionStart, editText.selectionEnd))
        text.replace(start, end, tag)
        editText.setSelection(start + tag.length)
    }

    /** True when the context shows the night (dark) theme. */
    fun isDarkTheme(context: Context): Boolean =
        (context.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES
}

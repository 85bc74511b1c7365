package app.time

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.SharedPreferences
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.EditText
import android.widget.ListAdapter
import android.widget.SimpleAdapter
import com.dorvodor.photographertools.common.R

/**
 * The app's dialogs: messages, confirmations, lists, value inputs and one-time hints. Titles,
 * messages and button labels are given as string resources or as text; a resource of -1 means
 * none (no title, no message, no such button). Several members are one dialog under more than one
 * name, as the screens call them.
 */
object DialogHelper {

    /**
     * Binds a value-input dialog's view: setValue shows the value, getInputType is the id of the
     * input field (the one that gets the focus and that the clear button empties), and readValue
     * turns what was entered into the value.
     */
    interface InputDialogCallback<T> {
        fun setValue(view: View, value: T)

        fun getInputType(): Int

        fun readValue(view: View): T
    }

    /**
     * The plain text input: the text field with the given id shows the value (selected, so typing
     * replaces it) and is read back as text.
     */
    open class DialogInputConfig(private val id: Int) : InputDialogCallback<Any?> {
        override fun setValue(view: View, value: Any?) {
            bind(view, value?.toString())
        }

        open fun bind(view: View, value: CharSequence?) {
            val edit = view.findViewById<EditText>(getInputType()) ?: return
            edit.setText(value)
            edit.selectAll()
        }

        override fun getInputType(): Int = id

        override fun readValue(view: View): CharSequence? = view.findViewById<EditText>(getInputType())?.text?.toString()
    }

    // Messages: a title, a text and one button.

    fun showMessage(context: Context, titleRes: Int, message: CharSequence?, buttonRes: Int) =
        showMessageText(context, text(context, titleRes), message, buttonRes, null)

    fun showMessage(context: Context, titleRes: Int, messageRes: Int, buttonRes: Int) =
        showMessageText(context, text(context, titleRes), text(context, messageRes), buttonRes, null)

    fun showMessageDialog(context: Context, titleRes: Int, message: CharSequence?, buttonRes: Int) =
        showMessage(context, titleRes, message, buttonRes)

    fun showInfo(context: Context, titleRes: Int, message: CharSequence?, buttonRes: Int) =
        showMessage(context, titleRes, message, buttonRes)

    fun showInfoDialog(context: Context, titleRes: Int, message: CharSequence?, buttonRes: Int) =
        showMessage(context, titleRes, message, buttonRes)

    fun showTextMessage(context: Context, titleRes: Int, message: CharSequence?, buttonRes: Int) =
        showMessage(context, titleRes, message, buttonRes)

    fun showAlert(context: Context, titleRes: Int, messageRes: Int, buttonRes: Int) =
        showMessage(context, titleRes, messageRes, buttonRes)

    fun showAlert(context: Context, titleRes: Int, message: CharSequence?, buttonRes: Int) =
        showMessage(context, titleRes, message, buttonRes)

    fun showAlert(context: Context, title: CharSequence?, message: CharSequence?, buttonRes: Int) =
        showMessageText(context, title, message, buttonRes, null)

    /** A message whose button also runs onButton. */
    fun showAlert(context: Context, titleRes: Int, messageRes: Int, onButton: () -> Unit, buttonRes: Int) =
        showMessageText(context, text(context, titleRes), text(context, messageRes), buttonRes, onButton)

    fun showAlert(context: Context, title: CharSequence?, message: CharSequence?, onButton: () -> Unit, buttonRes: Int) =
        showMessageText(context, title, message, buttonRes, onButton)

    fun showAlert(context: Context, titleRes: Int, message: CharSequence?, onButton: () -> Unit, buttonRes: Int) =
        showMessageText(context, text(context, titleRes), message, buttonRes, onButton)

    // Confirmations: a positive and a negative button, each with its action.

    fun showConfirm(context: Context, titleRes: Int, messageRes: Int, onOk: () -> Unit, okRes: Int, onCancel: () -> Unit, cancelRes: Int) =
        showButtons(context, text(context, titleRes), text(context, messageRes), text(context, okRes), onOk, text(context, cancelRes), onCancel, null, null)

    fun showConfirm(context: Context, titleRes: Int, message: CharSequence?, onOk: () -> Unit, okText: CharSequence, onCancel: () -> Unit, cancelRes: Int) =
        showButtons(context, text(context, titleRes), message, okText, onOk, text(context, cancelRes), onCancel, null, null)

    fun showConfirmDialog(context: Context, titleRes: Int, messageRes: Int, onOk: () -> Unit, okRes: Int, onCancel: () -> Unit, cancelRes: Int) =
        showConfirm(context, titleRes, messageRes, onOk, okRes, onCancel, cancelRes)

    fun showConfirmDialog(context: Context, titleRes: Int, message: CharSequence?, onOk: () -> Unit, okRes: Int, onCancel: () -> Unit, cancelRes: Int) =
        showButtons(context, text(context, titleRes), message, text(context, okRes), onOk, text(context, cancelRes), onCancel, null, null)

    /**
     * Asks confirmations times (2 for an action that cannot be undone) before running onOk; a
     * cancel at any step runs nothing.
     */
    fun showConfirmDialog(context: Context, titleRes: Int, message: CharSequence?, confirmations: Int, onOk: () -> Unit) {
        showButtons(context, text(context, titleRes), message, context.getString(android.R.string.ok), {
            if (confirmations > 1) {
                showConfirmDialog(context, titleRes, message, confirmations - 1, onOk)
            } else {
                onOk()
            }
        }, context.getString(android.R.string.cancel), {}, null, null)
    }

    fun showConfirmation(context: Context, titleRes: Int, message: CharSequence?, confirmations: Int, onOk: () -> Unit) =
        showConfirmDialog(context, titleRes, message, confirmations, onOk)

    /** A message with positive, negative and neutral buttons. */
    fun showChoiceDialog(context: Context, title: CharSequence?, message: CharSequence?, onOk: () -> Unit, okRes: Int, onCancel: () -> Unit, cancelRes: Int, onNeutral: () -> Unit, neutralRes: Int) =
        showButtons(context, title, message, text(context, okRes), onOk, text(context, cancelRes), onCancel, text(context, neutralRes), onNeutral)

    // Lists: a tap on an item closes the dialog and hands its index on.

    fun showChoiceDialog(context: Context, items: Array<out CharSequence?>, titleRes: Int, onItem: (Int) -> Unit, cancelRes: Int) {
        val builder = AlertDialog.Builder(context)
        text(context, titleRes)?.let { builder.setTitle(it) }
        builder.setItems(items) { _, which -> onItem(which) }
        cancelButton(context, builder, cancelRes)
        builder.show()
    }

    fun showChoice(context: Context, items: Array<out CharSequence?>, titleRes: Int, onItem: (Int) -> Unit, cancelRes: Int) =
        showChoiceDialog(context, items, titleRes, onItem, cancelRes)

    fun showItemsDialog(context: Context, items: Array<out CharSequence?>, titleRes: Int, onItem: (Int) -> Unit, cancelRes: Int) =
        showChoiceDialog(context, items, titleRes, onItem, cancelRes)

    fun showSingleChoice(context: Context, items: Array<out CharSequence?>, titleRes: Int, onItem: (Int) -> Unit, cancelRes: Int) =
        showChoiceDialog(context, items, titleRes, onItem, cancelRes)

    /** The items of the string array arrayRes. */
    fun showChoiceDialog(context: Context, arrayRes: Int, titleRes: Int, onItem: (Int?) -> Unit, cancelRes: Int) =
        showChoiceDialog(context, context.resources.getStringArray(arrayRes), titleRes, { which: Int -> onItem(which) }, cancelRes)

    fun showChoices(context: Context, arrayRes: Int, titleRes: Int, onItem: (Int) -> Unit, cancelRes: Int) =
        showChoiceDialog(context, context.resources.getStringArray(arrayRes), titleRes, onItem, cancelRes)

    /** The items of arrayRes with the item at checked marked as the current one. */
    fun showSingleChoice(context: Context, arrayRes: Int, titleRes: Int, checked: Int, onItem: (Int) -> Unit, cancelRes: Int) {
        val builder = AlertDialog.Builder(context)
        text(context, titleRes)?.let { builder.setTitle(it) }
        builder.setSingleChoiceItems(context.resources.getStringArray(arrayRes), checked) { dialog, which ->
            dialog.dismiss()
            onItem(which)
        }
        cancelButton(context, builder, cancelRes)
        builder.show()
    }

    fun showSingleChoiceDialog(context: Context, arrayRes: Int, titleRes: Int, checked: Int, onItem: (Int) -> Unit, cancelRes: Int) =
        showSingleChoice(context, arrayRes, titleRes, checked, onItem, cancelRes)

    /** The items of arrayRes and up to three buttons, each with its own action. */
    fun showRangeDialog(context: Context, arrayRes: Int, titleRes: Int, onItem: (Int) -> Unit, negativeRes: Int, onNegative: () -> Unit, neutralRes: Int, onNeutral: () -> Unit, positiveRes: Int, onPositive: (() -> Unit)?) {
        val builder = AlertDialog.Builder(context)
        text(context, titleRes)?.let { builder.setTitle(it) }
        builder.setItems(context.resources.getStringArray(arrayRes)) { _, which -> onItem(which) }
        text(context, negativeRes)?.let { builder.setNegativeButton(it) { _, _ -> onNegative() } }
        text(context, neutralRes)?.let { builder.setNeutralButton(it) { _, _ -> onNeutral() } }
        text(context, positiveRes)?.let { builder.setPositiveButton(it) { _, _ -> onPositive?.invoke() } }
        builder.show()
    }

    fun showListDialog(context: Context, adapter: ListAdapter, titleRes: Int, onItem: (Int) -> Unit, cancelRes: Int) =
        showAdapterListDialog(context, adapter, titleRes, -1, onItem, cancelRes)

    /** The rows of adapter, the row at checked (-1 for none) marked as the current one. */
    fun showAdapterListDialog(context: Context, adapter: ListAdapter, titleRes: Int, checked: Int, onItem: (Int) -> Unit, cancelRes: Int) {
        val builder = AlertDialog.Builder(context)
        text(context, titleRes)?.let { builder.setTitle(it) }
        builder.setSingleChoiceItems(adapter, checked) { dialog, which ->
            dialog.dismiss()
            onItem(which)
        }
        cancelButton(context, builder, cancelRes)
        builder.show()
    }

    /**
     * Rows of two lines, an item and its description, in rowLayout (whose text_value and
     * text_description views show them). The neutral button runs onNeutral; a long press on a row
     * calls onLongClick, which returns true when it used the press.
     */
    fun showDescribedListDialog(
        context: Context, items: Array<out CharSequence?>, descriptions: Array<out CharSequence?>, title: CharSequence?,
        rowLayout: Int, onItem: (Int) -> Unit, neutralRes: Int, onNeutral: (() -> Unit)?, cancelRes: Int,
        onLongClick: ((Int) -> Boolean)?
    ) = describedList(context, items, descriptions, title, rowLayout, intArrayOf(R.id.text_value, R.id.text_description), onItem, neutralRes, onNeutral, cancelRes, onLongClick)

    fun showListDialog(
        context: Context, items: Array<out CharSequence?>, descriptions: Array<out CharSequence?>, title: CharSequence?,
        rowLayout: Int, onItem: (Int) -> Unit, neutralRes: Int, onNeutral: (() -> Unit)?, cancelRes: Int,
        onLongClick: ((Int) -> Boolean)?
    ) = showDescribedListDialog(context, items, descriptions, title, rowLayout, onItem, neutralRes, onNeutral, cancelRes, onLongClick)

    fun showChoiceDialog(
        context: Context, items: Array<out CharSequence?>, descriptions: Array<out CharSequence?>, title: CharSequence?,
        rowLayout: Int, onItem: (Int) -> Unit, neutralRes: Int, onNeutral: () -> Unit, cancelRes: Int
    ) = showDescribedListDialog(context, items, descriptions, title, rowLayout, onItem, neutralRes, onNeutral, cancelRes, null)

    /** Two-line rows in the platform's two-line list row. */
    fun showListDialog(
        context: Context, items: Array<out CharSequence?>, descriptions: Array<out CharSequence?>, titleRes: Int,
        onItem: (Int) -> Unit, neutralRes: Int, onNeutral: () -> Unit, cancelRes: Int
    ) = describedList(
        context, items, descriptions, text(context, titleRes), android.R.layout.simple_list_item_2,
        intArrayOf(android.R.id.text1, android.R.id.text2), onItem, neutralRes, onNeutral, cancelRes, null
    )

    // Value input.

    /**
     * Shows initValue in layoutRes through callback. Set (positiveRes) hands the value read back
     * to onResult with DialogInterface.BUTTON_POSITIVE; the neutral button, when given, hands it
     * to onNeutral with BUTTON_NEUTRAL; cancel hands on nothing. The view clearId in the layout
     * empties the input field. The keyboard opens on the input field.
     */
    fun <T> showInputDialog(
        context: Context, title: CharSequence?, message: CharSequence?, layoutRes: Int, callback: InputDialogCallback<T>,
        positiveRes: Int, clearId: Int, initValue: T, onResult: (T?, Int) -> Unit, neutralRes: Int?, onNeutral: ((T?, Int) -> Unit)?
    ): Boolean = input(context, title, message, layoutRes, callback, positiveRes, clearId, initValue, onResult, neutralRes, onNeutral)

    fun <T> showInputDialog(
        context: Context, titleRes: Int, messageRes: Int, layoutRes: Int, callback: InputDialogCallback<T>,
        positiveRes: Int, clearId: Int, initValue: T, onResult: (T?, Int) -> Unit
    ): Boolean = input(context, text(context, titleRes), text(context, messageRes), layoutRes, callback, positiveRes, clearId, initValue, onResult, null, null)

    fun <T> showTextInputDialog(
        context: Context, titleRes: Int, messageRes: Int, layoutRes: Int, callback: InputDialogCallback<T>,
        positiveRes: Int, clearId: Int, initValue: T, onResult: (T?, Int) -> Unit
    ): Boolean = showInputDialog(context, titleRes, messageRes, layoutRes, callback, positiveRes, clearId, initValue, onResult)

    fun <T> showDialog(
        context: Context, titleRes: Int, messageRes: Int, layoutRes: Int, callback: InputDialogCallback<T>,
        positiveRes: Int, clearId: Int, initValue: T, onResult: (T?, Int) -> Unit, neutralRes: Int, onNeutral: ((T?, Int) -> Unit)?
    ): Boolean = input(context, text(context, titleRes), text(context, messageRes), layoutRes, callback, positiveRes, clearId, initValue, onResult, neutralRes, onNeutral)

    /**
     * A list of preset values with an "enter value" button (enterRes) that opens the input dialog
     * (inputTitleRes, inputMessageRes, layoutRes, callback...). A tap on a preset hands
     * (null, its index) to onResult; a value entered hands (value, BUTTON_POSITIVE), that is
     * index -1. The preset at selected is marked as the current one.
     */
    fun <T> showValueInput(
        context: Context, names: Array<out CharSequence?>, title: CharSequence?, enterRes: Int, inputTitleRes: Int, inputMessageRes: Int,
        layoutRes: Int, callback: InputDialogCallback<T>, positiveRes: Int, clearId: Int, initValue: T, selected: Int,
        onResult: (T?, Int) -> Unit
    ): Boolean {
        val builder = AlertDialog.Builder(context)
        builder.setSingleChoiceItems(names, if (selected in names.indices) selected else -1) { dialog, which ->
            dialog.dismiss()
            onResult(null, which)
        }
        return presets(context, builder, title, enterRes, inputTitleRes, inputMessageRes, layoutRes, callback, positiveRes, clearId, initValue, onResult)
    }

    /** As showValueInput, with the presets given as the rows of adapter. */
    fun <T> showWheelInputDialog(
        context: Context, adapter: ListAdapter, title: CharSequence?, enterRes: Int, inputTitleRes: Int, inputMessageRes: Int,
        layoutRes: Int, callback: InputDialogCallback<T>, positiveRes: Int, clearId: Int, initValue: T, selected: Int,
        onResult: (T?, Int) -> Unit
    ): Boolean {
        val builder = AlertDialog.Builder(context)
        builder.setSingleChoiceItems(adapter, if (selected in 0 until adapter.count) selected else -1) { dialog, which ->
            dialog.dismiss()
            onResult(null, which)
        }
        return presets(context, builder, title, enterRes, inputTitleRes, inputMessageRes, layoutRes, callback, positiveRes, clearId, initValue, onResult)
    }

    // Keyboard and text checks for dialogs the screens build themselves.

    /** Shows dialog with the keyboard open on editText. */
    fun showKeyboard(dialog: AlertDialog, editText: EditText) {
        dialog.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)
        dialog.show()
        editText.requestFocus()
    }

    fun showWithKeyboard(dialog: AlertDialog, editText: EditText) = showKeyboard(dialog, editText)

    /**
     * Shows dialog with the keyboard open on editText; its positive button is enabled only while
     * editText holds more than blanks.
     */
    fun blockOkButtonUntilTextValid(dialog: AlertDialog, editText: EditText) {
        showKeyboard(dialog, editText)
        val ok = dialog.getButton(AlertDialog.BUTTON_POSITIVE) ?: return
        ok.isEnabled = editText.text.isNotBlank()
        editText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit

            override fun afterTextChanged(s: Editable?) {
                ok.isEnabled = !s.isNullOrBlank()
            }
        })
    }

    // Hints: shown once per key.

    /**
     * Shows a hint the first time its key is used; OK then runs onOk. Once the hint has been
     * shown (the boolean preference key is true), onOk runs at once without a dialog.
     */
    fun showHintDialog(context: Context, preferences: SharedPreferences, title: CharSequence?, message: CharSequence?, key: String, onOk: (DialogInterface, Int) -> Unit) {
        val builder = AlertDialog.Builder(context)
        title?.let { builder.setTitle(it) }
        builder.setMessage(message)
        builder.setPositiveButton(android.R.string.ok) { dialog, which -> onOk(dialog, which) }
        builder.setNegativeButton(android.R.string.cancel, null)
        hint(builder, preferences, key) { dialog -> onOk(dialog, DialogInterface.BUTTON_POSITIVE) }
    }

    /**
     * A hint with its own buttons (neutralRes -1 for none), shown the first time its key is used.
     * Once shown, later calls show nothing and run the negative action, the one that dismisses it.
     */
    fun showHintDialog(
        context: Context, preferences: SharedPreferences, title: CharSequence?, message: CharSequence?, key: String,
        negativeRes: Int, onNegative: (DialogInterface, Int) -> Unit, neutralRes: Int, onNeutral: ((DialogInterface, Int) -> Unit)?,
        positiveRes: Int, onPositive: (DialogInterface, Int) -> Unit
    ) {
        val builder = AlertDialog.Builder(context)
        title?.let { builder.setTitle(it) }
        builder.setMessage(message)
        text(context, negativeRes)?.let { builder.setNegativeButton(it) { dialog, which -> onNegative(dialog, which) } }
        text(context, neutralRes)?.let { builder.setNeutralButton(it) { dialog, which -> onNeutral?.invoke(dialog, which) } }
        text(context, positiveRes)?.let { builder.setPositiveButton(it) { dialog, which -> onPositive(dialog, which) } }
        hint(builder, preferences, key) { dialog -> onNegative(dialog, DialogInterface.BUTTON_NEGATIVE) }
    }

    // The pieces the dialogs above share.

    /** The string of a resource, or null for -1 (none). */
    private fun text(context: Context, res: Int): CharSequence? = if (res == -1) null else context.getText(res)

    private fun showMessageText(context: Context, title: CharSequence?, message: CharSequence?, buttonRes: Int, onButton: (() -> Unit)?) {
        val builder = AlertDialog.Builder(context)
        title?.let { builder.setTitle(it) }
        builder.setMessage(message)
        text(context, buttonRes)?.let { builder.setPositiveButton(it) { _, _ -> onButton?.invoke() } }
        builder.show()
    }

    private fun showButtons(
        context: Context, title: CharSequence?, message: CharSequence?, positive: CharSequence?, onPositive: () -> Unit,
        negative: CharSequence?, onNegative: () -> Unit, neutral: CharSequence?, onNeutral: (() -> Unit)?
    ) {
        val builder = AlertDialog.Builder(context)
        title?.let { builder.setTitle(it) }
        builder.setMessage(message)
        positive?.let { builder.setPositiveButton(it) { _, _ -> onPositive() } }
        negative?.let { builder.setNegativeButton(it) { _, _ -> onNegative() } }
        neutral?.let { builder.setNeutralButton(it) { _, _ -> onNeutral?.invoke() } }
        builder.show()
    }

    private fun cancelButton(context: Context, builder: AlertDialog.Builder, cancelRes: Int) {
        text(context, cancelRes)?.let { builder.setNegativeButton(it, null) }
    }

    private fun describedList(
        context: Context, items: Array<out CharSequence?>, descriptions: Array<out CharSequence?>, title: CharSequence?,
        rowLayout: Int, rowIds: IntArray, onItem: (Int) -> Unit, neutralRes: Int, onNeutral: (() -> Unit)?, cancelRes: Int,
        onLongClick: ((Int) -> Boolean)?
    ) {
        val rows = items.indices.map { i ->
            mapOf("value" to items[i]?.toString(), "description" to descriptions.getOrNull(i)?.toString())
        }
        val adapter = SimpleAdapter(context, rows, rowLayout, arrayOf("value", "description"), rowIds)
        val builder = AlertDialog.Builder(context)
        title?.let { builder.setTitle(it) }
        builder.setAdapter(adapter) { _, which -> onItem(which) }
        text(context, neutralRes)?.let { builder.setNeutralButton(it) { _, _ -> onNeutral?.invoke() } }
        cancelButton(context, builder, cancelRes)
        val dialog = builder.show()
        if (onLongClick != null) {
            dialog.listView.setOnItemLongClickListener { _, _, position, _ -> onLongClick(position) }
        }
    }

    private fun <T> input(
        context: Context, title: CharSequence?, message: CharSequence?, layoutRes: Int, callback: InputDialogCallback<T>,
        positiveRes: Int, clearId: Int, initValue: T, onResult: (T?, Int) -> Unit, neutralRes: Int?, onNeutral: ((T?, Int) -> Unit)?
    ): Boolean {
        val view = LayoutInflater.from(context).inflate(layoutRes, null)
        callback.setValue(view, initValue)
        val edit = view.findViewById<EditText>(callback.getInputType())
        val clear = view.findViewById<View>(clearId)
        if (edit != null && clear != null) {
            TextViewHelper.setupClearButton(clear, edit)
        }
        val builder = AlertDialog.Builder(context)
        title?.let { builder.setTitle(it) }
        message?.let { builder.setMessage(it) }
        builder.setView(view)
        text(context, positiveRes)?.let { builder.setPositiveButton(it) { _, which -> onResult(callback.readValue(view), which) } }
        builder.setNegativeButton(android.R.string.cancel, null)
        if (neutralRes != null && onNeutral != null) {
            text(context, neutralRes)?.let { builder.setNeutralButton(it) { _, which -> onNeutral(callback.readValue(view), which) } }
        }
        val dialog = builder.create()
        if (edit != null) {
            showKeyboard(dialog, edit)
        } else {
            dialog.show()
        }
        return true
    }

    private fun <T> presets(
        context: Context, builder: AlertDialog.Builder, title: CharSequence?, enterRes: Int, inputTitleRes: Int, inputMessageRes: Int,
        layoutRes: Int, callback: InputDialogCallback<T>, positiveRes: Int, clearId: Int, initValue: T, onResult: (T?, Int) -> Unit
    ): Boolean {
        title?.let { builder.setTitle(it) }
        text(context, enterRes)?.let {
            builder.setNeutralButton(it) { _, _ ->
                input(context, text(context, inputTitleRes), text(context, inputMessageRes), layoutRes, callback, positiveRes, clearId, initValue, onResult, null, null)
            }
        }
        builder.setNegativeButton(android.R.string.cancel, null)
        builder.show()
        return true
    }

    private fun hint(builder: AlertDialog.Builder, preferences: SharedPreferences, key: String, whenShown: (DialogInterface) -> Unit) {
        if (preferences.getBoolean(key, false)) {
            whenShown(builder.create())
        } else {
            preferences.edit().putBoolean(key, true).apply()
            builder.show()
        }
    }
}

/*
 * Screen for editing the model text held in the shared `MarkerHelper.geometry`. `onCreate` loads
 * that text into the editor, showing a choice dialog first for models whose `flag` is false and
 * whose text does not start with "kml_". It then wires command views that add templates to the
 * editor, styles those same views with help text, and sets up a button that copies all the grammar
 * help to the clipboard. The menu saves, selects all, or clears the model. `saveModel` replaces
 * `MarkerHelper.geometry` with a fresh `ModelData` built from the edited text and resets
 * `MarkerHelper.isBusy`.
 */
package com.dorvodor.photographertools.common

import android.os.Bundle
import android.text.InputFilter
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import app.time.ClipboardHelper
import app.time.ColorHelper
import app.time.DialogHelper
import com.planitphoto.photo.StringUtils
import ephemeris.geo.ModelData
import text.StringFormatter

class ModelActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.input_model)
        this.setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        // Keeps the soft keyboard hidden when the screen opens, so the help panel is not covered
        // until the user taps the editor.
        this.window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN)

        val ab = this.supportActionBar
        if (ab != null) {
            ab.title = this.getString(R.string.text_edit_model)
            ab.setDisplayHomeAsUpEnabled(true)
            ab.setHomeButtonEnabled(true)
        }

        val modelText = this.findViewById<EditText>(R.id.edit_model)
        // Assigning a new array replaces any filters declared in the layout, so `LowerCaseFilter`
        // is the only input filter on the editor.
        modelText.filters = arrayOf<InputFilter>(LowerCaseFilter())

        // Called from the dialog's OK and Copy choices. It runs `update` on the model's own text,
        // then sets `flag` to true so the condition below is false on later openings and the
        // dialog is not shown again for this geometry.
        fun loadModelText() {
            val geometry = MarkerHelper.geometry!!
            geometry.update(geometry.text)
            geometry.flag = true
            modelText.setText(geometry.text)
        }

        // The dialog appears only when a model exists, its `flag` is still false, and its text
        // does not start with "kml_". A model that exists but fails this test goes straight into
        // the editor below. With no model, the editor stays empty.
        if(MarkerHelper.geometry != null && !MarkerHelper.geometry!!.flag && !MarkerHelper.geometry!!.text!!.startsWith("kml_")) {
            // Captured before any dialog choice runs `loadModelText`, so the Copy choice copies
            // the text as it was when the dialog was built, not the result of `update`.
            val txt = MarkerHelper.geometry!!.text
            var msg = this.getString(R.string.message_model_update_v2)
            val sampleCodeExplain = this.getString(R.string.message_model_update_v2_more)
            val cube = this.getString(R.string.help_model_update_v2_example_1)
            val cubeExplain = this.getString(R.string.message_model_update_v2_explain_1)
            val cylinder = this.getString(R.string.help_model_update_v2_example_2)
            val cylinderExplain = this.getString(R.string.message_model_update_v2_explain_2)
            val benefit = this.getString(R.string.message_model_update_v2_benefit)
            val shareCode = this.getString(R.string.message_model_update_review)

            val more = StringFormatter.format(sampleCodeExplain, cube, cubeExplain,
                                    cylinder, cylinderExplain, benefit, shareCode)
            // `trimIndent` drops the blank first and last lines and the common indent. For a
            // single-line message, the result is the message, two line breaks, then the formatted
            // explanation.
            msg = """
     $msg
     
     
     """.trimIndent() + more
            // Offers three choices. OK loads the model into the editor. Cancel closes the screen
            // without loading. Copy loads the model and also copies the captured text to the
            // clipboard.
            DialogHelper.showChoiceDialog(this, getString(R.string.title_model), msg, { loadModelText() }, R.string.button_ok,
                    { finish() }, R.string.action_cancel, {
                loadModelText()
                ClipboardHelper.copy(this, txt!!)
            }, R.string.button_copy_text)
        }
        else if (MarkerHelper.geometry != null) {
            modelText.setText(MarkerHelper.geometry!!.text)
        }

        // Unit and rotation templates use position 0, so they go at the start of the text. The
        // command templates below use -1, so they are appended and given a trailing space for the
        // arguments that follow.
        var insertText = getString(R.string.help_model_code_file_unit_meters)
        bindInsertButton(modelText, R.id.meters, 0, insertText)

        insertText = getString(R.string.help_model_code_file_unit_feet)
        bindInsertButton(modelText, R.id.feet, 0, insertText)

        insertText = getString(R.string.help_model_code_file_rotate)
        bindInsertButton(modelText, R.id.rotate_degree, 0, insertText)

        insertText = getString(R.string.help_model_code_vertex)
        bindInsertButton(modelText, R.id.vertex, -1, "$insertText ")

        insertText = getString(R.string.help_model_code_face)
        bindInsertButton(modelText, R.id.face, -1, "$insertText ")

        insertText = getString(R.string.help_model_code_line)
        bindInsertButton(modelText, R.id.line, -1, "$insertText ")

        insertText = getString(R.string.help_model_code_cylinder)
        bindInsertButton(modelText, R.id.cylinder_v2, -1, "$insertText ")

        insertText = getString(R.string.help_model_code_cone)
        bindInsertButton(modelText, R.id.cone_v2, -1, "$insertText ")

        insertText = getString(R.string.help_model_code_curved_cone)
        bindInsertButton(modelText, R.id.curved_cone_v2, -1, "$insertText ")

        insertText = getString(R.string.help_model_code_oblique_cone)
        bindInsertButton(modelText, R.id.oblique_cone_v2, -1, "$insertText ")

        insertText = getString(R.string.help_model_code_oblique_cylinder)
        bindInsertButton(modelText, R.id.oblique_cylinder_v2, -1, "$insertText ")

        insertText = getString(R.string.help_model_code_oblique_conical_frustum)
        bindInsertButton(modelText, R.id.oblique_conical_frustum_v2, -1, "$insertText ")

        insertText = getString(R.string.help_model_code_conical_frustum)
        bindInsertButton(modelText, R.id.conical_frustum_v2, -1, "$insertText ")

        insertText = getString(R.string.help_model_code_curved_frustum)
        bindInsertButton(modelText, R.id.curved_frustum_v2, -1, "$insertText ")

        insertText = getString(R.string.help_model_code_cube)
        bindInsertButton(modelText, R.id.cube_v2, -1, "$insertText ")

        insertText = getString(R.string.help_model_code_pyramid)
        bindInsertButton(modelText, R.id.pyramid_v2, -1, "$insertText ")

        insertText = getString(R.string.help_model_code_pyramidal_frustum)
        bindInsertButton(modelText, R.id.pyramidal_frustum_v2, -1, "$insertText ")

        insertText = getString(R.string.help_model_code_sphere)
        bindInsertButton(modelText, R.id.sphere_v2, -1, "$insertText ")

        insertText = getString(R.string.help_model_code_dome)
        bindInsertButton(modelText, R.id.dome_v2, -1, "$insertText ")

        insertText = getString(R.string.help_model_code_torus)
        bindInsertButton(modelText, R.id.torus_v2, -1, "$insertText ")

        insertText = getString(R.string.help_model_code_arch)
        bindInsertButton(modelText, R.id.arch_v2, -1, "$insertText ")

        insertText = getString(R.string.help_model_code_pagoda)
        bindInsertButton(modelText, R.id.pagoda_v2, -1, "$insertText ")

        insertText = getString(R.string.help_model_code_move)
        bindInsertButton(modelText, R.id.move_v2, -1, "$insertText ")

        insertText = getString(R.string.help_model_code_move_x)
        bindInsertButton(modelText, R.id.move_x_v2, -1, "$insertText ")

        insertText = getString(R.string.help_model_code_move_y)
        bindInsertButton(modelText, R.id.move_y_v2, -1, "$insertText ")

        insertText = getString(R.string.help_model_code_move_z)
        bindInsertButton(modelText, R.id.move_z_v2, -1, "$insertText ")

        insertText = getString(R.string.help_model_code_rotate)
        bindInsertButton(modelText, R.id.rotate_z, -1, "$insertText ")

        insertText = getString(R.string.help_model_code_rotate_x)
        bindInsertButton(modelText, R.id.rotate_x, -1, "$insertText ")

        insertText = getString(R.string.help_model_code_rotate_y)
        bindInsertButton(modelText, R.id.rotate_y, -1, "$insertText ")

        // These four templates are literal "kml_" commands rather than string resources. That is
        // the prefix that exempts a model from the dialog above.
        bindInsertButton(modelText, R.id.linestring, -1, "kml_linestring ")
        bindInsertButton(modelText, R.id.polygon, -1, "kml_polygon ")
        bindInsertButton(modelText, R.id.extended_line, -1, "kml_line ")
        bindInsertButton(modelText, R.id.double_circle, -1, "kml_circle ")
        // The sample template is appended without a trailing space, unlike the single commands
        // above.
        insertText = getString(R.string.help_model_cmd_sample_v2)
        bindInsertButton(modelText, R.id.sample, -1, insertText)

        // Used both to join each command to its grammar in the help texts and as the marker where
        // `highlightFirstText` starts colouring.
        val separator = getString(R.string.separator_colon)

        // The id passed here is the same view id that `bindInsertButton` wired above, so each view
        // both shows this styled help and inserts its template when clicked. The span for the
        // first word runs from 0 to the first space in `help`.
        fun bindCommandHelp(id: Int, help: String) {
            val txt = SpannableString(help)
            txt.setSpan(ForegroundColorSpan(ColorHelper.getColor(this, R.color.editable_value)), 0,
                    help.indexOf(" "), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

            // Scans left to right, restarting each search just past the previous match. For "a OR
            // b OR c", matches are found at index 1 and then 6. Each match gets its own span with
            // the fixed colour int, and the same is done for the Chinese separator.
            fun highlightAllText() {
                val orText = " OR "
                var i = 0
                var fr: Int
                while (true) {
                    fr = help.indexOf(orText, i)
                    if (fr == -1) break
                    txt.setSpan(ForegroundColorSpan(-3355444), fr, fr + orText.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                    i = fr + orText.length
                }

                val orText2 = " 或者 "
                i = 0
                while (true) {
                    fr = help.indexOf(orText2, i)
                    if (fr == -1) break
                    txt.setSpan(ForegroundColorSpan(-3355444), fr, fr + orText2.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                    i = fr + orText2.length
                }
            }
            // Colours from one character after the first separator occurrence to the end of the
            // string. For "v: x y z" with ":" at index 1, the span covers indices 2 to 8. Text
            // without the separator gets no span here.
            fun highlightFirstText() {
                val colon = separator
                val fr: Int = help.indexOf(colon)
                if (fr != -1) {
                    txt.setSpan(ForegroundColorSpan(-3355444), fr + 1, help.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                }
            }

            // The spans are laid down in this order on the same string, so a " OR " after the
            // separator is covered by both its own span and the tail span.
            highlightAllText()
            highlightFirstText()
            findViewById<TextView>(id).text = txt
        }

        // The vertex help is the command text alone, with no separator or grammar appended. The
        // vertex description fetched next is reused for both face and line.
        var cmdText = getString(R.string.help_model_cmd_vertex)
        bindCommandHelp(R.id.vertex, cmdText)

        cmdText = getString(R.string.help_model_cmd_face)
        var grammarText = getString(R.string.help_model_vertex_description)
        bindCommandHelp(R.id.face, "${cmdText}${separator}${grammarText}")

        cmdText = getString(R.string.help_model_cmd_line)
        bindCommandHelp(R.id.line, "${cmdText}${separator}${grammarText}")

        cmdText = getString(R.string.help_model_cmd_geometry_cube_v2)
        // Every shape below formats the same grammar resource with its own shape-specific argument
        // through `StringFormatter.format`. Only the command text and the argument change from
        // block to block.
        grammarText = getString(R.string.help_model_geometry_format)
        var formatted = getString(R.string.help_model_geometry_cube)
        bindCommandHelp(R.id.cube_v2, cmdText + separator + StringFormatter.format(grammarText, formatted))

        cmdText = getString(R.string.help_model_cmd_geometry_cylinder_v2)
        grammarText = getString(R.string.help_model_geometry_format)
        formatted = getString(R.string.help_model_geometry_cylinder)
        bindCommandHelp(R.id.cylinder_v2, cmdText + separator + StringFormatter.format(grammarText, formatted))

        cmdText = getString(R.string.help_model_cmd_geometry_oblique_cylinder_v2)
        grammarText = getString(R.string.help_model_geometry_format)
        formatted = getString(R.string.help_model_geometry_oblique_cylinder)
        bindCommandHelp(R.id.oblique_cylinder_v2, cmdText + separator + StringFormatter.format(grammarText, formatted))

        cmdText = getString(R.string.help_model_cmd_geometry_cone_v2)
        grammarText = getString(R.string.help_model_geometry_format)
        formatted = getString(R.string.help_model_geometry_cone)
        bindCommandHelp(R.id.cone_v2, cmdText + separator + StringFormatter.format(grammarText, formatted))

        cmdText = getString(R.string.help_model_cmd_geometry_curved_cone_v2)
        grammarText = getString(R.string.help_model_geometry_format)
        formatted = getString(R.string.help_model_geometry_curved_cone)
        bindCommandHelp(R.id.curved_cone_v2, cmdText + separator + StringFormatter.format(grammarText, formatted))

        cmdText = getString(R.string.help_model_cmd_geometry_oblique_cone_v2)
        grammarText = getString(R.string.help_model_geometry_format)
        formatted = getString(R.string.help_model_geometry_oblique_cone)
        bindCommandHelp(R.id.oblique_cone_v2, cmdText + separator + StringFormatter.format(grammarText, formatted))

        cmdText = getString(R.string.help_model_cmd_geometry_pyramid_v2)
        grammarText = getString(R.string.help_model_geometry_format)
        formatted = getString(R.string.help_model_geometry_pyramid)
        bindCommandHelp(R.id.pyramid_v2, cmdText + separator + StringFormatter.format(grammarText, formatted))

        cmdText = getString(R.string.help_model_cmd_geometry_conical_frustum_v2)
        grammarText = getString(R.string.help_model_geometry_format)
        formatted = getString(R.string.help_model_geometry_conical_frustum)
        bindCommandHelp(R.id.conical_frustum_v2, cmdText + separator + StringFormatter.format(grammarText, formatted))

        cmdText = getString(R.string.help_model_cmd_geometry_curved_conical_frustum_v2)
        grammarText = getString(R.string.help_model_geometry_format)
        formatted = getString(R.string.help_model_geometry_curved_conical_frustum)
        bindCommandHelp(R.id.curved_frustum_v2, cmdText + separator + StringFormatter.format(grammarText, formatted))

        cmdText = getString(R.string.help_model_cmd_geometry_oblique_conical_frustum_v2)
        grammarText = getString(R.string.help_model_geometry_format)
        formatted = getString(R.string.help_model_geometry_oblique_conical_frustum)
        bindCommandHelp(R.id.oblique_conical_frustum_v2, cmdText + separator + StringFormatter.format(grammarText, formatted))

        cmdText = getString(R.string.help_model_cmd_geometry_pyramidal_frustum_v2)
        grammarText = getString(R.string.help_model_geometry_format)
        formatted = getString(R.string.help_model_geometry_pyramidal_frustum)
        bindCommandHelp(R.id.pyramidal_frustum_v2, cmdText + separator + StringFormatter.format(grammarText, formatted))

        cmdText = getString(R.string.help_model_cmd_geometry_sphere_v2)
        grammarText = getString(R.string.help_model_geometry_format)
        formatted = getString(R.string.help_model_geometry_sphere)
        bindCommandHelp(R.id.sphere_v2, cmdText + separator + StringFormatter.format(grammarText, formatted))

        cmdText = getString(R.string.help_model_cmd_geometry_dome_v2)
        grammarText = getString(R.string.help_model_geometry_format)
        formatted = getString(R.string.help_model_geometry_dome)
        bindCommandHelp(R.id.dome_v2, cmdText + separator + StringFormatter.format(grammarText, formatted))

        cmdText = getString(R.string.help_model_cmd_geometry_torus_v2)
        grammarText = getString(R.string.help_model_geometry_format)
        formatted = getString(R.string.help_model_geometry_torus)
        bindCommandHelp(R.id.torus_v2, cmdText + separator + StringFormatter.format(grammarText, formatted))

        cmdText = getString(R.string.help_model_cmd_geometry_arch_v2)
        grammarText = getString(R.string.help_model_geometry_format)
        formatted = getString(R.string.help_model_geometry_arch)
        bindCommandHelp(R.id.arch_v2, cmdText + separator + StringFormatter.format(grammarText, formatted))

        cmdText = getString(R.string.help_model_cmd_geometry_padoga_v2)
        grammarText = getString(R.string.help_model_geometry_format)
        formatted = getString(R.string.help_model_geometry_pagoda)
        bindCommandHelp(R.id.pagoda_v2, cmdText + separator + StringFormatter.format(grammarText, formatted))

        cmdText = getString(R.string.help_model_cmd_geometry_move_v2)
        // The move grammar is read once and shared by move and its x, y and z variants. The
        // rotation and kml commands each fetch their own grammar.
        var grammarTextV2 = getString(R.string.help_model_geometry_move)
        bindCommandHelp(R.id.move_v2, cmdText + separator + grammarTextV2)

        cmdText = getString(R.string.help_model_cmd_geometry_move_x_v2)
        bindCommandHelp(R.id.move_x_v2, cmdText + separator + grammarTextV2)

        cmdText = getString(R.string.help_model_cmd_geometry_move_y_v2)
        bindCommandHelp(R.id.move_y_v2, cmdText + separator + grammarTextV2)

        cmdText = getString(R.string.help_model_cmd_geometry_move_z_v2)
        bindCommandHelp(R.id.move_z_v2, cmdText + separator + grammarTextV2)

        cmdText = getString(R.string.help_model_cmd_geometry_rotate_z)
        grammarTextV2 = getString(R.string.help_model_geometry_rotate_z)
        bindCommandHelp(R.id.rotate_z, cmdText + separator + grammarTextV2)

        cmdText = getString(R.string.help_model_cmd_geometry_rotate_x)
        grammarTextV2 = getString(R.string.help_model_geometry_rotate_x)
        bindCommandHelp(R.id.rotate_x, cmdText + separator + grammarTextV2)

        cmdText = getString(R.string.help_model_cmd_geometry_rotate_y)
        grammarTextV2 = getString(R.string.help_model_geometry_rotate_y)
        bindCommandHelp(R.id.rotate_y, cmdText + separator + grammarTextV2)

        cmdText = getString(R.string.help_model_cmd_kml_linestring)
        grammarTextV2 = getString(R.string.help_model_kml_linestring)
        bindCommandHelp(R.id.linestring, cmdText + separator + grammarTextV2)

        cmdText = getString(R.string.help_model_cmd_kml_polygon)
        grammarTextV2 = getString(R.string.help_model_kml_polygon)
        bindCommandHelp(R.id.polygon, cmdText + separator + grammarTextV2)

        cmdText = getString(R.string.help_model_cmd_kml_extended_line)
        grammarTextV2 = getString(R.string.help_model_kml_extended_line)
        bindCommandHelp(R.id.extended_line, cmdText + separator + grammarTextV2)

        cmdText = getString(R.string.help_model_cmd_kml_double_circle)
        grammarTextV2 = getString(R.string.help_model_kml_double_circle)
        bindCommandHelp(R.id.double_circle, cmdText + separator + grammarTextV2)

        // Walks the whole grammar view tree with `collectText` and copies the joined text. The
        // copy uses `MainActivity.shared.instance()` as the context instead of this activity.
        val copy = this.findViewById<Button>(R.id.copy_clipboard)
        copy.setOnClickListener {
            val sb = StringBuilder()
            val grammar = findViewById<ViewGroup>(R.id.grammar)
            collectText(grammar, sb)
            ClipboardHelper.copy(MainActivity.shared.instance(), sb.toString())
        }
    }

    /**
     * Depth-first walk that appends each `TextView`'s text, followed by a line break, in child
     * order. Buttons and edit fields count as `TextView`s here. Children with the listed unit, or
     * and rotate ids are skipped, and a skipped `ViewGroup` is not descended into.
     */
    private fun collectText(vg: ViewGroup, sb: StringBuilder) {
        val count = vg.childCount
        for (i in 0..count - 1) {
            val cv = vg.getChildAt(i)
            if (cv.id == R.id.unit || cv.id == R.id.meters || cv.id == R.id.or || cv.id == R.id.feet
                    || cv.id == R.id.rotate || cv.id == R.id.rotate_degree) continue
            if (cv is TextView) {
                sb.append(cv.text).append("\n")
            }
            else if (cv is ViewGroup) {
                collectText(cv, sb)
            }
        }
    }

    /**
     * On each click, the template is added to the editor's current `Editable` in place. If the
     * editor already holds text, a line break is put before the template. For example, appending
     * "sphere " to "cube 1 2 3" gives "cube 1 2 3\nsphere ". Position -1 appends; any other value
     * is used as the insert index.
     */
    private fun bindInsertButton(modelText: EditText, id: Int, position: Int, insertText: String) {
        this.findViewById<View>(id).setOnClickListener {
            var ad = modelText.text
            var txt = insertText
            if (ad != null) {
                if (ad.isNotEmpty()) {
                    txt = """
     
     $insertText
     """.trimIndent()
                }

                if (position == -1) {
                    ad.append(txt)
                } else {
                    ad.insert(position, txt)
                }
                // After the text is set again, the cursor moves to the end so the user can type
                // the arguments straight after the template.
                modelText.setText(ad)
                modelText.setSelection(ad.length)
            }
        }
    }

    /**
     * A missing model or missing model text counts as "". So after the delete action clears both
     * the model and the editor, this returns false and Home exits without a prompt.
     */
    private fun verifyModified(): Boolean {
        val model = MarkerHelper.geometry
        val modelText = if (model != null && model.text != null) model.text!! else ""
        val editedText = this.findViewById<EditText>(R.id.edit_model).text.toString()
        return !StringUtils.isEqual(modelText, editedText)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        val inflater = menuInflater
        inflater.inflate(R.menu.model, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Handle action bar item clicks here.

        when (item.itemId) {
            // Home asks before leaving only when the editor differs from the stored model. Save
            // stores the edits and closes; No closes and discards them.
            android.R.id.home -> if (verifyModified()) {
                DialogHelper.showConfirmDialog(this, R.string.title_save_confirmation, R.string.message_prompt_save_changes, {
                    saveModel()
                    finish()
                }, R.string.action_save, { finish() }, R.string.button_no)
            } else {
                finish()
            }
            // Done saves without asking and closes, even if nothing changed.
            R.id.menu_done -> {
                saveModel()
                finish()
            }
            R.id.menu_select_all -> {
                val modelText = this.findViewById<EditText>(R.id.edit_model)
                modelText.requestFocus()
                modelText.selectAll()
            }
            // Clearing discards the shared model at once and empties the editor. Cancel does
            // nothing. The change is not undone if the user then leaves without saving.
            R.id.menu_delete -> {
                DialogHelper.showConfirmDialog(this, R.string.title_clear_model, R.string.message_clear_model, {
                    MarkerHelper.geometry = null
                    this.findViewById<EditText>(R.id.edit_model).setText("")
                }, R.string.action_clear, {}, R.string.action_cancel)
            }
        }

        // Every item, including the ones handled above, still falls through to the superclass, and
        // its result is returned.
        return super.onOptionsItemSelected(item)
    }

    /**
     * Builds a fresh `ModelData` rather than editing the shared one. It carries over `flag`, which
     * defaults to true when no model exists so the dialog will not show for it, and `value`, which
     * defaults to 0.0. It then feeds the edited text to `update` and publishes the object through
     * `MarkerHelper.geometry`. For example, saving after a delete gives a model with `flag` true
     * and `value` 0.0.
     */
    private fun saveModel() {
        val geometry = ModelData()
        geometry.flag = MarkerHelper.geometry == null || MarkerHelper.geometry!!.flag
        geometry.value = if (MarkerHelper.geometry != null) MarkerHelper.geometry!!.value else 0.0
        val modelText = this.findViewById<EditText>(R.id.edit_model)
        geometry.update(modelText.text.toString())
        MarkerHelper.geometry = geometry
        MarkerHelper.geometry!!.flag = geometry.flag
        // Cleared as the last step of every save, after the new geometry is in place.
        MarkerHelper.isBusy = false
    }
}

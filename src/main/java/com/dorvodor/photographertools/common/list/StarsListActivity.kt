/*
 * Builds the rows of one of two catalogues, chosen by EXTRA_RESULT_TYPE, and shows them in a
 * single-choice list. It marks and scrolls to the row it was given, and answers a tap with that
 * row's index and the same type.
 */
package com.dorvodor.photographertools.common.list

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.ListView
import android.widget.SimpleAdapter
import androidx.appcompat.app.AppCompatActivity
import app.ephemeris.AngleFormatter
import app.ephemeris.CatalogStore
import app.ephemeris.ResultType
import celestial.CatalogReader
import celestial.CelestialEvent
import com.dorvodor.photographertools.common.IdRes
import com.dorvodor.photographertools.common.LayoutRes
import com.planitphoto.photo.StringUtils

/**
 * The list to choose a star (EXTRA_RESULT_TYPE Stars: the bundled catalogue, in its order) or a
 * meteor shower (MeteorShower: CatalogStore's showers) from. The row at EXTRA_RESULT_INDEX is
 * marked; a tap answers RESULT_OK with the row's index and the type.
 */
class StarsListActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        title = intent.getCharSequenceExtra("EXTRA_TITLE")
        val type = intent.getIntExtra("EXTRA_RESULT_TYPE", -1)
        // Any type other than MeteorShower, even the missing-extra default of -1, lists the stars.
        val rows = if (type == ResultType.MeteorShower.ordinal) meteorShowerRows() else starRows()
        val list = ListView(this)
        list.choiceMode = ListView.CHOICE_MODE_SINGLE
        list.adapter = SimpleAdapter(
            this, rows, LayoutRes.row_two_lines_left, arrayOf("value", "description"), intArrayOf(IdRes.text_value, IdRes.text_description)
        )
        val selected = intent.getIntExtra("EXTRA_RESULT_INDEX", -1)
        // An index outside the rows, such as the default -1, marks nothing. setSelection scrolls
        // the marked row into view.
        if (selected in rows.indices) {
            list.setItemChecked(selected, true)
            list.setSelection(selected)
        }
        // The type is sent back unchanged, so the caller knows which catalogue the index counts
        // in.
        list.setOnItemClickListener { _, _, position, _ ->
            setResult(Activity.RESULT_OK, Intent().putExtra("EXTRA_RESULT_INDEX", position).putExtra("EXTRA_RESULT_TYPE", type))
            finish()
        }
        setContentView(list)
    }

    private fun starRows(): List<Map<String, String>> = CatalogReader.readStars(this).map {
        mapOf("value" to starName(it), "description" to AngleFormatter.describe(it))
    }

    /**
     * The star's name comes from the first source that has one: the string resource when its id is
     * positive, then the trimmed designation, then "HIP" with the star's hipNumber.
     */
    private fun starName(star: CelestialEvent): String = when {
        star.nameRes() > 0 -> getString(star.nameRes())
        !star.designation().isNullOrBlank() -> star.designation()!!.trim()
        else -> "HIP ${star.hipNumber()}"
    }

    /**
     * The description gives the start month/day, a dash, the end month/day, then "ZHR" with the
     * value as StringUtils.formatZhr writes it.
     */
    private fun meteorShowerRows(): List<Map<String, String>> = CatalogStore.getInstance().getMeteorShowers().map {
        mapOf(
            "value" to getString(it.nameRes()),
            "description" to String.format("%d/%d – %d/%d, ZHR %s", it.startMonth(), it.startDay(), it.endMonth(), it.endDay(), StringUtils.formatZhr(it.zhr()))
        )
    }
}

package com.dorvodor.photographertools.common.list

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.ListView
import android.widget.SimpleAdapter
import androidx.appcompat.app.AppCompatActivity
import com.planitphoto.photo.StringUtils

/**
 * The known exposure values to choose from: typical scenes and their EV at ISO 100. A tap answers
 * RESULT_OK with the row's index (EXTRA_RESULT_INDEX) in the list of toItems(getExposureValues).
 */
class ExposureValueListActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        title = intent.getCharSequenceExtra("EXTRA_TITLE")
        val rows = toItems(getExposureValues(this), null)
        val list = ListView(this)
        list.adapter = SimpleAdapter(this, rows, android.R.layout.simple_list_item_2, arrayOf("ev", "description"), intArrayOf(android.R.id.text1, android.R.id.text2))
        list.setOnItemClickListener { _, _, position, _ ->
            setResult(Activity.RESULT_OK, Intent().putExtra("EXTRA_RESULT_INDEX", position))
            finish()
        }
        setContentView(list)
    }

    companion object {
        /** "EV|scene" entries, brightest first (EVs of the standard exposure table, ISO 100). */
        fun getExposureValues(context: Context): Array<String> = arrayOf(
            "16|Light sand or snow in full sunlight",
            "15|Full or slightly hazy sunlight, distinct shadows",
            "15|Full moon (the moon itself)",
            "14|Hazy sunlight, soft shadows",
            "13|Cloudy bright, no shadows",
            "12|Heavy overcast",
            "10|Landscapes and skylines just after sunset",
            "8|Brightly lit street scenes",
            "5|Home interiors at night, average light",
            "-2|Landscape under a full moon",
        )

        /**
         * One row per entry: "ev_value" the entry as it is (its first field the EV), "ev" and
         * "description" its two fields. A [filter] keeps the entries whose scene contains it.
         */
        fun toItems(evs: Array<String>, filter: String?): List<Map<String, Any?>> = evs
            .filter { filter == null || it.substringAfter("|").contains(filter, true) }
            .map {
                mapOf(
                    "ev_value" to it,
                    "ev" to "EV " + StringUtils.formatNumber(StringUtils.s2d(it.substringBefore("|"))),
                    "description" to it.substringAfter("|"),
                )
            }
    }
}

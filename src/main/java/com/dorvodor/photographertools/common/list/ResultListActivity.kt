package com.dorvodor.photographertools.common.list

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.ListView
import android.widget.SimpleAdapter
import androidx.appcompat.app.AppCompatActivity
import app.ephemeris.ResultType
import app.ephemeris.SequenceState
import app.ephemeris.SkyCache
import app.ephemeris.TideSearchState
import app.time.DateFormatter
import astro.ResultKeys
import com.dorvodor.photographertools.common.IdRes
import com.dorvodor.photographertools.common.LayoutRes
import time.TimeUtils

/**
 * The list of an ephemeris page's results, one row per result with its date and time: the Milky
 * Way seeker's transits (EXTRA_RESULT_TYPE MilkyWaySeeker), the sequence's shots (Sequence) or the
 * tides found (TideSearch).
 * EXTRA_TITLE and EXTRA_SUB_TITLE head it; the row at EXTRA_RESULT_INDEX is marked. A tap answers
 * RESULT_OK with the row's index and the type.
 */
class ResultListActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        title = intent.getCharSequenceExtra("EXTRA_TITLE")
        supportActionBar?.subtitle = intent.getCharSequenceExtra("EXTRA_SUB_TITLE")
        val type = intent.getIntExtra("EXTRA_RESULT_TYPE", -1)
        val results = when (type) {
            ResultType.MilkyWaySeeker.ordinal -> SkyCache.transits.results()
            ResultType.Sequence.ordinal -> SequenceState.list
            ResultType.TideSearch.ordinal -> TideSearchState.result.results
            else -> null
        } ?: emptyList()
        val rows = results.mapIndexed { index, result ->
            val time = result?.get(ResultKeys.timeKey()) as Long?
            mapOf(
                "value" to DateFormatter.formatDateAndTime(this, time, TimeUtils.timeZone).toString(),
                "description" to DateFormatter.formatWeekday(time?.let { TimeUtils.now().apply { timeInMillis = it } }).toString() + " #" + (index + 1)
            )
        }
        val list = ListView(this)
        list.choiceMode = ListView.CHOICE_MODE_SINGLE
        list.adapter = SimpleAdapter(
            this, rows, LayoutRes.row_two_lines_left, arrayOf("value", "description"), intArrayOf(IdRes.text_value, IdRes.text_description)
        )
        val selected = intent.getIntExtra("EXTRA_RESULT_INDEX", -1)
        if (selected in rows.indices) {
            list.setItemChecked(selected, true)
            list.setSelection(selected)
        }
        list.setOnItemClickListener { _, _, position, _ ->
            setResult(Activity.RESULT_OK, Intent().putExtra("EXTRA_RESULT_INDEX", position).putExtra("EXTRA_RESULT_TYPE", type))
            finish()
        }
        setContentView(list)
    }
}

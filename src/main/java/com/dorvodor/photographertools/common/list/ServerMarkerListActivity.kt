package com.dorvodor.photographertools.common.list

import android.app.Activity
import android.os.Bundle
import android.widget.ListView
import android.widget.SimpleAdapter
import androidx.appcompat.app.AppCompatActivity
import app.admin.ParseUtils
import com.dorvodor.photographertools.common.MainActivity
import com.parse.ParseObject
import com.planitphoto.photo.entity.Marker

/**
 * The user's published markers (handed over by setMarkers before the start), one row each with
 * its name and description. A tap moves the main map to the marker and answers RESULT_OK.
 */
class ServerMarkerListActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        title = intent.getCharSequenceExtra("EXTRA_TITLE")
        val shown = markers
        val rows = shown.map { mapOf("name" to (it.name ?: ""), "description" to (it.description ?: "")) }
        val list = ListView(this)
        list.adapter = SimpleAdapter(this, rows, android.R.layout.simple_list_item_2, arrayOf("name", "description"), intArrayOf(android.R.id.text1, android.R.id.text2))
        list.setOnItemClickListener { _, _, position, _ ->
            val marker = shown[position]
            MainActivity.map?.easeTo(marker.latitude, marker.longitude, -1f, -1f, -1f)
            setResult(Activity.RESULT_OK)
            finish()
        }
        setContentView(list)
    }

    companion object {
        private var markers: List<Marker> = emptyList()

        fun setMarkers(objects: List<ParseObject?>) {
            markers = objects.filterNotNull().map { ParseUtils.toMarker(it) }
        }
    }
}

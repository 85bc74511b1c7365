package com.dorvodor.photographertools.common

import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ListView
import app.ephemeris.CatalogStore
import time.TimeUtils
import java.util.Calendar

/**
 * The events panel (the drawer's events row): the sky events to come this year and next at the
 * location, each with its date, over the main screen. A tap sets the app clock to the event and
 * closes the panel.
 */
class EventsPanel(private val activity: MainActivity) {
    private var list: ListView? = null

    fun show() {
        val year = TimeUtils.now().get(Calendar.YEAR)
        val now = TimeUtils.nowMillis()
        val events = (CatalogStore.yearEvents(activity.center, year).orEmpty() + CatalogStore.yearEvents(activity.center, year + 1).orEmpty())
            .filter { it.time != null && it.time >= now }
        val view = list ?: ListView(activity).also {
            it.setBackgroundColor(Color.WHITE)
            activity.findViewById<ViewGroup>(android.R.id.content).addView(it)
            list = it
        }
        view.adapter = ArrayAdapter(activity, android.R.layout.simple_list_item_1,
            events.map { "" + EventFormatter.formatEventTime(activity, it) + "  " + EventFormatter.getEventLabel(activity, it) })
        view.setOnItemClickListener { _, _, position, _ ->
            view.visibility = View.GONE
            TimeUtils.setTime(events[position].time!!, true)
        }
        view.visibility = View.VISIBLE
    }

    fun isActive(): Boolean = list?.visibility == View.VISIBLE
}

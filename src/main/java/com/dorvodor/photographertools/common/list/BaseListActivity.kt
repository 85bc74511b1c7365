package com.dorvodor.photographertools.common.list

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import v2.b_2
import w2.a_2

/**
 * A screen of result rows in a list, with a header and a chart above it. The layout is the
 * subclass's; its list is the first RecyclerView in it.
 */
abstract class BaseListActivity : AppCompatActivity() {

    abstract fun createResultAdapter(): a_2<*>?

    abstract fun getItemSubtitle(position: Int): String?

    abstract fun onLoadData()

    abstract fun getLayoutResId(): Int

    open fun setupResultHeader() {}

    /** Builds the list's adapter and attaches it. */
    open fun setupChart() {}

    open fun setupActionBar(actionBar: ActionBar) {}

    open fun updateChart() {}

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(getLayoutResId())
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        onLoadData()
        setupResultHeader()
        setupChart()
        updateChart()
    }

    /**
     * Rows from maps, as SimpleAdapter makes them: the value of keys[i] goes into the TextView
     * with id ids[i].
     */
    fun buildAdapter(data: List<Map<String, Any>>, layout: Int, keys: Array<String>, ids: IntArray): a_2<*>? {
        return a_2(data, layout) { view, item ->
            for (i in keys.indices) {
                view.findViewById<TextView>(ids[i])?.text = item[keys[i]]?.toString() ?: ""
            }
        }
    }

    fun attachAdapter(adapter: b_2) {
        val list = findList(window.decorView) ?: return
        list.layoutManager = LinearLayoutManager(this)
        list.adapter = adapter
    }

    private fun findList(view: View): RecyclerView? {
        if (view is RecyclerView) return view
        if (view is ViewGroup) {
            for (i in 0 until view.childCount) {
                findList(view.getChildAt(i))?.let { return it }
            }
        }
        return null
    }
}

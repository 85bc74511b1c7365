/*
 * Stand-in for the navigation-drawer library that the first commit names only by obfuscated
 * names (e3.c_2: the built drawer, its rows addressed by identifier, and c_2.a_2: the row-click
 * listener). Works over androidx DrawerLayout, ActionBarDrawerToggle and RecyclerView. Written
 * from its callers (app.drawer.DrawerController, DrawerItemClickListener); not the library's
 * code.
 */
package e3

import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.drawerlayout.widget.DrawerLayout
import androidx.recyclerview.widget.RecyclerView
import f3.e_2
import h3.j_2
import i3.b_2

class c_2 internal constructor(
    private val drawerLayout: DrawerLayout,
    private val slider: View,
    list: RecyclerView,
    private val toggle: ActionBarDrawerToggle
) {
    /** Told of a tap on a row, with the row's view, position and item. */
    interface a_2 {
        fun a(view: View, position: Int, drawerItem: b_2): Boolean
    }

    private val items = ArrayList<b_2>()
    private val adapter = RowAdapter()
    private var selectedIdentifier = -1L
    private var itemClickListener: a_2? = null

    init {
        list.adapter = adapter
    }

    /** Closes the drawer. */
    fun b() {
        drawerLayout.closeDrawer(slider)
    }

    /** Closes the drawer. */
    fun r() {
        drawerLayout.closeDrawer(slider)
    }

    /** Whether the drawer is open. */
    fun p(): Boolean = drawerLayout.isDrawerOpen(slider)

    /** Removes every row. */
    fun s() {
        items.clear()
        adapter.notifyDataSetChanged()
    }

    /** Adds rows at the end. */
    fun a(vararg drawerItems: b_2) {
        val start = items.size
        items.addAll(drawerItems)
        adapter.notifyItemRangeInserted(start, drawerItems.size)
    }

    /** Replaces the name of the row with this identifier. */
    fun I(identifier: Long, name: e_2) {
        val index = indexOf(identifier)
        val item = if (index >= 0) items[index] else null
        if (item is j_2) {
            item.name = name
            adapter.notifyItemChanged(index)
        }
    }

    /** Replaces the badge of the row with this identifier. */
    fun F(identifier: Long, badge: e_2) {
        val index = indexOf(identifier)
        val item = if (index >= 0) items[index] else null
        if (item is j_2) {
            item.badge = badge
            adapter.notifyItemChanged(index)
        }
    }

    /** Removes the row with this identifier, if there is one. */
    fun t(identifier: Long) {
        val index = indexOf(identifier)
        if (index >= 0) {
            items.removeAt(index)
            adapter.notifyItemRemoved(index)
        }
    }

    /** Marks the row with this identifier as selected, and taps it when fireOnClick is set. */
    fun B(identifier: Long, fireOnClick: Boolean) {
        selectedIdentifier = identifier
        adapter.notifyDataSetChanged()
        val index = indexOf(identifier)
        if (fireOnClick && index >= 0) {
            itemClickListener?.a(slider, index, items[index])
        }
    }

    /** The toggle that shows the drawer indicator on the toolbar. */
    fun c(): ActionBarDrawerToggle = toggle

    /** Sets what a tap on the toolbar's navigation button does while the drawer indicator is off. */
    fun A(listener: ((View) -> Boolean)?) {
        toggle.toolbarNavigationClickListener = if (listener != null) View.OnClickListener { v -> listener(v) } else null
    }

    fun h(): DrawerLayout = drawerLayout

    /** Sets the listener told of row taps. */
    fun y(listener: a_2?) {
        itemClickListener = listener
    }

    private fun indexOf(identifier: Long): Int = items.indexOfFirst { it.identifier == identifier }

    private inner class RowAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        // One view type per row class; the first row of a class makes the views for that type.
        private val viewTypes = HashMap<Class<*>, Int>()
        private val makers = HashMap<Int, b_2>()

        override fun getItemCount(): Int = items.size

        override fun getItemViewType(position: Int): Int {
            val item = items[position]
            val type = viewTypes.getOrPut(item.javaClass) { viewTypes.size }
            makers.getOrPut(type) { item }
            return type
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
            object : RecyclerView.ViewHolder(makers.getValue(viewType).createView(parent)) {}

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val item = items[position]
            item.bindView(holder.itemView, item.identifier == selectedIdentifier)
            if (item is j_2) {
                holder.itemView.setOnClickListener { view ->
                    val at = holder.adapterPosition
                    if (at != RecyclerView.NO_POSITION) {
                        val tapped = items[at]
                        if (tapped.isSelectable) {
                            selectedIdentifier = tapped.identifier
                            notifyDataSetChanged()
                        }
                        itemClickListener?.a(view, at, tapped)
                    }
                }
            } else {
                holder.itemView.setOnClickListener(null)
                holder.itemView.isClickable = false
            }
        }
    }
}

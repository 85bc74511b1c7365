/*
 * Stand-in for the navigation-drawer library that the first commit names only by obfuscated
 * names (i3.b_2: a drawer row). Small working replacement over androidx DrawerLayout and
 * RecyclerView, written from its callers (app.drawer.DrawerController, DrawerItemClickListener);
 * not the library's code.
 */
package i3

import android.view.View
import android.view.ViewGroup

/**
 * One row of the drawer list, found again by its identifier. The drawer makes the row's view with
 * createView and fills it with bindView.
 */
interface b_2 {
    val identifier: Long

    /** Whether the row can be shown as the selected one. */
    val isSelectable: Boolean

    fun createView(parent: ViewGroup): View

    fun bindView(view: View, selected: Boolean)
}

/*
 * Stand-in for the navigation-drawer library that the first commit names only by obfuscated
 * names (h3.g_2: a divider line between drawer rows). Written from its caller
 * (app.drawer.DrawerController); not the library's code.
 */
package h3

import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import i3.b_2

class g_2 : b_2 {
    override var identifier: Long = -1L
        private set
    override val isSelectable: Boolean = false

    fun withIdentifier(identifier: Long): g_2 {
        this.identifier = identifier
        return this
    }

    override fun createView(parent: ViewGroup): View {
        val view = View(parent.context)
        val metrics = parent.resources.displayMetrics
        val height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1f, metrics).toInt().coerceAtLeast(1)
        val margin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8f, metrics).toInt()
        view.layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height).apply {
            topMargin = margin
            bottomMargin = margin
        }
        view.setBackgroundColor(0x1F000000)
        return view
    }

    override fun bindView(view: View, selected: Boolean) {
    }
}

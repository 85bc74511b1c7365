// Stand-in: FastAdapter's item adapter (IAdapter / ItemAdapter) under the obfuscated name w2.a_2
// that the first commit names: the rows' items, the layout each row is inflated from and how an
// item fills its row.
package w2

import android.view.View

@Suppress("ClassName")
open class a_2<Item : Any>(val items: List<Item>, val layoutRes: Int, private val binder: (View, Item) -> Unit) {
    fun bindItem(view: View, position: Int) {
        binder(view, items[position])
    }
}

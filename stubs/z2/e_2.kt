// Stand-in: FastAdapter's OnBindViewHolderListenerImpl under the obfuscated name z2.e_2 that the
// first commit names; a (onBindViewHolder) fills the row from its item.
package z2

import androidx.recyclerview.widget.RecyclerView
import v2.b_2

@Suppress("ClassName")
open class e_2 {
    open fun a(viewHolder: RecyclerView.ViewHolder, position: Int, payloads: MutableList<Any>) {
        (viewHolder as? b_2.Holder)?.bind(position)
    }
}

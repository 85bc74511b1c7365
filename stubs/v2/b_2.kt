// Stand-in: FastAdapter (the RecyclerView adapter over an item adapter) under the obfuscated name
// v2.b_2 that the first commit names: V is FastAdapter.with(adapter), Z sets the
// onBindViewHolder listener, a0 the click listener and b0 the long-click listener.
package v2

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import w2.a_2
import z2.e_2

/**
 * Every row inflates the item adapter's one layout and is filled through the bind listener, which
 * by default calls Holder.bind; click and long-click callbacks get the row's item and position,
 * and rows that have no position are skipped.
 */
@Suppress("ClassName", "FunctionName")
class b_2(private val adapter: a_2<*>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    private var bindListener = e_2()
    private var clickListener: ((View?, a_2<*>, Any, Int) -> Boolean)? = null
    private var longClickListener: ((View?, a_2<*>, Any, Int) -> Boolean)? = null

    inner class Holder(view: View) : RecyclerView.ViewHolder(view) {
        fun bind(position: Int) {
            adapter.bindItem(itemView, position)
        }
    }

    override fun getItemCount(): Int = adapter.items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val holder = Holder(LayoutInflater.from(parent.context).inflate(adapter.layoutRes, parent, false))
        holder.itemView.setOnClickListener { v ->
            val position = holder.adapterPosition
            if (position != RecyclerView.NO_POSITION) clickListener?.invoke(v, adapter, adapter.items[position], position)
        }
        holder.itemView.setOnLongClickListener { v ->
            val position = holder.adapterPosition
            position != RecyclerView.NO_POSITION &&
                    longClickListener?.invoke(v, adapter, adapter.items[position], position) == true
        }
        return holder
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        bindListener.a(holder, position, mutableListOf())
    }

    fun Z(listener: e_2) {
        bindListener = listener
    }

    fun a0(listener: (View?, a_2<*>, Any, Int) -> Boolean) {
        clickListener = listener
    }

    fun b0(listener: (View?, a_2<*>, Any, Int) -> Boolean) {
        longClickListener = listener
    }

    companion object {
        @JvmStatic
        fun V(adapter: a_2<*>): b_2 = b_2(adapter)
    }
}

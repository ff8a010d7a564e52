/*
 * Shows Row entries as item_booking cards in a RecyclerView, copying each Row's four texts into
 * its card and passing a tapped card's Row to onTap.
 */
package `in`.dando.app

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

internal class RowAdapter(private val onTap: (Row) -> Unit) : RecyclerView.Adapter<RowAdapter.VH>() {
    private var items = emptyList<Row>()

    /**
     * Swaps in the caller's list and redraws every card at once.
     */
    fun submit(l: List<Row>) {
        items = l
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(p: ViewGroup, t: Int): VH =
        VH(LayoutInflater.from(p.context).inflate(R.layout.item_booking, p, false))

    override fun getItemCount() = items.size

    override fun onBindViewHolder(h: VH, i: Int) {
        val r = items[i]
        h.tag.text = r.tag
        h.route.text = r.route
        h.sub.text = r.sub
        h.fare.text = r.fare
        // Rebinding replaces the listener, so a recycled card reports the Row it shows now.
        h.itemView.setOnClickListener { onTap(r) }
    }

    class VH(v: View) : RecyclerView.ViewHolder(v) {
        val tag: TextView = v.findViewById(R.id.tag)
        val route: TextView = v.findViewById(R.id.route)
        val sub: TextView = v.findViewById(R.id.sub)
        val fare: TextView = v.findViewById(R.id.fare)
    }
}

/*
 * Shows trip options as cards in a RecyclerView, with one highlighted card and at most one badge
 * per card. Callers push a new list through submit, which picks out the cheapest and earliest trip
 * ids and moves the highlight to the first trip. Tapping a card only passes its trip to onSelect;
 * the highlight moves only when the caller then calls select.
 */
package `in`.dando.app

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.card.MaterialCardView

class OptionAdapter(private val onSelect: (Trip) -> Unit) :
    RecyclerView.Adapter<OptionAdapter.VH>() {

    private var items: List<Trip> = emptyList()
    private var pickupText: String = ""
    /**
     * -1 stands for no trip, which is what every id field holds after an empty list is submitted.
     */
    private var selectedId: Int = -1
    private var cheapest = -1
    private var earliest = -1

    fun submit(list: List<Trip>, pickup: String) {
        items = list; pickupText = pickup
        cheapest = list.minByOrNull { it.price }?.id ?: -1
        // Trips with no departure are skipped, so if none has one, earliest stays -1 and no card
        // is marked Quickest.
        earliest = list.filter { it.departure != null }
            .minByOrNull { it.departure!!.time }?.id ?: -1
        selectedId = list.firstOrNull()?.id ?: -1
        notifyDataSetChanged()
    }

    /**
     * Rebinding every row redraws both the old and the new card's stroke; selecting the id already
     * chosen does nothing.
     */
    fun select(id: Int) { if (id != selectedId) { selectedId = id; notifyDataSetChanged() } }

    class VH(v: View) : RecyclerView.ViewHolder(v) {
        val card: MaterialCardView = v as MaterialCardView
        val icon: ImageView = v.findViewById(R.id.icon)
        val title: TextView = v.findViewById(R.id.title)
        val badge: TextView = v.findViewById(R.id.badge)
        val times: TextView = v.findViewById(R.id.times)
        val route: TextView = v.findViewById(R.id.route)
        val match: TextView = v.findViewById(R.id.match)
        val price: TextView = v.findViewById(R.id.price)
        val seats: TextView = v.findViewById(R.id.seats)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        VH(LayoutInflater.from(parent.context).inflate(R.layout.item_option, parent, false))

    override fun getItemCount() = items.size

    override fun onBindViewHolder(h: VH, pos: Int) {
        val t = items[pos]
        val ctx = h.itemView.context

        h.icon.setImageResource(Util.vehicleIcon(t.vehicle))
        h.title.text = t.vehicle

        // The first true case wins, so a live trip that is also the cheapest shows only LIVE;
        // price and speed badges need at least two trips to compare.
        val badge = when {
            t.live -> "LIVE"
            t.detourKm != null && t.detourKm < 0.5 -> "On your route"
            // A case-insensitive substring test: pickup "ameer" matches origin "Ameerpet".
            pickupText.isNotBlank() && t.origin.contains(pickupText, true) -> "Pickup match"
            t.id == cheapest && items.size > 1 -> "Best price"
            t.id == earliest && items.size > 1 -> "Quickest"
            else -> ""
        }
        h.badge.text = badge
        h.badge.visibility = if (badge.isEmpty()) View.GONE else View.VISIBLE

        h.times.text = "Departs ${Util.time(t.departure)}" +
            (Util.dropBy(t)?.let { "  |  Drop by $it" } ?: "")
        h.route.text = "${Util.day(t.departure)}  |  ${t.origin} > ${t.destination}"

        if (t.detourKm == null) {
            h.match.visibility = View.GONE
        } else {
            h.match.visibility = View.VISIBLE
            // withinDetour alone sets the wording and colour; the distance is rounded to one
            // decimal, so 1.26 shows as 1.3.
            if (t.withinDetour) {
                h.match.text = "Passes %.1f km from your pickup".format(t.detourKm)
                h.match.setTextColor(ctx.getColor(R.color.ok))
            } else {
                h.match.text = "%.1f km off route - driver approval needed".format(t.detourKm)
                h.match.setTextColor(ctx.getColor(R.color.accent))
            }
        }

        h.price.text = "Rs ${t.price}"
        // Any count other than one, including zero, reads as "N seats left".
        h.seats.text = if (t.seatsLeft == 1) "Last seat" else "${t.seatsLeft} seats left"

        h.card.strokeWidth = if (t.id == selectedId) 4 else 0
        h.card.setOnClickListener { onSelect(t) }
    }
}

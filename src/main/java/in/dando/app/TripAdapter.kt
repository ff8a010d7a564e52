/*
 * Shows trip JSON objects as RecyclerView rows built from item_trip. Callers replace the whole
 * list through submit, and the row's book button hands its trip object to the onBook callback.
 * Every key except departure must be present, or its JSON getter throws during binding.
 */
package `in`.dando.app

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.button.MaterialButton
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import org.json.JSONObject

class TripAdapter(private val onBook: (JSONObject) -> Unit) :
    RecyclerView.Adapter<TripAdapter.VH>() {

    private var items: List<JSONObject> = emptyList()
    /**
     * Keeps the caller's list reference and redraws every row, so there is no per-item change
     * animation.
     */
    fun submit(l: List<JSONObject>) { items = l; notifyDataSetChanged() }

    private val parse = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US)
        .apply { timeZone = TimeZone.getTimeZone("UTC") }
    private val show = SimpleDateFormat("EEE d MMM, h:mm a", Locale.getDefault())

    override fun onCreateViewHolder(p: ViewGroup, t: Int): VH =
        VH(LayoutInflater.from(p.context).inflate(R.layout.item_trip, p, false))

    override fun getItemCount() = items.size

    override fun onBindViewHolder(h: VH, i: Int) {
        val t = items[i]
        h.vehicle.text = t.getString("vehicle")
        h.route.text = "${t.getString("origin")}  >  ${t.getString("destination")}"
        // Departure is read as UTC and shown in the device's time zone; unparseable values show blank.
        h.whenTv.text = try {
            // Only the first 19 characters are read, so any fractional seconds or offset suffix is
            // dropped and the time is treated as UTC; a shorter value throws and the row shows
            // blank.
            val d: Date = parse.parse(t.getString("departure").substring(0, 19))!!
            show.format(d)
        } catch (e: Exception) { "" }
        h.price.text = "Rs ${t.getInt("price_per_seat")} / seat"
        val left = t.getInt("seats_available")
        // Exactly one seat reads "Last seat"; zero reads "0 seats left".
        h.seats.text = if (left == 1) "Last seat" else "$left seats left"
        // The listener is replaced on each bind, so a recycled holder books its current trip.
        h.book.setOnClickListener { onBook(t) }
    }

    class VH(v: View) : RecyclerView.ViewHolder(v) {
        val vehicle: TextView = v.findViewById(R.id.vehicle)
        val route: TextView = v.findViewById(R.id.route)
        val whenTv: TextView = v.findViewById(R.id.departure)
        val price: TextView = v.findViewById(R.id.price)
        val seats: TextView = v.findViewById(R.id.seats)
        val book: MaterialButton = v.findViewById(R.id.book)
    }
}

/*
 * Shows the signed-in user's bookings and ride offers in one pull-to-refresh list. load() gets a
 * Firebase ID token and requests bookings and then offers, one after the other. When both replies
 * are in, it builds rows and hands them to the adapter. Tapping a row with a trip id opens
 * TrackActivity. The empty label shows sign-in, connection or server errors, and also the no-data
 * message.
 */
package `in`.dando.app

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.firebase.auth.FirebaseAuth
import org.json.JSONArray
import org.json.JSONObject

class BookingsFragment : Fragment() {

    private lateinit var refresh: SwipeRefreshLayout
    private lateinit var empty: TextView

    /**
     * Rows are only clickable into tracking when they carry a positive trip id. A booking with no
     * "trip_id" gets 0 from optInt, so it does nothing when tapped.
     */
    private val adapter = RowAdapter { r ->
        if (r.tripId > 0) {
            startActivity(Intent(requireContext(), TrackActivity::class.java)
                .putExtra("tripId", r.tripId)
                .putExtra("route", r.route)
                .putExtra("plat", r.pLat)
                .putExtra("plng", r.pLng))
        }
    }

    override fun onCreateView(i: LayoutInflater, c: ViewGroup?, s: Bundle?): View = i.inflate(R.layout.fragment_list, c, false)

    override fun onViewCreated(v: View, s: Bundle?) {
        refresh = v.findViewById(R.id.refresh)
        empty = v.findViewById(R.id.empty)
        val list = v.findViewById<RecyclerView>(R.id.list)
        list.layoutManager = LinearLayoutManager(list.context)
        list.adapter = adapter
        // A swipe calls the same load() as the first display, so the rows are rebuilt from scratch
        // each time.
        refresh.setOnRefreshListener { load() }
        load()
    }

    private fun load() {
        // With no signed-in user the method returns before the spinner starts, so nothing is
        // loaded and no message is shown.
        val user = FirebaseAuth.getInstance().currentUser ?: return
        refresh.isRefreshing = true
        // Passing false lets Firebase reuse a cached token unless it has expired. The offers
        // request starts only inside the bookings callback, so both replies are handled together.
        user.getIdToken(false).addOnSuccessListener { tok ->
            Api.request("GET", "/api/my/bookings", null, tok.token) { c1, t1 ->
                Api.request("GET", "/api/my/offers", null, tok.token) { c2, t2 ->
                    if (!isAdded) return@request
                    refresh.isRefreshing = false
                    // Only a failed bookings request is treated as an error; a failed offers
                    // request just leaves out the offer rows.
                    if (c1 !in 200..299) {
                        // A code of -1 is shown as a connection problem; any other non-2xx code is
                        // shown with its number, for example "Something went wrong (500)."
                        empty.text = if (c1 == -1) "No connection.\nPull down to retry." else "Something went wrong ($c1)."
                        empty.visibility = View.VISIBLE
                        return@request
                    }
                    val bookings = arr(t1).map { b ->
                        val live = b.optString("trip_status") == "live"
                        Row(
                            tag = (if (live) "LIVE - TAP TO TRACK" else "BOOKED") + "  " + Util.ref(b.getInt("id")),
                            route = b.getString("origin") + "  >  " + b.getString("destination"),
                            sub = Util.day(Util.parseIso(b.getString("departure"))) + ", " +
                                    Util.time(Util.parseIso(b.getString("departure"))) + "  |  " +
                                    Util.payLabel(b.getString("payment_method")),
                            fare = "Rs " + b.getInt("fare"),
                            tripId = b.optInt("trip_id"), pLat = b.optDouble("pickup_lat"), pLng = b.optDouble("pickup_lng")
                        )
                    }
                    val offers = if (c2 in 200..299) arr(t2).map { o ->
                        Row(
                            tag = "OFFER  " + o.getString("status").uppercase(),
                            route = o.getString("origin") + "  >  " + o.getString("destination"),
                            sub = o.getInt("seats").toString() + " seat(s)",
                            fare = "Rs " + o.getInt("price")
                        )
                    } else emptyList()
                    // Bookings always come before offers, in the order the server returned each
                    // array.
                    val rows = bookings + offers
                    adapter.submit(rows)
                    // The message is set even when rows exist, so an earlier error text is
                    // replaced; visibility then decides whether it shows.
                    empty.text = "No bookings yet.\nFind a ride to get started."
                    empty.visibility = if (rows.isEmpty()) View.VISIBLE else View.GONE
                }
            }
        }.addOnFailureListener {
            // Without a token no request is made, so the spinner is stopped here and the user is
            // asked to sign in.
            if (isAdded) { refresh.isRefreshing = false; empty.text = "Please sign in again."; empty.visibility = View.VISIBLE }
        }
    }

    /**
     * Any parse problem gives an empty list, for example a body that is not a JSON array, or an
     * element that is not an object.
     */
    private fun arr(t: String): List<JSONObject> {
        return try {
            val a = JSONArray(t)
            (0 until a.length()).map { a.getJSONObject(it) }
        } catch (e: Exception) { emptyList() }
    }
}

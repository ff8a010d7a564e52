/*
 * Lists trips heading to a destination and lets a signed-in passenger book one, request a pickup,
 * or bargain on the fare. The search values come from the launching intent. onCreate reads them,
 * wires the views and calls load, which fills the adapter and selects the first trip. Every change
 * of trip, seat count or payment mode goes through updatePanel, which redraws the bottom panel.
 * Booking and offers fetch a Firebase ID token and POST to the server; on success statusIntent
 * opens BookingStatusActivity and this screen finishes.
 */
package `in`.dando.app

import android.content.Intent
import android.os.Bundle
import android.text.InputType
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.material.button.MaterialButton
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.textfield.TextInputEditText
import com.google.firebase.auth.FirebaseAuth
import org.json.JSONArray
import org.json.JSONObject
import java.net.URLEncoder
import java.util.UUID

class ResultsActivity : AppCompatActivity() {

    private val auth = FirebaseAuth.getInstance()
    private var origin = ""
    private var dest = ""
    /**
     * NaN marks an absent coordinate; hasPickup and the destination check in load test for it, so
     * 0.0 counts as a real point.
     */
    private var pLat = Double.NaN
    private var pLng = Double.NaN
    private var dLat = Double.NaN
    private var dLng = Double.NaN
    private var radius = 20

    private lateinit var refresh: SwipeRefreshLayout
    private lateinit var empty: TextView
    private lateinit var panel: View
    private lateinit var book: MaterialButton
    private lateinit var payBtn: MaterialButton
    private lateinit var seatsTv: TextView

    /**
     * Tapping a row sets selected and redraws the panel, and updatePanel then calls adapter.select
     * so the highlight follows the choice.
     */
    private val adapter = OptionAdapter { selected = it; updatePanel() }
    private var selected: Trip? = null

    /**
     * Seat count for the selected trip; each load resets it to 1, and the plus/minus buttons and
     * updatePanel keep it between 1 and the trip's seatsLeft.
     */
    private var seats = 1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_results)

        origin = intent.getStringExtra("origin") ?: ""
        dest = intent.getStringExtra("destination") ?: ""
        pLat = intent.getDoubleExtra("plat", Double.NaN)
        pLng = intent.getDoubleExtra("plng", Double.NaN)
        dLat = intent.getDoubleExtra("dlat", Double.NaN)
        dLng = intent.getDoubleExtra("dlng", Double.NaN)
        radius = intent.getIntExtra("radius", 20)

        findViewById<TextView>(R.id.fromTv).text =
            (if (origin.isBlank()) "From: near you" else "From: $origin") + "  |  within $radius km"
        findViewById<TextView>(R.id.toTv).text = dest
        findViewById<View>(R.id.back).setOnClickListener { finish() }

        refresh = findViewById(R.id.refresh)
        empty = findViewById(R.id.empty)
        panel = findViewById(R.id.panel)
        book = findViewById(R.id.book)
        payBtn = findViewById(R.id.payBtn)
        seatsTv = findViewById(R.id.seatsTv)

        val list: RecyclerView = findViewById(R.id.list)
        list.layoutManager = LinearLayoutManager(this)
        list.adapter = adapter

        refresh.setOnRefreshListener { load() }
        findViewById<View>(R.id.seatsMinus).setOnClickListener {
            if (seats > 1) { seats--; updatePanel() }
        }
        findViewById<View>(R.id.seatsPlus).setOnClickListener {
            // The upper bound is the selected trip's seatsLeft; with nothing selected it is 1, so
            // plus does nothing.
            if (seats < (selected?.seatsLeft ?: 1)) { seats++; updatePanel() }
        }
        payBtn.setOnClickListener { choosePayment() }
        // Instant trips book directly; others open the pickup dialog, which sends an offer at the
        // listed fare.
        book.setOnClickListener { selected?.let { if (it.instant) doBook(it) else requestPickup(it) } }
        findViewById<View>(R.id.bargain).setOnClickListener {
            selected?.let { bargain(it) }
        }

        load()
    }

    private val hasPickup get() = !pLat.isNaN() && !pLng.isNaN()

    private fun load() {
        refresh.isRefreshing = true
        // Destination and origin are URL-encoded, while coordinates are appended as plain doubles.
        // For example, dest "Pune" with radius 20 gives
        // "/api/trips?destination=Pune&radius_km=20".
        var path = "/api/trips?destination=${URLEncoder.encode(dest, "UTF-8")}&radius_km=$radius"
        if (origin.isNotBlank()) path += "&origin=${URLEncoder.encode(origin, "UTF-8")}"
        if (hasPickup) path += "&lat=$pLat&lng=$pLng"
        if (!dLat.isNaN() && !dLng.isNaN()) path += "&dlat=$dLat&dlng=$dLng"
        Api.request("GET", path) { code, body ->
            refresh.isRefreshing = false
            // A code of -1 gets the no-connection text; any other non-2xx code hides the panel and
            // shows the code in the empty view.
            if (code !in 200..299) {
                empty.text = if (code == -1) "No connection.\nPull down to retry."
                             else "Something went wrong ($code)."
                empty.visibility = View.VISIBLE
                panel.visibility = View.GONE
                return@request
            }
            val arr = JSONArray(body)
            val list = (0 until arr.length()).map { Trip.from(arr.getJSONObject(it)) }
            adapter.submit(list, origin)
            // Each successful load selects the first trip and resets seats, so any earlier choice
            // is dropped.
            selected = list.firstOrNull()
            seats = 1
            // The text is set on every load but is only visible when the list is empty.
            empty.text = "No vehicles heading to $dest within $radius km yet.\n" +
                "Try a wider radius or pull down to refresh."
            empty.visibility = if (list.isEmpty()) View.VISIBLE else View.GONE
            panel.visibility = if (list.isEmpty()) View.GONE else View.VISIBLE
            updatePanel()
        }
    }

    private fun updatePanel() {
        // With no selection the panel is left as it was.
        val t = selected ?: return
        // Clamps seats when moving to a trip with fewer free seats; for example, 3 seats chosen
        // and then a trip with 2 left gives 2.
        if (seats > t.seatsLeft) { seats = t.seatsLeft }
        seatsTv.text = if (seats == 1) "1 seat" else "$seats seats"
        val what = if (t.instant) "Book now" else "Request pickup"
        // The total is the per-seat price times seats, e.g. Rs 150 and 2 seats shows "Rs 300".
        book.text = "$what  |  Rs ${t.price * seats}"
        payBtn.text = "Pay: ${Util.payLabel(payment)}"
        adapter.select(t.id)
    }

    private fun choosePayment() {
        val modes = listOf("cash", "upi")
        // The current payment mode is preselected by its index in modes; if payment is not in the
        // list, indexOf gives -1 and nothing is preselected.
        MaterialAlertDialogBuilder(this)
            .setTitle("How will you pay?")
            .setSingleChoiceItems(
                arrayOf("Cash to the driver", "UPI - pay the driver directly"),
                modes.indexOf(payment)
            ) { dialog, which ->
                payment = modes[which]; updatePanel(); dialog.dismiss()
            }
            .show()
    }

    /**
     * Uses a non-blank display name first, then the phone number, then "Guest".
     */
    private fun name(): String =
        auth.currentUser?.displayName?.takeIf { it.isNotBlank() }
            ?: auth.currentUser?.phoneNumber ?: "Guest"

    /**
     * Adds the pickup fields only when pickup coordinates were passed in, and labels a blank
     * origin "Pinned point". It changes and returns the same object it was given.
     */
    private fun withPickup(o: JSONObject): JSONObject = o.apply {
        if (hasPickup) {
            put("pickup_lat", pLat); put("pickup_lng", pLng)
            put("pickup_label", origin.ifBlank { "Pinned point" })
        }
    }

    private fun doBook(t: Trip) {
        // Without a signed-in user the tap does nothing.
        val user = auth.currentUser ?: return
        // Each tap builds a new body with a fresh random idempotency_key.
        val body = withPickup(JSONObject()
            .put("trip_id", t.id).put("seats", seats)
            .put("passenger_name", name())
            .put("payment_method", payment)
            .put("idempotency_key", UUID.randomUUID().toString()))
        // The button stays disabled until the response or a token failure arrives, so further taps
        // cannot start a second request meanwhile.
        book.isEnabled = false
        user.getIdToken(false).addOnSuccessListener { tok ->
            Api.request("POST", "/api/bookings", body, tok.token) { code, resp ->
                book.isEnabled = true
                when {
                    code in 200..299 -> {
                        val b = JSONObject(resp)
                        // The fare falls back to price × seats when the response has none, and an
                        // offerId of -1 marks this as a booking.
                        startActivity(statusIntent("booked", t, b.getInt("id"),
                            b.optInt("fare", t.price * seats), -1))
                        finish()
                    }
                    // A 409 reloads the list so seatsLeft is current again, and a 422 falls back
                    // to a pickup request.
                    code == 409 -> { snack("Sorry, those seats were just taken."); load() }
                    code == 422 -> requestPickup(t)
                    code == -1 -> snack("No connection. Try again.")
                    else -> snack("Could not book ($code)")
                }
            }
        }.addOnFailureListener { book.isEnabled = true; snack("Please sign in again.") }
    }

    private fun requestPickup(t: Trip) {
        // detourKm may be null and then shows as "?". The fare offered is the listed price ×
        // seats.
        MaterialAlertDialogBuilder(this)
            .setTitle("Ask the driver to pick you up?")
            .setMessage("Your pickup is about ${t.detourKm?.let { "%.1f".format(it) } ?: "?"} km off " +
                "this route (driver allows ${t.maxDetourKm} km). We'll send a request at " +
                "the listed fare of Rs ${t.price * seats}.")
            .setNegativeButton("Cancel", null)
            .setPositiveButton("Send request") { _, _ -> sendOffer(t, t.price * seats) }
            .show()
    }

    private fun bargain(t: Trip) {
        val full = t.price * seats
        // The lowest allowed offer is half the full fare, rounded up; full 301 gives min 151.
        val min = (full + 1) / 2
        val input = TextInputEditText(this).apply {
            inputType = InputType.TYPE_CLASS_NUMBER
            hint = "Rs $min - $full"
            setPadding(56, 40, 56, 20)
        }
        MaterialAlertDialogBuilder(this)
            .setTitle("Make your offer")
            .setMessage("Listed fare for $seats seat(s): Rs $full. The driver can accept or decline your price.")
            .setView(input)
            .setNegativeButton("Cancel", null)
            .setPositiveButton("Send offer") { _, _ ->
                val price = input.text.toString().toIntOrNull()
                // Empty, non-numeric or out-of-range input only shows a snackbar, and the dialog
                // closes without sending anything.
                if (price == null || price < min || price > full) {
                    snack("Offer must be between Rs $min and Rs $full")
                } else sendOffer(t, price)
            }
            .show()
    }

    private fun sendOffer(t: Trip, price: Int) {
        val body = withPickup(JSONObject().put("price", price).put("seats", seats)
            .put("passenger_name", name()).put("payment_method", payment))
        // With no user, or if the token call fails, nothing is sent and no message is shown.
        auth.currentUser?.getIdToken(false)?.addOnSuccessListener { tok ->
            Api.request("POST", "/api/trips/${t.id}/offers", body, tok.token) { code, resp ->
                if (code in 200..299) {
                    // Offers pass 0 as bookingId and carry the offer id from the response instead.
                    startActivity(statusIntent("offer", t, 0, price,
                        JSONObject(resp).getInt("id")))
                    finish()
                } else snack(if (code == -1) "No connection. Try again."
                             else "Could not send request ($code)")
            }
        }
    }

    private fun statusIntent(mode: String, t: Trip, bookingId: Int, fare: Int, offerId: Int) =
        Intent(this, BookingStatusActivity::class.java).apply {
            putExtra("mode", mode)
            putExtra("bookingId", bookingId)
            putExtra("offerId", offerId)
            putExtra("tripId", t.id)
            putExtra("fare", fare)
            putExtra("seats", seats)
            putExtra("route", "${t.origin}  >  ${t.destination}")
            putExtra("when", "${Util.day(t.departure)}, ${Util.time(t.departure)}" +
                (Util.dropBy(t)?.let { " (drop by $it)" } ?: ""))
            putExtra("vehicle", t.vehicle)
            // Qualified with the activity because inside apply the receiver is the Intent.
            putExtra("pay", this@ResultsActivity.payment)
            putExtra("plat", pLat); putExtra("plng", pLng)
        }

    /**
     * Anchored on the refresh layout, which fills the screen's list area.
     */
    private fun snack(m: String) =
        Snackbar.make(refresh, m, Snackbar.LENGTH_LONG).show()
}

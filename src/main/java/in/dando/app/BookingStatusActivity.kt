/*
 * Shows the result screen after a seat booking or a fare offer, picked by the "mode" extra, and
 * fills route, time, fare, seats and payment from intent extras. For an offer it polls the server
 * every 6 seconds on a main-thread handler. Each poll fetches the user's offers with a Firebase ID
 * token through Api.request and switches the header once the matching offer is accepted or
 * rejected. The polling flag and handler are shared by startPolling, the reply callbacks and
 * onDestroy. Back and Done both return to HomeActivity.
 */
package `in`.dando.app

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.progressindicator.LinearProgressIndicator
import com.google.firebase.auth.FirebaseAuth
import org.json.JSONArray

class BookingStatusActivity : AppCompatActivity() {

    private lateinit var titleTv: TextView
    private lateinit var subtitle: TextView
    private lateinit var mark: TextView
    private lateinit var progress: LinearProgressIndicator
    private lateinit var refTv: TextView
    private var shareText: String = ""
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Set only by startPolling, and cleared by a final offer status or by onDestroy; every tick
     * checks it before it runs and again before it reschedules.
     */
    private var polling = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_status)

        titleTv = findViewById(R.id.title)
        subtitle = findViewById(R.id.subtitle)
        mark = findViewById(R.id.mark)
        progress = findViewById(R.id.progress)
        refTv = findViewById(R.id.ref)

        val isOffer = intent.getStringExtra("mode") == "offer"
        val fare = intent.getIntExtra("fare", 0)
        val route = intent.getStringExtra("route") ?: ""
        val whenStr = intent.getStringExtra("when") ?: ""

        findViewById<TextView>(R.id.route).text = route
        findViewById<TextView>(R.id.whenTv).text = whenStr
        // Seats defaults to 1 and gets a plural "s" only above 1, so a booking with fare 250 and
        // seats 3 reads "Fare: Rs 250  (3 seats)".
        findViewById<TextView>(R.id.fare).text =
            (if (isOffer) "Your offer: Rs " else "Fare: Rs ") + fare +
                "  (${intent.getIntExtra("seats", 1)} seat${if (intent.getIntExtra("seats", 1) > 1) "s" else ""})"
        findViewById<TextView>(R.id.pay).text = "Payment: " + Util.payLabel(intent.getStringExtra("pay") ?: "cash")

        if (isOffer) {
            mark.text = "..."
            titleTv.text = "Offer sent"
            subtitle.text = "Waiting for the driver to respond"
            progress.visibility = View.VISIBLE
            // A missing offerId defaults to 0, and polling then looks for an offer whose id is 0.
            refTv.text = "Offer #${intent.getIntExtra("offerId", 0)}"
            shareText = "I sent an offer of Rs $fare for $route ($whenStr) on Dando."
            startPolling(intent.getIntExtra("offerId", 0))
        } else {
            val ref = Util.ref(intent.getIntExtra("bookingId", 0))
            titleTv.text = "Seat confirmed"
            subtitle.text = "Show this reference to the driver"
            refTv.text = ref
            shareText = "My Dando trip $ref: $route, $whenStr in ${intent.getStringExtra("vehicle")}. Fare Rs $fare."
        }

        findViewById<View>(R.id.share).setOnClickListener {
            startActivity(Intent.createChooser(
                Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, shareText),
                "Share trip details"))
        }
        findViewById<View>(R.id.sos).setOnClickListener {
            startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:112")))
        }
        findViewById<View>(R.id.done).setOnClickListener { goHome() }

        val track = findViewById<View>(R.id.track)
        // For offers the track button starts hidden, and the poll reveals it only when the offer
        // comes back "accepted".
        track.visibility = if (isOffer) View.GONE else View.VISIBLE
        track.setOnClickListener {
            // A missing pickup coordinate is passed on as NaN instead of 0.
            startActivity(Intent(this, TrackActivity::class.java)
                .putExtra("tripId", intent.getIntExtra("tripId", 0))
                .putExtra("route", route)
                .putExtra("plat", intent.getDoubleExtra("plat", Double.NaN))
                .putExtra("plng", intent.getDoubleExtra("plng", Double.NaN)))
        }
    }

    private fun startPolling(offerId: Int) {
        polling = true
        val tick = object : Runnable {
            override fun run() {
                if (!polling) return
                // With no signed-in user the chain is null, so the tick sends no request but still
                // reschedules below.
                FirebaseAuth.getInstance().currentUser?.getIdToken(false)?.addOnSuccessListener { result ->
                    Api.request("GET", "/api/my/offers", token = result.token) { code, body ->
                        if (code !in 200..299) return@request
                        // Replies outside 200..299 are dropped above, including the -1 that Api
                        // sends on a network failure. The body is read as a JSON array of offers,
                        // each with an int "id" and a string "status".
                        val arr = JSONArray(body)
                        val o = (0 until arr.length()).map { arr.getJSONObject(it) }.firstOrNull { it.getInt("id") == offerId }
                        // A null match or any other status leaves the screen as it is, and polling
                        // goes on.
                        when (o?.getString("status")) {
                            "accepted" -> {
                                // Clearing the flag makes the tick that is already queued return
                                // at its first check, which ends the chain.
                                polling = false
                                progress.visibility = View.GONE
                                mark.text = "✓"
                                titleTv.text = "Offer accepted"
                                subtitle.text = "Your seat is booked. See it under Bookings."
                                findViewById<View>(R.id.track).visibility = View.VISIBLE
                            }
                            "rejected" -> {
                                polling = false
                                progress.visibility = View.GONE
                                mark.text = "!"
                                titleTv.text = "Offer declined"
                                subtitle.text = "Try another trip or book at the listed fare."
                            }
                        }
                    }
                }
                // This reschedules as soon as the token request starts, without waiting for the
                // response, so ticks keep a 6-second rhythm and a slow request can overlap the
                // next one. The check at the top of run() ends the chain once a reply clears polling.
                if (polling) handler.postDelayed(this, 6000)
            }
        }
        // Posting instead of calling run() directly means the first poll runs on a later pass of
        // the main loop.
        handler.post(tick)
    }

    private fun goHome() {
        startActivity(Intent(this, HomeActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK))
        // CLEAR_TOP returns to an existing HomeActivity if one is in the back stack, and finish()
        // removes this screen.
        finish()
    }

    /**
     * Back acts like Done and goes home instead of returning to the booking form.
     */
    @Deprecated("Deprecated in Java")
    @Suppress("MissingSuperCall")
    override fun onBackPressed() { goHome() }

    /**
     * Removing every queued callback stops a tick that is waiting for its 6-second delay.
     */
    override fun onDestroy() { polling = false; handler.removeCallbacksAndMessages(null); super.onDestroy() }
}

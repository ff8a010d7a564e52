/*
 * Shows one trip's driver on a map along with the passenger's pickup. onCreate reads the trip id,
 * pickup coordinates and route from the launching intent and sets up the map. onResume starts a
 * self-repeating 5 s poll of the trip's location endpoint using the signed-in user's ID token, and
 * onPause stops it. Each response goes to render, which updates the status texts, creates or moves
 * the driver marker and estimates the ETA. render also keeps the JSON in last, so share can
 * include the latest position.
 */
package `in`.dando.app

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.google.firebase.auth.FirebaseAuth
import org.json.JSONObject
import org.osmdroid.tileprovider.tilesource.TileSourceFactory
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.CustomZoomButtonsController
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker

class TrackActivity : AppCompatActivity() {

    private lateinit var map: MapView
    /**
     * Created on the first live fix, then only moved.
     */
    private var driver: Marker? = null
    private lateinit var stateTv: TextView
    private lateinit var etaTv: TextView
    private lateinit var updatedTv: TextView
    private lateinit var liveDot: View
    private var tripId = 0
    /**
     * NaN means no pickup was passed, which skips the pickup pin and the ETA.
     */
    private var pLat = Double.NaN
    private var pLng = Double.NaN
    /**
     * Latest successful response, read by share for the driver's position.
     */
    private var last: JSONObject? = null
    /**
     * Set after the first live fix so the camera flies to the driver once and later fixes leave
     * the user's panning alone.
     */
    private var centred = false

    private val handler = Handler(Looper.getMainLooper())
    // Polls the driver's location every 5 s while the screen is visible.
    private val poll = object : Runnable {
        override fun run() {
            // Requests only while a user is signed in, sending the cached ID token (false asks for
            // no forced refresh).
            FirebaseAuth.getInstance().currentUser?.getIdToken(false)?.addOnSuccessListener { tok ->
                Api.request("GET", "/api/trips/$tripId/location", null, tok.token) { c, s ->
                    render(c, s)
                }
            }
            // Reschedules whether or not a token arrived, so polling runs until onPause removes
            // the pending callback.
            handler.postDelayed(this, 5000)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_track)
        // Trip id defaults to 0 and the pickup to NaN when the intent lacks them.
        tripId = intent.getIntExtra("tripId", 0)
        pLat = intent.getDoubleExtra("plat", Double.NaN)
        pLng = intent.getDoubleExtra("plng", Double.NaN)

        map = findViewById(R.id.map)
        stateTv = findViewById(R.id.state); etaTv = findViewById(R.id.eta)
        updatedTv = findViewById(R.id.updated); liveDot = findViewById(R.id.liveDot)
        findViewById<TextView>(R.id.route).text = intent.getStringExtra("route").orEmpty()
        findViewById<View>(R.id.back).setOnClickListener { finish() }
        findViewById<View>(R.id.sos).setOnClickListener { startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:112"))) }
        findViewById<View>(R.id.share).setOnClickListener { share() }

        map.setTileSource(TileSourceFactory.MAPNIK)
        map.setMultiTouchControls(true)
        map.zoomController.setVisibility(CustomZoomButtonsController.Visibility.NEVER)
        map.controller.setZoom(13.0)
        if (!pLat.isNaN()) {
            map.controller.setCenter(GeoPoint(pLat, pLng))
            // Pin marks the passenger's pickup.
            val m = Marker(map)
            m.position = GeoPoint(pLat, pLng)
            m.title = "Your pickup"
            m.icon = ContextCompat.getDrawable(this, R.drawable.ic_pin)
            m.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_BOTTOM)
            map.overlays.add(m)
        } else {
            map.controller.setCenter(GeoPoint(17.4, 78.9))   // default centre when no pickup is known
        }
        stateTv.text = "Connecting..."
    }

    /**
     * Non-2xx codes only change text and keep the previous marker; a 2xx body is parsed and stored
     * in last.
     */
    private fun render(code: Int, body: String) {
        // Code -1 is shown as a lost connection; the next scheduled poll retries.
        if (code == -1) { updatedTv.text = "No connection - retrying"; return }
        if (code == 403) { stateTv.text = "Tracking is for booked passengers only"; return }
        if (code !in 200..299) { stateTv.text = "Tracking unavailable ($code)"; return }
        val o = JSONObject(body)
        last = o
        val status = o.optString("status")
        // A fix needs status "live" and a non-null lat; "live" with a null lat falls through to
        // the waiting branch.
        val live = status == "live" && !o.isNull("lat")
        if (live) {
            liveDot.setBackgroundResource(R.drawable.dot_green)
            stateTv.text = "Driver is on the way"
            val pos = GeoPoint(o.getDouble("lat"), o.getDouble("lng"))
            if (driver == null) {
                driver = Marker(map).apply {
                    title = "Driver"
                    // The driver's marker is the car glyph scaled to a fixed size.
                    val d = ContextCompat.getDrawable(this@TrackActivity, R.drawable.veh_car)
                    icon = if (d != null) {
                        val src = (d as BitmapDrawable).bitmap
                        BitmapDrawable(resources, Bitmap.createScaledBitmap(src, 110, 104, true))
                    } else null
                    setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_CENTER)
                }
                map.overlays.add(driver)
            }
            driver!!.position = pos
            if (!centred) { map.controller.animateTo(pos, 14.0, 600L); centred = true }
            map.invalidate()

            // ETA is estimated from the live fix and the passenger's pickup,
            // assuming 30 km/h when no usable speed is reported.
            if (!pLat.isNaN()) {
                val km = Geo.km(pos.latitude, pos.longitude, pLat, pLng)
                // Speed is read as metres per second and times 3.6 gives km/h; a missing, NaN or
                // at most 1.0 value falls back to 30 km/h. Example: at 3 km with no speed the ETA
                // is 3/30*60 = 6 min, and at speed 10 it is 36 km/h, so 5 min.
                val kmh = o.optDouble("speed", 0.0).let { if (it.isNaN() || it <= 1.0) 30.0 else it * 3.6 }
                // Under 0.2 km reports arrival; otherwise minutes are floored and kept at least 1,
                // so 0.3 km at 30 km/h gives 0.6, shown as 1 min.
                etaTv.text = if (km < 0.2) "Driver is at your pickup"
                             else String.format("%.1f km away  |  about %d min (estimate)", km, maxOf(1, (km / kmh * 60).toInt()))
            }
            // Age of the fix in seconds; if parseIso yields null the age counts as 0, showing
            // "Updated 0s ago".
            val ago = Util.parseIso(o.optString("updated_at"))
                ?.let { (System.currentTimeMillis() - it.time) / 1000 } ?: 0L
            // Past a minute the age is shown in whole minutes, so 150 s reads as 2 min.
            updatedTv.text = if (ago > 60)
                "Last update ${ago / 60} min ago - driver may have weak signal"
            else
                "Updated ${ago}s ago"
        } else {
            liveDot.setBackgroundResource(R.drawable.dot_red)
            stateTv.text = when (status) {
                "live" -> "Driver started - waiting for GPS"        // started, no fix yet
                "completed" -> "Trip completed"
                "cancelled" -> "Trip cancelled by the driver"
                else -> "Driver hasn't started yet"
            }
            // Clears any earlier ETA once the driver is no longer live.
            etaTv.text = ""
            updatedTv.text = "Location appears here once the driver starts the trip."
        }
    }

    /**
     * Shares the route and, if the last response had a lat, an OpenStreetMap link centred on the
     * driver at zoom 15; otherwise only the route.
     */
    private fun share() {
        val o = last
        val open = if (o != null && !o.isNull("lat")) {
            "Driver now at https://www.openstreetmap.org/?mlat=${o.getDouble("lat")}&mlon=${o.getDouble("lng")}" +
                "#map=15/${o.getDouble("lat")}/${o.getDouble("lng")}"
        } else ""
        val r = intent.getStringExtra("route").orEmpty()
        startActivity(Intent.createChooser(
            Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, "I'm travelling with Dando: $r. $open"),
            "Share trip"))
    }

    /**
     * Each resume posts one immediate poll, and onPause removes it, so resume and pause cycles
     * don't stack polls.
     */
    override fun onResume() { super.onResume(); map.onResume(); handler.post(poll) }
    override fun onPause() { handler.removeCallbacks(poll); map.onPause(); super.onPause() }
}

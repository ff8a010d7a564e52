// Stand-in for the app's backend, which can't be had here: a small in-memory HTTP server on
// 127.0.0.1 with only the calls that the app makes. Trips are seeded from stubs/data.json; the
// caller is whoever the sign-in stand-in's token (the uid) names. The driver's side, which has no
// caller in the app, is plain methods for tests and runs.
package stubs.backend

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlin.math.cos
import kotlin.math.hypot

class Backend(data: File = File("stubs/data.json")) {

    class Trip(
        val id: Int, val origin: String, val destination: String,
        val oLat: Double, val oLng: Double, val dLat: Double, val dLng: Double,
        val vehicle: String, val price: Int, var seats: Int, val departure: Date,
        val durationMin: Int, val maxDetourKm: Int, var status: String
    ) {
        var lat: Double? = null; var lng: Double? = null; var speed = 0.0; var updatedAt: Date? = null
    }
    class Booking(val id: Int, val user: String, val trip: Trip, val seats: Int, val fare: Int,
                  val payment: String, val pLat: Double?, val pLng: Double?)
    class Offer(val id: Int, val user: String, val trip: Trip, val seats: Int, val price: Int,
                val payment: String, val pLat: Double?, val pLng: Double?, var status: String = "pending")

    val trips = mutableListOf<Trip>()
    private val bookings = mutableListOf<Booking>()
    private val offers = mutableListOf<Offer>()
    private val byKey = mutableMapOf<String, Booking>()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val url get() = "http://127.0.0.1:${server.address.port}"

    init {
        val json = JSONObject(data.readText())
        val places = json.getJSONArray("places").let { a -> (0 until a.length()).map { a.getJSONObject(it) } }
            .associateBy { it.getString("name") }
        val t = json.getJSONArray("trips")
        for (i in 0 until t.length()) {
            val o = t.getJSONObject(i)
            val from = places.getValue(o.getString("origin")); val to = places.getValue(o.getString("destination"))
            trips += Trip(i + 1, o.getString("origin"), o.getString("destination"),
                from.getDouble("lat"), from.getDouble("lng"), to.getDouble("lat"), to.getDouble("lng"),
                o.getString("vehicle"), o.getInt("price_per_seat"), o.getInt("seats"),
                Date(System.currentTimeMillis() + o.getLong("departs_in_min") * 60_000),
                o.getInt("duration_min"), o.getInt("max_detour_km"), o.getString("status"))
        }
        server.createContext("/api/") { ex -> handle(ex) }
    }

    fun start() = apply { server.start() }
    fun stop() = server.stop(0)

    // ── The driver's side ──────────────────────────────────────────
    /** Accepting books the offer's seats at the offered price. */
    @Synchronized fun acceptOffer(id: Int) {
        val o = offers.first { it.id == id }
        o.status = "accepted"
        o.trip.seats -= o.seats
        bookings += Booking(bookings.size + 1, o.user, o.trip, o.seats, o.price, o.payment, o.pLat, o.pLng)
    }
    @Synchronized fun declineOffer(id: Int) { offers.first { it.id == id }.status = "rejected" }
    @Synchronized fun startTrip(tripId: Int) { trip(tripId)!!.status = "live" }
    @Synchronized fun reportPosition(tripId: Int, lat: Double, lng: Double, speed: Double) {
        trip(tripId)!!.apply { this.lat = lat; this.lng = lng; this.speed = speed; updatedAt = Date() }
    }

    // ── HTTP ───────────────────────────────────────────────────────
    private fun trip(id: Int) = trips.firstOrNull { it.id == id }

    @Synchronized private fun handle(ex: HttpExchange) {
        val (code, body) = try { route(ex) } catch (e: Exception) { 400 to JSONObject().put("error", e.toString()) }
        val bytes = body.toString().toByteArray()
        ex.responseHeaders.add("Content-Type", "application/json")
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun route(ex: HttpExchange): Pair<Int, Any> {
        val path = ex.requestURI.path
        val get = ex.requestMethod == "GET"
        if (get && path == "/api/trips") return 200 to search(query(ex))
        val user = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.takeIf { it.isNotBlank() }
            ?: return 401 to JSONObject().put("error", "sign in")
        val parts = path.split("/")
        return when {
            !get && path == "/api/bookings" -> book(user, JSONObject(ex.requestBody.reader().readText()))
            get && path == "/api/my/bookings" -> 200 to JSONArray(bookings.filter { it.user == user }.map { b ->
                JSONObject().put("id", b.id).put("origin", b.trip.origin).put("destination", b.trip.destination)
                    .put("departure", iso(b.trip.departure)).put("payment_method", b.payment).put("fare", b.fare)
                    .put("trip_id", b.trip.id).put("trip_status", b.trip.status)
                    .put("pickup_lat", b.pLat).put("pickup_lng", b.pLng)
            })
            get && path == "/api/my/offers" -> 200 to JSONArray(offers.filter { it.user == user }.map { o ->
                JSONObject().put("id", o.id).put("status", o.status).put("origin", o.trip.origin)
                    .put("destination", o.trip.destination).put("seats", o.seats).put("price", o.price)
            })
            parts.size == 5 && parts[2] == "trips" -> {
                val t = parts[3].toIntOrNull()?.let { trip(it) } ?: return 404 to JSONObject().put("error", "no such trip")
                when {
                    !get && parts[4] == "offers" -> offer(user, t, JSONObject(ex.requestBody.reader().readText()))
                    get && parts[4] == "location" -> location(user, t)
                    else -> 404 to JSONObject()
                }
            }
            else -> 404 to JSONObject()
        }
    }

    private fun query(ex: HttpExchange): Map<String, String> =
        (ex.requestURI.rawQuery ?: "").split("&").filter { "=" in it }
            .associate { it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }

    private fun search(q: Map<String, String>): JSONArray {
        val dest = q["destination"].orEmpty()
        val radius = q["radius_km"]?.toDoubleOrNull() ?: 20.0
        val lat = q["lat"]?.toDoubleOrNull(); val lng = q["lng"]?.toDoubleOrNull()
        val dLat = q["dlat"]?.toDoubleOrNull(); val dLng = q["dlng"]?.toDoubleOrNull()
        val origin = q["origin"].orEmpty()
        return JSONArray(trips.filter { t ->
            t.seats > 0 && t.status != "completed" && t.status != "cancelled" &&
                (t.destination.contains(dest, true) || (dLat != null && dLng != null && km(t.dLat, t.dLng, dLat, dLng) <= radius)) &&
                (if (lat != null && lng != null) detour(t, lat, lng) <= radius else t.origin.contains(origin, true))
        }.sortedBy { it.departure }.map { t ->
            JSONObject().put("id", t.id).put("origin", t.origin).put("destination", t.destination)
                .put("vehicle", t.vehicle).put("price_per_seat", t.price).put("seats_available", t.seats)
                .put("departure", iso(t.departure)).put("duration_min", t.durationMin).put("status", t.status)
                .put("max_detour_km", t.maxDetourKm).apply {
                    if (lat != null && lng != null) {
                        val d = detour(t, lat, lng)
                        put("detour_km", d).put("within_detour", d <= t.maxDetourKm)
                    }
                }
        })
    }

    private fun pickup(o: JSONObject, k: String) = if (o.has(k)) o.getDouble(k) else null

    private fun book(user: String, o: JSONObject): Pair<Int, Any> {
        byKey[o.optString("idempotency_key")]?.let { return 201 to JSONObject().put("id", it.id).put("fare", it.fare) }
        val t = trip(o.getInt("trip_id")) ?: return 404 to JSONObject().put("error", "no such trip")
        val seats = o.getInt("seats")
        if (seats > t.seats) return 409 to JSONObject().put("error", "only ${t.seats} seats left")
        val pLat = pickup(o, "pickup_lat"); val pLng = pickup(o, "pickup_lng")
        if (pLat != null && pLng != null && detour(t, pLat, pLng) > t.maxDetourKm)
            return 422 to JSONObject().put("error", "pickup beyond the driver's detour")
        t.seats -= seats
        val b = Booking(bookings.size + 1, user, t, seats, t.price * seats, o.optString("payment_method", "cash"), pLat, pLng)
        bookings += b
        o.optString("idempotency_key").takeIf { it.isNotEmpty() }?.let { byKey[it] = b }
        return 201 to JSONObject().put("id", b.id).put("fare", b.fare)
    }

    private fun offer(user: String, t: Trip, o: JSONObject): Pair<Int, Any> {
        val offer = Offer(offers.size + 1, user, t, o.getInt("seats"), o.getInt("price"),
            o.optString("payment_method", "cash"), pickup(o, "pickup_lat"), pickup(o, "pickup_lng"))
        offers += offer
        return 201 to JSONObject().put("id", offer.id).put("status", offer.status)
    }

    private fun location(user: String, t: Trip): Pair<Int, Any> {
        if (bookings.none { it.user == user && it.trip === t }) return 403 to JSONObject().put("error", "passengers only")
        val o = JSONObject().put("status", t.status)
        if (t.status == "live" && t.lat != null)
            o.put("lat", t.lat).put("lng", t.lng).put("speed", t.speed).put("updated_at", iso(t.updatedAt!!))
        return 200 to o
    }

    companion object {
        private fun iso(d: Date) = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US)
            .apply { timeZone = TimeZone.getTimeZone("UTC") }.format(d)

        /** Straight-line km on a flat projection, close enough over a region. */
        private fun xy(lat: Double, lng: Double, lat0: Double) =
            doubleArrayOf(lng * 111.32 * cos(Math.toRadians(lat0)), lat * 110.57)
        fun km(aLat: Double, aLng: Double, bLat: Double, bLng: Double): Double {
            val a = xy(aLat, aLng, aLat); val b = xy(bLat, bLng, aLat)
            return hypot(a[0] - b[0], a[1] - b[1])
        }
        /** The point's distance from the straight route origin to destination. */
        fun detour(t: Trip, lat: Double, lng: Double): Double {
            val p = xy(lat, lng, lat); val a = xy(t.oLat, t.oLng, lat); val b = xy(t.dLat, t.dLng, lat)
            val dx = b[0] - a[0]; val dy = b[1] - a[1]
            val f = (((p[0] - a[0]) * dx + (p[1] - a[1]) * dy) / (dx * dx + dy * dy)).coerceIn(0.0, 1.0)
            return hypot(p[0] - a[0] - f * dx, p[1] - a[1] - f * dy)
        }
    }
}

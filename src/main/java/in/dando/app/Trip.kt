/*
 * Models one trip listing parsed from a JSON object, keeping absent optional values as nulls
 * rather than guessed numbers.
 */
package `in`.dando.app

import java.util.Date

import org.json.JSONException
import org.json.JSONObject

data class Trip(
    val id: Int, val origin: String, val destination: String,
    val vehicle: String, val price: Int, val seatsLeft: Int,
    val departure: Date?, val durationMin: Int?,
    val detourKm: Double?, val withinDetour: Boolean, val maxDetourKm: Int,
    val live: Boolean
) {
    /**
     * A trip is instant when no detour was reported or the reported detour lies within its limit.
     */
    val instant get() = detourKm == null || withinDetour
    companion object {
        /**
         * Returns null for an explicit JSON null or for a value optDouble cannot read, which it
         * reports as NaN.
         */
        private fun JSONObject.dbl(k: String): Double? =
            if (isNull(k)) null else optDouble(k).let { if (it.isNaN()) null else it }
        /**
         * Throws if id, origin, destination, vehicle, price_per_seat or seats_available is
         * missing; the other fields fall back to null, false, 5 and not live.
         */
        @Throws(JSONException::class)
        fun from(j: JSONObject) = Trip(
            j.getInt("id"), j.getString("origin"), j.getString("destination"),
            j.getString("vehicle"), j.getInt("price_per_seat"), j.getInt("seats_available"),
            Util.parseIso(j.optString("departure")),
            if (j.isNull("duration_min")) null else j.getInt("duration_min"),
            j.dbl("detour_km"), j.optBoolean("within_detour", false), j.optInt("max_detour_km", 5),
            j.optString("status") == "live"
        )
    }
}

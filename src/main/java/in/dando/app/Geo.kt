/*
 * Groups location helpers around Android's Geocoder and the fused location client. Geocoder calls
 * block, so label and find each run on a new thread and post their results through the shared
 * main-thread Handler. current works asynchronously and replies through task listeners. Every
 * callback gets a usable fallback (null or a coordinate string) instead of an exception.
 */
package `in`.dando.app

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Geocoder
import android.location.Location
import android.os.Handler
import android.os.Looper
import androidx.core.content.ContextCompat
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import com.google.android.gms.tasks.CancellationTokenSource
import java.util.Locale

/** Location helpers: current fix, address labels, and forward-geocoding for typed places. */
object Geo {

    val PERMISSIONS = arrayOf(
        Manifest.permission.ACCESS_FINE_LOCATION,
        Manifest.permission.ACCESS_COARSE_LOCATION
    )

    /**
     * Either permission is enough, so callers may get only a coarse fix.
     */
    fun hasPermission(c: Context): Boolean =
        ContextCompat.checkSelfPermission(c, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
        ContextCompat.checkSelfPermission(c, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED

    /** Best-effort current position. Callback is delivered on the main thread; null if unavailable. */
    fun current(c: Context, cb: (Location?) -> Unit) {
        // Without permission the callback fires right away with null, and the location client is
        // never touched.
        if (!hasPermission(c)) { cb(null); return }
        val client = LocationServices.getFusedLocationProviderClient(c)
        // The cancellation token is never cancelled. If the fresh fix comes back null, the last
        // known location is tried, and that may also be null.
        client.getCurrentLocation(Priority.PRIORITY_HIGH_ACCURACY, CancellationTokenSource().token)
            .addOnSuccessListener { loc ->
                if (loc != null) cb(loc)
                else client.lastLocation
                    .addOnSuccessListener { last -> cb(last) }
                    .addOnFailureListener { cb(null) }
            }
            .addOnFailureListener { cb(null) }
    }

    /**
     * One handler is shared by label and find to get back onto the main thread.
     */
    private val main = Handler(Looper.getMainLooper())

    /** Human label for a coordinate pair; geocoding runs on a background thread, callback on the main thread. */
    fun label(c: Context, lat: Double, lng: Double, cb: (String) -> Unit) {
        Thread {
            val addr = try {
                val list = Geocoder(c, Locale.getDefault()).getFromLocation(lat, lng, 1)
                // A feature name made only of digits, '+' and spaces, such as "12", is skipped.
                // distinct drops the second part when it equals the first.
                list?.firstOrNull()?.let { a ->
                    listOfNotNull(
                        a.subLocality ?: a.featureName?.takeIf { !it.matches(Regex("[0-9+ ]+")) },
                        a.locality ?: a.subAdminArea
                    ).distinct().joinToString(", ")
                }
            } catch (e: Exception) { null }
            // A blank or failed lookup falls back to four-decimal coordinates: for example,
            // 12.97161 and 77.59456 give "12.9716, 77.5946".
            main.post { cb(if (addr.isNullOrBlank()) "%.4f, %.4f".format(lat, lng) else addr) }
        }.start()
    }

    /** Forward-geocode a place name within a fixed lat/lng box; null if not found. */
    fun find(c: Context, query: String, cb: (Place?) -> Unit) {
        // Searches within the box from lat 6.0, lng 68.0 to lat 37.5, lng 97.5; the resulting
        // Place keeps the typed query as its name.
        Thread {
            val p = try {
                @Suppress("DEPRECATION")
                Geocoder(c, Locale.getDefault()).getFromLocationName(query, 1, 6.0, 68.0, 37.5, 97.5)
                    ?.firstOrNull()?.let { Place(it.latitude, it.longitude, query) }
            } catch (e: Exception) { null }
            main.post { cb(p) }
        }.start()
    }

    /** Straight-line km between two points. */
    fun km(aLat: Double, aLng: Double, bLat: Double, bLng: Double): Double {
        val r = FloatArray(1)
        Location.distanceBetween(aLat, aLng, bLat, bLng, r)
        // distanceBetween writes metres into r[0], so 1500 m becomes 1.5 km.
        return r[0] / 1000.0
    }
}

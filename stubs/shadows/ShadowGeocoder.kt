// Stand-in for the device's geocoder, which answers nothing under Robolectric: places come from
// stubs/data.json (name, locality, sub-locality, coordinates).
package stubs.shadows

import android.location.Address
import android.location.Geocoder
import org.json.JSONObject
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import stubs.backend.Backend
import java.io.File
import java.util.Locale

@Implements(Geocoder::class)
class ShadowGeocoder {

    private val places: List<Address> by lazy {
        val a = JSONObject(File("stubs/data.json").readText()).getJSONArray("places")
        (0 until a.length()).map { a.getJSONObject(it) }.map { p ->
            Address(Locale.getDefault()).apply {
                featureName = p.getString("name"); locality = p.getString("locality")
                subLocality = p.optString("sub_locality").takeIf { !p.isNull("sub_locality") }
                latitude = p.getDouble("lat"); longitude = p.getDouble("lng")
            }
        }
    }

    /** Places whose name contains the query, inside the box. */
    @Implementation
    fun getFromLocationName(name: String, max: Int, lowerLeftLat: Double, lowerLeftLng: Double,
                            upperRightLat: Double, upperRightLng: Double): List<Address> =
        places.filter {
            it.featureName.contains(name, true) && it.latitude in lowerLeftLat..upperRightLat &&
                it.longitude in lowerLeftLng..upperRightLng
        }.take(max)

    /** The nearest place within 10 km of the point. */
    @Implementation
    fun getFromLocation(lat: Double, lng: Double, max: Int): List<Address> =
        listOfNotNull(places.filter { Backend.km(lat, lng, it.latitude, it.longitude) <= 10 }
            .minByOrNull { Backend.km(lat, lng, it.latitude, it.longitude) }).take(max)
}

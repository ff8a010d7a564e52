/*
 * One booking list entry: four display texts, trip id and pickup.
 */
package `in`.dando.app

internal data class Row(
    val tag: String,
    val route: String,
    val sub: String,
    val fare: String,
    val tripId: Int = 0,
    val pLat: Double = Double.NaN,
    val pLng: Double = Double.NaN
)

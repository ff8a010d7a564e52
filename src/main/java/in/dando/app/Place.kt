package `in`.dando.app

/** A point on the map - either a typed place or one the user panned to. */
data class Place(val lat: Double, val lng: Double, val label: String)

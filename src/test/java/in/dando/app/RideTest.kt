/*
 * Drives the ride tab inside HomeActivity. A typed drop opens ResultsActivity with the default
 * radius and NaN coordinates, and becomes a recent. A blank drop opens nothing and saves nothing.
 * A GPS-located pickup and a map-picked drop send their coordinates with the search.
 */
package `in`.dando.app

import android.Manifest
import android.app.Activity
import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.widget.EditText
import `in`.dando.app.Stubs.click
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class RideTest : AppTest() {
    private lateinit var home: HomeActivity

    @Before fun setUp() {
        Stubs.signIn()
        home = Stubs.start(HomeActivity::class.java)
    }

    private fun field(id: Int) = home.findViewById<EditText>(id)

    @Test fun findWithTypedDropOpensResultsAndKeepsTheRecent() {
        field(R.id.drop).setText("Warangal")
        click(home.findViewById(R.id.find))
        val i = shadowOf(home).nextStartedActivity
        assertEquals(ResultsActivity::class.java.name, i.component!!.className)
        assertEquals("Warangal", i.getStringExtra("destination"))
        assertEquals(20, i.getIntExtra("radius", 0))
        // No pickup point was picked, so its latitude goes as NaN instead of 0.
        assertTrue(i.getDoubleExtra("plat", 0.0).isNaN())
        // The drop is saved as a recent before the results open.
        assertEquals(listOf("Warangal"), home.recents())
    }

    @Test fun blankDropIsRefused() {
        click(home.findViewById(R.id.find))
        assertNotNull(field(R.id.drop).error)
        assertNull(shadowOf(home).nextStartedActivity)
        // A refused search leaves recents untouched.
        assertEquals(emptyList<String>(), home.recents())
    }

    @Test fun locatedPickupAndDropPickedOnTheMapGoWithTheirCoordinates() {
        // The permission is granted and a fix simulated first, so the locate tap locates without a
        // permission prompt.
        shadowOf(home.application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val lm = home.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        shadowOf(lm).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply { latitude = 17.4400; longitude = 78.4985 })
        click(home.findViewById(R.id.locate))
        Stubs.until("pickup label") { field(R.id.pickup).text.toString() == "Secunderabad, Hyderabad" }

        click(home.findViewById(R.id.dropMap))
        val pickIntent = shadowOf(home).nextStartedActivity
        // The map picker is started by hand from the intent the fragment launched, and
        // receiveResult feeds its result back the way the launcher callback would receive it.
        val pick = Stubs.start(MapPickActivity::class.java, pickIntent)
        click(pick.findViewById(R.id.confirm))
        shadowOf(home).receiveResult(pickIntent, Activity.RESULT_OK, shadowOf(pick).resultIntent)
        Stubs.idle()

        click(home.findViewById(R.id.find))
        val i = shadowOf(home).nextStartedActivity
        assertEquals(17.4400, i.getDoubleExtra("plat", 0.0), 1e-6)
        // Confirming without moving the map returns the map's centre, which becomes the drop
        // point.
        assertEquals(pick.findViewById<org.osmdroid.views.MapView>(R.id.map).mapCenter.latitude, i.getDoubleExtra("dlat", 0.0), 1e-6)
        // The drop text still equals the picked label, which is why its coordinates are sent.
        assertEquals(field(R.id.drop).text.toString(), i.getStringExtra("destination"))
    }
}

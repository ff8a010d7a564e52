/*
 * Checks the bookings tab against the test backend. After a booking and an offer are made through
 * its API, the list shows the booking row first and the offer row second, and only the booking row
 * opens tracking. With the backend stopped, the tab shows the no-connection text.
 */
package `in`.dando.app

import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomnavigation.BottomNavigationView
import `in`.dando.app.Stubs.call
import `in`.dando.app.Stubs.click
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class BookingsTest : AppTest() {
    @Before fun setUp() { Stubs.signIn() }

    /**
     * Choosing a tab commits a fragment transaction, so the looper is idled before the caller
     * reads any views.
     */
    private fun bookingsTab(): HomeActivity {
        val home = Stubs.start(HomeActivity::class.java)
        home.findViewById<BottomNavigationView>(R.id.nav).selectedItemId = R.id.nav_bookings
        Stubs.idle()
        return home
    }

    @Test fun bookingsThenOffersAndABookingOpensTracking() {
        // The offer is made before the booking, yet the list shows it after the booking.
        call("POST", "/api/trips/3/offers", JSONObject().put("price", 200).put("seats", 1).put("payment_method", "cash"))
        call("POST", "/api/bookings", JSONObject().put("trip_id", 2).put("seats", 2).put("payment_method", "upi")
            .put("idempotency_key", "k1"))
        val home = bookingsTab()
        val list = home.findViewById<RecyclerView>(R.id.list)
        Stubs.until("rows") { list.childCount == 2 }
        fun tag(i: Int) = list.getChildAt(i).findViewById<TextView>(R.id.tag).text.toString()
        assertTrue(tag(0).startsWith("BOOKED  DND-"))
        // Rs 760 is two seats of trip 2 at 380 each, the seat price ResultsTest also shows for
        // that trip.
        assertEquals("Rs 760", list.getChildAt(0).findViewById<TextView>(R.id.fare).text.toString())
        assertEquals("OFFER  PENDING", tag(1))
        click(list.getChildAt(1))
        // Tapping the pending offer row starts no activity.
        assertNull(shadowOf(home).nextStartedActivity)
        click(list.getChildAt(0))
        val i = shadowOf(home).nextStartedActivity
        assertEquals(TrackActivity::class.java.name, i.component!!.className)
        assertEquals(2, i.getIntExtra("tripId", 0))
    }

    @Test fun withTheBackendUnreachableNoConnectionShows() {
        backend.stop()
        val home = bookingsTab()
        Stubs.until("no connection") { Stubs.shows(home, "No connection.\nPull down to retry.") }
    }
}

/*
 * Runs ResultsActivity against the test backend, for searches to Warangal, where two trips are
 * found, and to Chennai, where none are. The tests cover the trip cards and their badges, the seat
 * stepper and the payment picker, booking and its seat-taken conflict, and the bounds on a
 * bargained offer. They also cover an offer that waits for the driver, a pickup outside the
 * drivers' detours, and recovery from a lost connection by pull to refresh. Booking and offers end
 * on BookingStatusActivity, which opens while the results screen finishes.
 */
package `in`.dando.app

import android.content.DialogInterface
import android.content.Intent
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import `in`.dando.app.Stubs.click
import `in`.dando.app.Stubs.text
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.util.Calendar
import java.util.concurrent.TimeUnit

class ResultsTest : AppTest() {
    @Before fun setUp() { Stubs.signIn() }

    /** The results for a search to Warangal: Ameerpet (380, 4 seats, earlier), then Secunderabad (250, 2 seats). */
    private fun results(vararg extras: Pair<String, Double>): ResultsActivity {
        val i = Intent(RuntimeEnvironment.getApplication(), ResultsActivity::class.java)
            .putExtra("destination", "Warangal").putExtra("radius", 20)
        // Optional coordinate extras, such as a located pickup, are added as doubles, the same way
        // RideFragment sends them.
        extras.forEach { (k, v) -> i.putExtra(k, v) }
        val a = Stubs.start(ResultsActivity::class.java, i)
        // The panel becomes visible once trips are loaded, so waiting on it means the list is
        // filled.
        Stubs.until("trips") { a.findViewById<View>(R.id.panel).visibility == View.VISIBLE }
        return a
    }
    private fun cards(a: ResultsActivity): List<View> {
        val list = a.findViewById<RecyclerView>(R.id.list)
        return (0 until list.childCount).map { list.getChildAt(it) }
    }
    private fun text(v: View, id: Int) = v.findViewById<android.widget.TextView>(id).text.toString()

    @Test fun tripsAreListedWithBadgesSeatsAndPayment() {
        val a = results()
        val c = cards(a)
        assertEquals(listOf("Car (Innova)", "Tempo"), c.map { text(it, R.id.title) })
        assertEquals(listOf("Quickest", "Best price"), c.map { text(it, R.id.badge) })
        // The first card starts selected at one seat: 1 × 380.
        assertEquals("Book now  |  Rs 380", text(a, R.id.book))
        click(c[1])
        // Three taps on the Tempo card only reach 2 seats, so the stepper stops at that trip's 2
        // free seats; 2 × 250 gives 500.
        click(a.findViewById(R.id.seatsPlus)); click(a.findViewById(R.id.seatsPlus)); click(a.findViewById(R.id.seatsPlus))
        assertEquals("2 seats", text(a, R.id.seatsTv))
        assertEquals("Book now  |  Rs 500", text(a, R.id.book))
        // Two taps down stop at 1 seat, the lower bound, and the label turns singular.
        click(a.findViewById(R.id.seatsMinus)); click(a.findViewById(R.id.seatsMinus))
        assertEquals("1 seat", text(a, R.id.seatsTv))
        click(a.findViewById(R.id.payBtn))
        Stubs.pick(Stubs.dialog(), 1)
        assertEquals("Pay: UPI (pay driver directly)", text(a, R.id.payBtn))
    }

    @Test fun noConnectionThenPullToRefreshListsTrips() {
        backend.stop()
        val i = Intent(RuntimeEnvironment.getApplication(), ResultsActivity::class.java).putExtra("destination", "Warangal")
        val a = Stubs.start(ResultsActivity::class.java, i)
        Stubs.until("no connection") { text(a, R.id.empty) == "No connection.\nPull down to retry." }
        Stubs.reset()
        val refresh = a.findViewById<SwipeRefreshLayout>(R.id.refresh)
        (SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
            .get(refresh) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        Stubs.until("trips") { cards(a).size == 2 }
        assertEquals(View.GONE, a.findViewById<View>(R.id.empty).visibility)
    }

    @Test fun nothingFoundShowsTheEmptyText() {
        val i = Intent(RuntimeEnvironment.getApplication(), ResultsActivity::class.java).putExtra("destination", "Chennai")
        val a = Stubs.start(ResultsActivity::class.java, i)
        // With no radius extra, the empty text still says 20 km.
        Stubs.until("empty") { text(a, R.id.empty).startsWith("No vehicles heading to Chennai within 20 km") }
        assertEquals(View.GONE, a.findViewById<View>(R.id.panel).visibility)
    }

    @Test fun bookNowEndsOnSeatConfirmedWithItsReference() {
        val a = results()
        click(a.findViewById(R.id.book))
        Stubs.until("booking") { a.isFinishing }
        val status = Stubs.next(a, BookingStatusActivity::class.java)
        assertEquals("Seat confirmed", text(status, R.id.title))
        // The first booking in a fresh backend gets number 1, padded to six digits after the
        // current year.
        assertEquals("DND-${Calendar.getInstance().get(Calendar.YEAR)}-000001", text(status, R.id.ref))
        // Trip 2 had 4 seats, and one booked seat leaves 3.
        assertEquals(3, backend.trips.first { it.id == 2 }.seats)
    }

    @Test fun seatsJustTakenGiveTheMessageAndReload() {
        val a = results()
        // Emptying the trip after the list has loaded makes the booking fail on the backend.
        backend.trips.first { it.id == 2 }.seats = 0
        click(a.findViewById(R.id.book))
        Stubs.until("409") { Stubs.shows(a, "Sorry, those seats were just taken.") }
        // The reload drops the full trip, which leaves only the Tempo.
        Stubs.until("reload") { cards(a).size == 1 }
        assertEquals("Tempo", text(cards(a)[0], R.id.title))
    }

    @Test fun offerOutsideHalfToFullFareIsRefused() {
        val a = results()
        // The bounds are half and all of the 380 fare: 189 is below 190, 381 is above 380, and an
        // empty entry is no number.
        for (bad in listOf("189", "381", "")) {
            click(a.findViewById(R.id.bargain))
            Stubs.type(Stubs.dialog(), bad)
            Stubs.press(Stubs.dialog(), DialogInterface.BUTTON_POSITIVE)
            // The same message appears for each bad value, and no status screen opens.
            assertTrue(Stubs.shows(a, "Offer must be between Rs 190 and Rs 380"))
        }
        assertNull(shadowOf(a).nextStartedActivity)
    }

    @Test fun offerWaitsOnTheStatusScreenUntilTheDriverAccepts() {
        val a = results()
        click(a.findViewById(R.id.bargain))
        Stubs.type(Stubs.dialog(), "300")
        Stubs.press(Stubs.dialog(), DialogInterface.BUTTON_POSITIVE)
        Stubs.until("offer") { a.isFinishing }
        val status = Stubs.next(a, BookingStatusActivity::class.java)
        assertEquals("Offer sent", text(status, R.id.title))
        assertEquals(View.GONE, status.findViewById<View>(R.id.track).visibility)
        // An always-true wait lets pending work run before the backend accepts the offer.
        Stubs.until("first poll") { true }
        backend.acceptOffer(status.intent.getIntExtra("offerId", 0))
        // Six seconds of main-looper time pass, so a later poll can see the acceptance.
        ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS)
        Stubs.until("accepted") { text(status, R.id.title) == "Offer accepted" }
        assertEquals(View.VISIBLE, status.findViewById<View>(R.id.track).visibility)
    }

    @Test fun pickupOffTheRouteIsSentAsARequestAtTheListedFare() {
        // LB Nagar lies within 20 km of both routes, but beyond their drivers' detours.
        val a = results("plat" to 17.3457, "plng" to 78.5522)
        // With the pickup beyond both detours, the button offers a request at the first trip's
        // listed fare of 380 instead of a booking.
        assertEquals("Request pickup  |  Rs 380", text(a, R.id.book))
        click(a.findViewById(R.id.book))
        // The confirm dialog must be accepted before the request is sent.
        Stubs.press(Stubs.dialog(), DialogInterface.BUTTON_POSITIVE)
        Stubs.until("request") { a.isFinishing }
        val status = Stubs.next(a, BookingStatusActivity::class.java)
        assertEquals("Your offer: Rs 380  (1 seat)", text(status, R.id.fare))
    }
}

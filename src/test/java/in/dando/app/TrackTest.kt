package `in`.dando.app

import android.content.Intent
import `in`.dando.app.Stubs.call
import `in`.dando.app.Stubs.click
import `in`.dando.app.Stubs.text
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

class TrackTest : AppTest() {
    /**
     * JUnit runs AppTest's reset first, so each test signs in against a fresh backend.
     */
    @Before fun setUp() { Stubs.signIn() }

    private fun track(tripId: Int) = Stubs.start(TrackActivity::class.java,
        Intent(RuntimeEnvironment.getApplication(), TrackActivity::class.java)
            .putExtra("tripId", tripId).putExtra("route", "LB Nagar  >  Vijayawada")
            .putExtra("plat", 17.3457).putExtra("plng", 78.5522))

    @Test fun notAPassengerIsTold() {
        val a = track(1)
        // Nobody has booked trip 1 yet, so the backend refuses the location call with 403.
        Stubs.until("403") { text(a, R.id.state) == "Tracking is for booked passengers only" }
    }

    @Test fun liveTripShowsTheDriverWithDistanceAndEta() {
        call("POST", "/api/bookings", JSONObject().put("trip_id", 1).put("seats", 1).put("idempotency_key", "k")
            .put("pickup_lat", 17.3457).put("pickup_lng", 78.5522))
        val a = track(1)
        Stubs.until("not started") { text(a, R.id.state) == "Driver hasn't started yet" }
        backend.startTrip(1)
        // Advances the main looper's clock by five seconds, so work the screen posts with a delay
        // comes due and it asks again.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS)
        Stubs.until("no fix") { text(a, R.id.state) == "Driver started - waiting for GPS" }
        backend.reportPosition(1, 17.3737, 78.5522, 10.0)
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS)
        Stubs.until("live") { text(a, R.id.state) == "Driver is on the way" }
        // The reported fix lies 0.028 degrees of latitude north of the pickup passed in the
        // intent, about 3.1 km.
        assertEquals("3.1 km away  |  about 5 min (estimate)", text(a, R.id.eta))
        assertTrue(text(a, R.id.updated).startsWith("Updated "))
    }

    @Test fun statusScreenSharesDialsTracksAndGoesHome() {
        val s = Stubs.start(BookingStatusActivity::class.java,
            Intent(RuntimeEnvironment.getApplication(), BookingStatusActivity::class.java)
                .putExtra("mode", "booked").putExtra("bookingId", 7).putExtra("tripId", 1).putExtra("route", "A  >  B"))
        click(s.findViewById(R.id.share))
        // Each nextStartedActivity call removes the intent it returns, so checking after every
        // click keeps the intents apart; the share text comes wrapped as the started intent's
        // EXTRA_INTENT.
        val share = shadowOf(s).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT)!!.contains(text(s, R.id.ref)))
        click(s.findViewById(R.id.sos))
        assertEquals("tel:112", shadowOf(s).nextStartedActivity.data.toString())
        click(s.findViewById(R.id.track))
        assertEquals(1, Stubs.next(s, TrackActivity::class.java).intent.getIntExtra("tripId", 0))
        click(s.findViewById(R.id.done))
        assertTrue(s.isFinishing)
        Stubs.next(s, HomeActivity::class.java)
    }
}

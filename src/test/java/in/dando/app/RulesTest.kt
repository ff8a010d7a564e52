/*
 * Unit tests for plain rules: how Trip.from reads loose JSON, Util's time parsing, drop-by time
 * and booking references, OptionAdapter's choice of badge, the recents list in preferences, and
 * Geo.label's fallback to coordinates. The trip helper builds a Warangal trip whose id also sets
 * its price, 100 × id, and its departure day.
 */
package `in`.dando.app

import android.view.ContextThemeWrapper
import android.view.View
import android.widget.FrameLayout
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import java.util.Calendar
import java.util.Date

class RulesTest : AppTest() {
    private val app get() = RuntimeEnvironment.getApplication()
    private fun trip(id: Int, extra: String = "") = Trip.from(JSONObject(
        """{"id":$id,"origin":"Ameerpet","destination":"Warangal","vehicle":"Car","price_per_seat":${100 * id},
            "seats_available":2,"departure":"2026-01-0${id}T10:00:00","duration_min":90$extra}"""))

    @Test fun tripFromReadsNullAndMissingNumbersLiveStatusAndInstant() {
        // An unparseable departure and JSON nulls all come out as null, and a missing maximum
        // detour defaults to 5.
        val t = Trip.from(JSONObject("""{"id":1,"origin":"A","destination":"B","vehicle":"Car","price_per_seat":100,
            "seats_available":2,"departure":"bad","duration_min":null,"detour_km":null,"status":"live"}"""))
        assertNull(t.departure); assertNull(t.durationMin); assertNull(t.detourKm)
        assertEquals(5, t.maxDetourKm)
        // With no within_detour flag, a live trip still counts as instant.
        assertTrue(t.live); assertTrue(t.instant)
        val off = trip(1, ""","detour_km":"7.5","within_detour":false""")
        // A detour given as a string is still read as a number.
        assertEquals(7.5, off.detourKm!!, 0.0)
        assertFalse(off.live); assertFalse(off.instant)
        assertTrue(trip(1, ""","detour_km":1.0,"within_detour":true""").instant)
    }

    @Test fun utilParsesIsoDropsByAndMakesReferences() {
        assertEquals(Date(1767261845000), Util.parseIso("2026-01-01T10:04:05.123+05:30"))
        // A value without a time of day yields null.
        assertNull(Util.parseIso("2026-01-01"))
        val t = trip(1)
        // Drop-by is departure plus duration, here 90 minutes later, formatted by Util.time; with
        // no duration there is no drop-by.
        assertEquals(Util.time(Date(t.departure!!.time + 90 * 60_000L)), Util.dropBy(t))
        assertNull(Util.dropBy(t.copy(durationMin = null)))
        // The number is zero-padded to six digits after the current year, so 42 becomes 000042.
        assertEquals("DND-${Calendar.getInstance().get(Calendar.YEAR)}-000042", Util.ref(42))
    }

    @Test fun optionBadgesFollowTheirOrder() {
        val adapter = OptionAdapter {}
        val parent = FrameLayout(ContextThemeWrapper(app, R.style.Theme_Dando))
        fun badges(list: List<Trip>, pickup: String = ""): List<String> {
            // Each row is bound in a fresh holder, so every badge is read on its own.
            adapter.submit(list, pickup)
            return list.indices.map { i ->
                val h = adapter.onCreateViewHolder(parent, 0)
                adapter.onBindViewHolder(h, i)
                if (h.badge.visibility == View.GONE) "" else h.badge.text.toString()
            }
        }
        val live = trip(1, ""","status":"live"""")
        val near = trip(2, ""","detour_km":0.4,"within_detour":true""")
        // With pickup text "ameer": LIVE goes to the live trip, On your route to the one within
        // its detour, Pickup match to the Ameerpet trip, and Best price to the cheapest trip,
        // which costs 50 and starts in Bhongir.
        assertEquals(listOf("LIVE", "On your route", "Pickup match", "Best price"),
            badges(listOf(live, near, trip(3), trip(4).copy(price = 50, origin = "Bhongir")), "ameer"))
        // Without a pickup or a live trip, the earlier trip is Quickest and the cheaper one is
        // Best price; a single plain trip gets no badge.
        assertEquals(listOf("Quickest", "Best price"), badges(listOf(trip(3), trip(4).copy(price = 50))))
        assertEquals(listOf(""), badges(listOf(trip(3))))
    }

    @Test fun recentsAreNewestFirstWithoutRepeatsAndAtMostFive() {
        listOf("Warangal", "Nalgonda", "Suryapet", "Bhongir", "Vijayawada", "Ameerpet", "WARANGAL").forEach { app.addRecent(it) }
        // The first Warangal already fell off when Ameerpet made six entries; WARANGAL then goes
        // first and pushes out Nalgonda.
        assertEquals(listOf("WARANGAL", "Ameerpet", "Vijayawada", "Bhongir", "Suryapet"), app.recents())
    }

    @Test fun labelFallsBackToCoordinates() {
        var near = ""; var far = ""
        Geo.label(app, 17.44, 78.50) { near = it }
        Geo.label(app, 12.971598, 77.594566) { far = it }
        Stubs.until("labels") { near != "" && far != "" }
        assertEquals("Secunderabad, Hyderabad", near)
        // A point with no known name comes back as its coordinates rounded to four decimals, so
        // 12.971598 becomes 12.9716.
        assertEquals("12.9716, 77.5946", far)
    }
}

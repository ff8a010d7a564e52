/*
 * Exercises MapPickActivity through its Pick contract: createIntent builds the launch intent, and
 * parseResult reads the chosen Place back from the activity's result. One test searches place
 * names, an unknown name first, then confirms the map centre. The other pans away from a labelled
 * start point and confirms straight away.
 */
package `in`.dando.app

import android.view.inputmethod.EditorInfo
import android.widget.EditText
import `in`.dando.app.Stubs.click
import `in`.dando.app.Stubs.text
import org.junit.Assert.assertEquals
import org.junit.Test
import org.osmdroid.views.MapView
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

class MapPickTest : AppTest() {
    @Test fun placeSearchedByNameMovesTheMapAndConfirmReturnsTheCentre() {
        val pick = MapPickActivity.Pick()
        val a = Stubs.start(MapPickActivity::class.java, pick.createIntent(RuntimeEnvironment.getApplication(), "Choose drop" to null))
        assertEquals("Choose drop", text(a, R.id.heading))
        val search = a.findViewById<EditText>(R.id.search)
        search.setText("Atlantis")
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        Stubs.until("not found") { Stubs.shows(a, "Couldn't find \"Atlantis\". Try a nearby town or move the map.") }
        search.setText("Warangal")
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        Stubs.until("found") { text(a, R.id.label) == "Warangal" }
        // Runs whatever is posted to the main looper within the next second, before the confirm
        // tap.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        click(a.findViewById(R.id.confirm))
        val place = pick.parseResult(shadowOf(a).resultCode, shadowOf(a).resultIntent)!!
        assertEquals(17.9689, place.lat, 1e-3)
        assertEquals(79.5941, place.lng, 1e-3)
        assertEquals("Warangal", place.label)
    }

    @Test fun confirmRightAfterAPanDoesNotKeepTheOldLabel() {
        val pick = MapPickActivity.Pick()
        val a = Stubs.start(MapPickActivity::class.java, pick.createIntent(RuntimeEnvironment.getApplication(), "Choose pickup" to Place(17.0575, 79.2684, "Nalgonda")))
        Stubs.until("labelled") { text(a, R.id.label) == "Nalgonda" }
        // After a pan the old name no longer fits the centre, so the returned label must be the
        // coordinates formatted to four decimals.
        a.findViewById<MapView>(R.id.map).scrollBy(300, 0)
        click(a.findViewById(R.id.confirm))
        val place = pick.parseResult(shadowOf(a).resultCode, shadowOf(a).resultIntent)!!
        assertEquals("%.4f, %.4f".format(place.lat, place.lng), place.label)
    }
}

/*
 * Checks HomeActivity's start-up and tab switching. On start it sets osmdroid's user agent and
 * puts the tile cache under the app cache directory. It sends a signed-out user to LoginActivity
 * and finishes. For a signed-in user, choosing a bottom-navigation item swaps the fragment shown
 * in the container.
 */
package `in`.dando.app

import `in`.dando.app.Stubs.start
import android.view.View
import android.widget.TextView
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.Assert.assertEquals
import org.osmdroid.config.Configuration
import java.io.File
import org.junit.Assert.assertTrue
import org.junit.Test

class HomeTest : AppTest() {
    @Test fun startWithNobodySignedInEndsOnLogin() {
        val home = start(HomeActivity::class.java)
        assertEquals("in.dando.app", Configuration.getInstance().userAgentValue)
        assertEquals(File(home.cacheDir, "osmdroid/tiles"), Configuration.getInstance().osmdroidTileCache)
        assertTrue(home.isFinishing)
        Stubs.next(home, LoginActivity::class.java)
    }

    @Test fun bottomNavigationSwapsTabsAndMyBookingsSelectsBookings() {
        Stubs.signIn()
        val home = start(HomeActivity::class.java)
        val nav = home.findViewById<BottomNavigationView>(R.id.nav)
        fun shown() = home.supportFragmentManager.findFragmentById(R.id.container)
        assertTrue(shown() is RideFragment)
        nav.selectedItemId = R.id.nav_bookings; Stubs.idle()
        assertTrue(shown() is BookingsFragment)
        nav.selectedItemId = R.id.nav_profile; Stubs.idle()
        assertTrue(shown() is ProfileFragment)
        // The "My bookings" text sits inside a clickable row, so the click goes to its parent;
        // that row must select the bookings item in the navigation bar, not just show the
        // fragment.
        Stubs.click(Stubs.views(shown()!!.requireView()).first { it is TextView && it.text == "My bookings" }.parent as View)
        assertEquals(R.id.nav_bookings, nav.selectedItemId)
        assertTrue(shown() is BookingsFragment)
    }
}

/*
 * Hosts the three main tabs in one container, replacing the fragment each time a tab is chosen. It
 * sends users who are not signed in back to login before any layout is set.
 */
package `in`.dando.app

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.firebase.auth.FirebaseAuth

class HomeActivity : AppCompatActivity() {

    private lateinit var nav: BottomNavigationView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (FirebaseAuth.getInstance().currentUser == null) {
            // Returning here leaves nav uninitialised, so selectTab must not be called on this
            // instance.
            signOut()
            return
        }
        setContentView(R.layout.activity_home)
        nav = findViewById(R.id.nav)
        nav.setOnItemSelectedListener {
            // Any item id other than bookings or profile falls back to the ride screen.
            show(when (it.itemId) {
                R.id.nav_bookings -> BookingsFragment()
                R.id.nav_profile -> ProfileFragment()
                else -> RideFragment()
            })
            true
        }
        // After recreation the fragment manager restores the current fragment itself, so the first
        // ride fragment is added only on a fresh start.
        if (savedInstanceState == null) show(RideFragment())
    }

    private fun show(f: Fragment) =
        supportFragmentManager.beginTransaction().replace(R.id.container, f).commit()

    fun selectTab(id: Int) {
        // Setting the selected item runs the listener above, which swaps in the matching fragment.
        nav.selectedItemId = id
    }

    fun signOut() {
        FirebaseAuth.getInstance().signOut()
        startActivity(Intent(this, LoginActivity::class.java))
        finish()
    }
}

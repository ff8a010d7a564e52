/*
 * Checks the profile tab of a signed-in user. The name dialog trims its input and updates the
 * avatar letter. The payment and trusted-contact choices are stored in preferences and read back
 * through the Prefs extensions. Signing out clears Firebase's current user and ends on login.
 */
package `in`.dando.app

import android.content.DialogInterface
import android.view.View
import android.widget.TextView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.firebase.auth.FirebaseAuth
import `in`.dando.app.Stubs.click
import `in`.dando.app.Stubs.dialog
import `in`.dando.app.Stubs.text
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class ProfileTest : AppTest() {
    private lateinit var home: HomeActivity

    @Before fun setUp() {
        Stubs.signIn()
        home = Stubs.start(HomeActivity::class.java)
        home.findViewById<BottomNavigationView>(R.id.nav).selectedItemId = R.id.nav_profile
        Stubs.idle()
    }

    /**
     * Menu rows are found by their title text, and clicks go to the row, which is the title's
     * parent.
     */
    private fun row(title: String) =
        Stubs.views(home.findViewById(R.id.menu)).first { it is TextView && it.text == title }.parent as View

    @Test fun savedNameChangesTheNameAndTheAvatarLetter() {
        assertEquals("+919876543210", text(home, R.id.phone))
        assertEquals("Add your name", text(home, R.id.name))
        assertEquals("1", text(home, R.id.avatar))
        click(home.findViewById(R.id.who))
        Stubs.type(dialog(), "  asha rao ")
        Stubs.press(dialog(), DialogInterface.BUTTON_POSITIVE)
        // The typed "  asha rao " comes back trimmed, and the avatar takes its first letter in
        // upper case.
        assertEquals("asha rao", text(home, R.id.name))
        assertEquals("A", text(home, R.id.avatar))
    }

    @Test fun paymentChoiceAndTrustedContactAreKept() {
        click(row("Payment method"))
        // Item 1 of the payment list is stored as "upi".
        Stubs.pick(dialog(), 1)
        assertEquals("upi", home.payment)
        assertEquals("UPI (pay driver directly)", (row("Payment method") as android.view.ViewGroup)
            .findViewById<TextView>(R.id.menuSub).text.toString())

        click(row("Safety"))
        // In the Safety dialog, item 0 sets the contact; item 1, once a contact exists, starts a
        // tel: intent to that number.
        Stubs.pick(dialog(), 0)
        Stubs.type(dialog(), "9000000001")
        Stubs.press(dialog(), DialogInterface.BUTTON_POSITIVE)
        assertEquals("9000000001", home.trustedContact)
        click(row("Safety"))
        Stubs.pick(dialog(), 1)
        assertEquals("tel:9000000001", shadowOf(home).nextStartedActivity.data.toString())
    }

    @Test fun signOutEndsOnLogin() {
        click(row("Sign out"))
        assertNull(FirebaseAuth.getInstance().currentUser)
        Stubs.next(home, LoginActivity::class.java)
    }
}

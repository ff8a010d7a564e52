/*
 * Drives phone login through HomeActivity, which redirects a signed-out user here. One test signs
 * in end to end with the code Stubs.smsCode returns. The other checks that malformed numbers never
 * start a verification, and that an empty or wrong code leaves the user signed out and on this
 * screen.
 */
package `in`.dando.app

import android.view.View
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.google.firebase.auth.FirebaseAuth
import `in`.dando.app.Stubs.click
import `in`.dando.app.Stubs.start
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

class LoginTest : AppTest() {
    private fun login(): LoginActivity = Stubs.next(start(HomeActivity::class.java), LoginActivity::class.java)
    private fun LoginActivity.field(id: Int) = findViewById<TextInputEditText>(id)
    private fun LoginActivity.layout(id: Int) = findViewById<TextInputLayout>(id)

    @Test fun signInByPhoneOpensHome() {
        val login = login()
        // Spaces are allowed; the signed-in number asserted below is this input with +91 in front.
        login.field(R.id.phone).setText("98765 43210")
        click(login.findViewById(R.id.action))
        assertEquals(View.VISIBLE, login.layout(R.id.otpLayout).visibility)
        login.field(R.id.otp).setText(Stubs.smsCode())
        click(login.findViewById(R.id.action))
        assertEquals("+919876543210", FirebaseAuth.getInstance().currentUser!!.phoneNumber)
        val home = Stubs.next(login, HomeActivity::class.java)
        assertFalse(home.isFinishing)
    }

    @Test fun blankOrWrongNumberAndCodeShowOnTheirField() {
        val login = login()
        for (bad in listOf("", "12345", "5876543210")) {
            login.field(R.id.phone).setText(bad)
            click(login.findViewById(R.id.action))
            assertNotNull(login.layout(R.id.phoneLayout).error)
        }
        // No PhoneAuth log lines shows that the refused numbers made no verification request.
        assertEquals(0, ShadowLog.getLogsForTag("PhoneAuth").size)
        login.field(R.id.phone).setText("9876543210")
        click(login.findViewById(R.id.action))
        assertNull(login.layout(R.id.phoneLayout).error)
        // A second tap with the code field still empty must fail on the code field instead of
        // sending the code again.
        click(login.findViewById(R.id.action))
        assertNotNull(login.layout(R.id.otpLayout).error)
        val code = Stubs.smsCode()
        // Chooses a six-digit code that differs from the real one, whichever code the stub
        // returns.
        login.field(R.id.otp).setText(if (code == "000000") "111111" else "000000")
        click(login.findViewById(R.id.action))
        assertNotNull(login.layout(R.id.otpLayout).error)
        assertNull(FirebaseAuth.getInstance().currentUser)
        assertNull(shadowOf(login).nextStartedActivity)
    }
}

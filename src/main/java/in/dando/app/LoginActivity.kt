/*
 * Runs phone sign-in in two steps on one screen that has a single action button. onCreate builds
 * one LoginCallbacks object and gives it to both the verification request and the click listener.
 * onActionClick picks the step from LoginCallbacks.verificationId: while it is null, a tap asks
 * Firebase to text a code; once onCodeSent has stored an id, a tap builds a credential from the
 * typed code. Automatic verification and typed codes both end in signIn, which opens HomeActivity
 * and finishes this screen on success. The busy state from setBusy goes up before each Firebase
 * call and comes down when Firebase answers with a sent code, a failure or a sign-in result.
 */
package `in`.dando.app

import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.button.MaterialButton
import com.google.android.material.progressindicator.LinearProgressIndicator
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.PhoneAuthCredential
import com.google.firebase.auth.PhoneAuthOptions
import com.google.firebase.auth.PhoneAuthProvider
import java.util.concurrent.TimeUnit

/** Phone sign-in: the number, then the code sent to it by SMS. */
class LoginActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
        val phone = findViewById<TextInputEditText>(R.id.phone)
        val phoneLayout = findViewById<TextInputLayout>(R.id.phoneLayout)
        val otp = findViewById<TextInputEditText>(R.id.otp)
        val otpLayout = findViewById<TextInputLayout>(R.id.otpLayout)
        val progress = findViewById<LinearProgressIndicator>(R.id.progress)
        val action = findViewById<MaterialButton>(R.id.action)
        // The same LoginCallbacks instance must reach the click listener, because the verification
        // id it keeps is what switches the button from sending a code to checking one.
        val callbacks = LoginCallbacks(this, phoneLayout, otpLayout, action, VerificationBusyHandler(progress, action))
        action.setOnClickListener(LoginClickListener(this, phone, phoneLayout, callbacks, otp, otpLayout, progress, action))
    }

    companion object {
        /** While busy, the progress bar shows and the button can't be pressed. */
        fun setBusy(progress: LinearProgressIndicator, action: MaterialButton, busy: Boolean) {
            progress.visibility = if (busy) View.VISIBLE else View.GONE
            // Disabling the button stops a second tap from starting another verification or
            // sign-in while one is still running.
            action.isEnabled = !busy
        }

        /** The button's click: sends a code to the number, or, once a code was sent, checks it. */
        fun onActionClick(activity: LoginActivity, phone: TextInputEditText, phoneLayout: TextInputLayout,
                           callbacks: LoginCallbacks, otp: TextInputEditText, otpLayout: TextInputLayout,
                           progress: LinearProgressIndicator, action: MaterialButton, view: View) {
            // A null id means no code has been sent yet, so this tap sends one; after onCodeSent
            // the same button verifies instead.
            val id = callbacks.verificationId
            if (id == null) {
                // A 10-digit Indian mobile number, typed with or without +91 and spaces.
                val number = phone.text.toString().replace(" ", "").removePrefix("+91")
                // The first digit must be 6 to 9, followed by exactly nine more digits:
                // "5876543210" fails on the first digit and "12345" fails on length.
                if (!number.matches(Regex("[6-9][0-9]{9}"))) {
                    phoneLayout.error = "Enter your 10-digit mobile number"
                    return
                }
                // Clears the error left by an earlier bad entry before the request goes out.
                phoneLayout.error = null
                setBusy(progress, action, true)
                // The outcome arrives later through the callbacks, not from this call, so the busy
                // state stays up until one of them runs.
                PhoneAuthProvider.verifyPhoneNumber(PhoneAuthOptions.newBuilder(FirebaseAuth.getInstance())
                    .setPhoneNumber("+91$number")
                    .setTimeout(60L, TimeUnit.SECONDS)
                    .setActivity(activity)
                    .setCallbacks(callbacks)
                    .build())
            } else {
                // The code is only trimmed here; a wrong code is rejected by Firebase and reported
                // in signIn's failure branch.
                val code = otp.text.toString().trim()
                if (code.isEmpty()) {
                    otpLayout.error = "Enter the code from the SMS"
                    return
                }
                otpLayout.error = null
                signIn(activity, PhoneAuthProvider.getCredential(id, code), otpLayout, LoginBusyHandler(progress, action))
            }
        }

        /** Signs in and opens home; a rejected code shows on the code field. */
        fun signIn(activity: LoginActivity, credential: PhoneAuthCredential, otpLayout: TextInputLayout, busy: (Boolean) -> Unit) {
            busy(true)
            FirebaseAuth.getInstance().signInWithCredential(credential)
                .addOnSuccessListener {
                    busy(false)
                    activity.startActivity(Intent(activity, HomeActivity::class.java))
                    // Finishing removes the login screen from the back stack, so pressing Back on
                    // home does not return here.
                    activity.finish()
                }
                .addOnFailureListener { e ->
                    busy(false)
                    // Uses fixed text when the exception carries no message.
                    otpLayout.error = e.message ?: "Could not sign in"
                }
        }
    }
}

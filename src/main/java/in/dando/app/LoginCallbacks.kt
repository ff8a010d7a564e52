/*
 * Receives Firebase's answers to a phone verification and moves the login screen between its
 * number step and its code step. Each answer first lowers the busy state that was raised before
 * the request. Storing the id in onCodeSent is what makes the next button tap check a code instead
 * of sending another one.
 */
package `in`.dando.app

import android.view.View
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputLayout
import com.google.firebase.FirebaseException
import com.google.firebase.auth.PhoneAuthCredential
import com.google.firebase.auth.PhoneAuthProvider

/** Answers of the phone verification; the verification id it keeps marks the code step. */
class LoginCallbacks(
    private val activity: LoginActivity,
    private val phoneLayout: TextInputLayout,
    private val otpLayout: TextInputLayout,
    private val action: MaterialButton,
    private val busy: (Boolean) -> Unit
) : PhoneAuthProvider.OnVerificationStateChangedCallbacks() {

    var verificationId: String? = null
        private set

    override fun onCodeSent(verificationId: String, token: PhoneAuthProvider.ForceResendingToken) {
        busy(false)
        this.verificationId = verificationId
        otpLayout.visibility = View.VISIBLE
        action.text = "Verify"
    }

    /** The code was read without the user typing it. */
    override fun onVerificationCompleted(credential: PhoneAuthCredential) =
        LoginActivity.signIn(activity, credential, otpLayout, busy)

    override fun onVerificationFailed(e: FirebaseException) {
        busy(false)
        // A failure shows on the number field, where the user can correct the number and try
        // again.
        phoneLayout.error = e.message
    }
}

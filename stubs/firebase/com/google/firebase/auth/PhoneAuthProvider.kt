// Stand-in for the sign-in service's phone verification (Firebase Auth), which no registry here
// serves. The code that an SMS would carry is written to the log instead.
package com.google.firebase.auth

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.google.firebase.FirebaseException
import java.security.SecureRandom
import java.util.UUID
import java.util.concurrent.TimeUnit

class PhoneAuthCredential internal constructor(val verificationId: String, val smsCode: String)

class PhoneAuthOptions private constructor(
    val phoneNumber: String, val callbacks: PhoneAuthProvider.OnVerificationStateChangedCallbacks
) {
    class Builder internal constructor() {
        private var phone = ""
        private var callbacks: PhoneAuthProvider.OnVerificationStateChangedCallbacks? = null
        fun setPhoneNumber(phone: String) = apply { this.phone = phone }
        /**
         * Timeout and activity are ignored here, while Firebase uses the timeout as the wait for
         * SMS auto-retrieval and the activity for reCAPTCHA checks; onVerificationCompleted is
         * never called.
         */
        fun setTimeout(timeout: Long, unit: TimeUnit) = this
        fun setActivity(activity: Activity) = this
        fun setCallbacks(callbacks: PhoneAuthProvider.OnVerificationStateChangedCallbacks) = apply { this.callbacks = callbacks }
        fun build() = PhoneAuthOptions(phone, callbacks!!)
    }

    companion object {
        @JvmStatic fun newBuilder(auth: FirebaseAuth) = Builder()
    }
}

object PhoneAuthProvider {
    /** verification id -> (phone number, code sent to it) */
    internal val sent = mutableMapOf<String, Pair<String, String>>()
    private val random = SecureRandom()

    class ForceResendingToken internal constructor()

    abstract class OnVerificationStateChangedCallbacks {
        open fun onCodeSent(verificationId: String, token: ForceResendingToken) {}
        abstract fun onVerificationCompleted(credential: PhoneAuthCredential)
        abstract fun onVerificationFailed(e: FirebaseException)
    }

    @JvmStatic fun verifyPhoneNumber(options: PhoneAuthOptions) {
        val main = Handler(Looper.getMainLooper())
        if (!options.phoneNumber.matches(Regex("\\+[1-9][0-9]{7,14}"))) {
            main.post { options.callbacks.onVerificationFailed(FirebaseAuthInvalidCredentialsException("The phone number is not valid.")) }
            return
        }
        val id = UUID.randomUUID().toString()
        val code = "%06d".format(random.nextInt(1_000_000))
        sent[id] = options.phoneNumber to code
        Log.i("PhoneAuth", "SMS to ${options.phoneNumber}: your code is $code")
        main.post { options.callbacks.onCodeSent(id, ForceResendingToken()) }
    }

    @JvmStatic fun getCredential(verificationId: String, code: String) = PhoneAuthCredential(verificationId, code)
}

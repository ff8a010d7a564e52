package `in`.dando.app

import android.app.Activity
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Looper
import android.view.View
import android.widget.TextView
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.PhoneAuthOptions
import com.google.firebase.auth.PhoneAuthProvider
import com.google.firebase.auth.PhoneAuthCredential
import com.google.firebase.FirebaseException
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLog
import stubs.backend.Backend

/** The tests' one helper: a fresh backend stand-in, the sign-in stand-in, and the main looper. */
object Stubs {
    var backend: Backend? = null

    /** A fresh backend with nobody signed in, and no network, so that no map tile is fetched. */
    fun reset(): Backend {
        backend?.stop()
        val b = Backend().start()
        backend = b
        System.setProperty("dando.api", b.url)
        FirebaseAuth.getInstance().signOut()
        val cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)
        shadowOf(cm).setActiveNetworkInfo(null)
        return b
    }

    /** The code that the sign-in stand-in "sent" last, read from the log as the SMS. */
    fun smsCode(): String = ShadowLog.getLogsForTag("PhoneAuth").last().msg.takeLast(6)

    /** Signs in through the sign-in stand-in, as the login screen does. */
    fun signIn(phone: String = "+919876543210") {
        var id = ""
        PhoneAuthProvider.verifyPhoneNumber(PhoneAuthOptions.newBuilder(FirebaseAuth.getInstance())
            .setPhoneNumber(phone).setCallbacks(object : PhoneAuthProvider.OnVerificationStateChangedCallbacks() {
                override fun onCodeSent(verificationId: String, token: PhoneAuthProvider.ForceResendingToken) { id = verificationId }
                override fun onVerificationCompleted(credential: PhoneAuthCredential) {}
                override fun onVerificationFailed(e: FirebaseException) {}
            }).build())
        idle()
        FirebaseAuth.getInstance().signInWithCredential(PhoneAuthProvider.getCredential(id, smsCode()))
        idle()
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Runs the main looper until the condition holds (the backend answers on other threads). */
    fun until(what: String = "condition", cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (true) {
            idle()
            if (cond()) return
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            Thread.sleep(10)
        }
    }

    fun <T : Activity> start(c: Class<T>, i: Intent? = null): T =
        (if (i == null) Robolectric.buildActivity(c) else Robolectric.buildActivity(c, i)).setup().get()

    /** Starts the activity that [from] started last, as Android would. */
    fun <T : Activity> next(from: Activity, c: Class<T>): T {
        val i = shadowOf(from).nextStartedActivity
        check(i?.component?.className == c.name) { "expected ${c.name}, started ${i?.component}" }
        return start(c, i)
    }

    fun text(a: Activity, id: Int) = a.findViewById<TextView>(id).text.toString()
    fun click(v: View) { v.performClick(); idle() }
}

package `in`.dando.app

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageInfo
import android.net.ConnectivityManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.PhoneAuthOptions
import com.google.firebase.auth.PhoneAuthProvider
import com.google.firebase.auth.PhoneAuthCredential
import com.google.firebase.FirebaseException
import org.json.JSONObject
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import stubs.backend.Backend

/** Every app test: a fresh backend stand-in first, and the screens that it started closed last. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    val backend get() = Stubs.backend!!
    @Before fun resetStubs() { Stubs.reset() }
    /** Closing the screens detaches their maps, whose tile loaders would otherwise outlive the test. */
    @After fun closeScreens() = Stubs.close()
}

/** The tests' one helper: a fresh backend stand-in, the sign-in stand-in, and the main looper. */
object Stubs {
    var backend: Backend? = null
    private val screens = mutableListOf<ActivityController<*>>()

    /** A fresh backend with nobody signed in, and no network, so that no map tile is fetched. */
    fun reset(): Backend {
        backend?.stop()
        val b = Backend().start()
        backend = b
        System.setProperty("dando.api", b.url)
        FirebaseAuth.getInstance().signOut()
        val app = RuntimeEnvironment.getApplication()
        val info = shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName)
        info.requestedPermissionsFlags = IntArray(info.requestedPermissions.size) {
            if (info.requestedPermissions[it] == Manifest.permission.ACCESS_NETWORK_STATE) PackageInfo.REQUESTED_PERMISSION_GRANTED else 0
        }
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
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

    /** Calls the backend as the signed-in user through the app's own client, and gives its answer. */
    fun call(method: String, path: String, body: JSONObject? = null): JSONObject {
        var out: String? = null
        FirebaseAuth.getInstance().currentUser!!.getIdToken(false)
            .addOnSuccessListener { t -> Api.request(method, path, body, t.token) { _, s -> out = s } }
        until(path) { out != null }
        return JSONObject(out!!)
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
        (if (i == null) Robolectric.buildActivity(c) else Robolectric.buildActivity(c, i)).also { screens += it }.setup().get()

    fun close() {
        screens.forEach { if (!it.get().isDestroyed) it.pause().stop().destroy() }
        screens.clear()
        idle()
    }

    /** Starts the activity that [from] started last, as Android would. */
    fun <T : Activity> next(from: Activity, c: Class<T>): T {
        val i = shadowOf(from).nextStartedActivity
        check(i?.component?.className == c.name) { "expected ${c.name}, started ${i?.component}" }
        return start(c, i)
    }

    fun text(a: Activity, id: Int) = a.findViewById<TextView>(id).text.toString()
    fun click(v: View) { v.performClick(); idle() }

    /** The views under [root] (a screen, a dialog or a snackbar), depth first. */
    fun views(root: View): List<View> =
        listOf(root) + if (root is ViewGroup) (0 until root.childCount).flatMap { views(root.getChildAt(it)) } else emptyList()
    fun shows(a: Activity, text: String) = views(a.window.decorView).any { it is TextView && it.text.toString() == text }
    fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog
    /** The dialog's own text field, filled in. */
    fun type(d: AlertDialog, text: String) = views(d.window!!.decorView).filterIsInstance<EditText>().first().setText(text)
    fun pick(d: AlertDialog, i: Int) { d.listView.performItemClick(null, i, i.toLong()); idle() }
    fun press(d: AlertDialog, which: Int) = click(d.getButton(which))
}

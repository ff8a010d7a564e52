package `in`.dando.app

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.google.android.material.textfield.TextInputLayout
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The README's start command, left out of the test run: Robolectric hosts the app, which starts
 * the manifest's launcher against the backend stand-in; it prints the screen that the app ends on.
 */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test fun start() {
        println("Backend stand-in at ${Stubs.reset().url}")
        val app = RuntimeEnvironment.getApplication()
        var intent = app.packageManager.getLaunchIntentForPackage(app.packageName)
        var screen: Activity? = null
        while (intent != null) {
            @Suppress("UNCHECKED_CAST")
            screen = Stubs.start(Class.forName(intent.component!!.className) as Class<Activity>, intent)
            intent = if (screen.isFinishing) shadowOf(screen).nextStartedActivity else null
        }
        println("Screen: ${screen!!.javaClass.simpleName}")
        show(screen.window.decorView)
    }

    private fun show(v: View) {
        if (v.visibility != View.VISIBLE) return
        when {
            v is TextInputLayout -> println("  [${v.hint}]")
            v is TextView && v.text.isNotEmpty() -> println("  " + v.text)
        }
        if (v is ViewGroup) for (i in 0 until v.childCount) show(v.getChildAt(i))
    }
}

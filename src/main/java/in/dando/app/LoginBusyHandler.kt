package `in`.dando.app

import com.google.android.material.button.MaterialButton
import com.google.android.material.progressindicator.LinearProgressIndicator

// Forwards the busy flag to LoginActivity's busy-state helper.
class LoginBusyHandler(private val progress: LinearProgressIndicator, private val action: MaterialButton): (Boolean) -> Unit {
    /**
     * True means busy.
     */
    override fun invoke(b: Boolean) = LoginActivity.setBusy(progress, action, b)
}

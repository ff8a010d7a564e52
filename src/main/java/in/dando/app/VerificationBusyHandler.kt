/*
 * Turns a progress bar and button into a Boolean callback, passing each busy flag to
 * LoginActivity.setBusy.
 */
package `in`.dando.app

import com.google.android.material.button.MaterialButton
import com.google.android.material.progressindicator.LinearProgressIndicator

class VerificationBusyHandler(private val progress: LinearProgressIndicator, private val action: MaterialButton): (Boolean) -> Unit {
    override fun invoke(b: Boolean) = LoginActivity.setBusy(progress, action, b)
}

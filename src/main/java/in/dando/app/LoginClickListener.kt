/*
 * Bundles the login screen's phone and OTP fields, their layouts, the callbacks, the progress bar
 * and the action button. It can then be set as one click listener, and every click is passed with
 * those views to LoginActivity.onActionClick.
 */
package `in`.dando.app

import android.view.View
import com.google.android.material.button.MaterialButton
import com.google.android.material.progressindicator.LinearProgressIndicator
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout

class LoginClickListener(val activity: LoginActivity, val phone: TextInputEditText,val phoneLayout: TextInputLayout,val callbacks: LoginCallbacks,val otp: TextInputEditText,val otpLayout: TextInputLayout,
                         val progress: LinearProgressIndicator,val action: MaterialButton): View.OnClickListener {

    /**
     * All logic lives in LoginActivity.onActionClick. This only forwards the captured views and
     * the clicked view.
     */
    override fun onClick(view: View)
                 = LoginActivity.onActionClick(activity, phone,phoneLayout,callbacks, otp, otpLayout, progress,action, view)

}

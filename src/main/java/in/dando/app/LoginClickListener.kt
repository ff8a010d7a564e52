package `in`.dando.app

import android.view.View
import com.google.android.material.button.MaterialButton
import com.google.android.material.progressindicator.LinearProgressIndicator
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout

/**
 * Holds every view the login click needs, so the handler can be a plain class rather than a
 * lambda.
 */
class LoginClickListener(val activity: LoginActivity, val text: TextInputEditText,val layout: TextInputLayout,val callbacks: LoginCallbacks,val otherText: TextInputEditText,val otherLayout: TextInputLayout,
                         val indicator: LinearProgressIndicator,val button: MaterialButton): View.OnClickListener {

    /**
     * All logic lives in LoginActivity.lambda3OnClick. This only forwards the captured views and
     * the clicked view.
     */
    override fun onClick(view: View)
                 = LoginActivity.lambda3OnClick(activity, text,layout,callbacks, otherText, otherLayout, indicator,button, view)

}

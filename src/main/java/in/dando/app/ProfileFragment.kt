/*
 * Builds the profile tab, which shows the signed-in Firebase user's phone number, a display name
 * and a one-letter avatar, followed by a menu of rows that open dialogs or call into HomeActivity.
 * onViewCreated binds the views and must run before showName, which both the initial render and a
 * successful name save call to refresh the header. The menu is rebuilt from scratch into the same
 * container whenever the payment choice changes, so its subtitle reflects the stored value.
 * Payment and trusted-contact values are read and written through properties on the Context.
 */
package `in`.dando.app

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.textfield.TextInputEditText
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.UserProfileChangeRequest

/**
 * Profile tab. UI only — the actual sign-out happens in HomeActivity.
 * Name is stored on the Firebase Auth profile.
 */
class ProfileFragment : Fragment() {

    private val auth = FirebaseAuth.getInstance()
    private lateinit var nameTv: TextView
    private lateinit var avatar: TextView

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_profile, container, false)

    /**
     * Binds nameTv and avatar first because showName and the name editor's save callback write to
     * them.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        nameTv = view.findViewById(R.id.name)
        avatar = view.findViewById(R.id.avatar)
        val phoneTv = view.findViewById<TextView>(R.id.phone)

        // Show the phone number from the auth record (read-only).
        phoneTv.text = auth.currentUser?.phoneNumber ?: ""

        view.findViewById<View>(R.id.who).setOnClickListener { editName() }
        showName()

        buildMenu(view.findViewById(R.id.menu))
    }

    /**
     * A blank display name counts as unset. With name "asha" the avatar is "A". With no name and a
     * phone number ending "47", takeLast(2) gives "47", so the avatar is "4".
     */
    private fun showName() {
        val n = auth.currentUser?.displayName?.takeIf { it.isNotBlank() }
        nameTv.text = n ?: "Add your name"
        // Avatar letter: name if set, otherwise last 2 of phone, otherwise "D".
        val src = n ?: auth.currentUser?.phoneNumber?.takeLast(2) ?: "D"
        avatar.text = src.take(1).uppercase()
    }

    /**
     * Saving trims the input, so saving whitespace stores an empty name, and showName then shows
     * the placeholder again.
     */
    private fun editName() {
        val input = TextInputEditText(requireContext()).apply {
            hint = "Full name"
            setText(auth.currentUser?.displayName ?: "")
            setPadding(56, 40, 56, 20)
        }
        MaterialAlertDialogBuilder(requireContext())
            .setTitle("Your name")
            .setView(input)
            .setNegativeButton("Cancel", null)
            .setPositiveButton("Save") { _, _ ->
                val u = auth.currentUser ?: return@setPositiveButton
                // The success listener can fire after the fragment has left its activity, so
                // isAdded guards the view updates in showName.
                u.updateProfile(UserProfileChangeRequest.Builder()
                    .setDisplayName(input.text.toString().trim()).build())
                    ?.addOnSuccessListener { if (isAdded) showName() }
            }.show()
    }

    // --- Menu ---
    private fun buildMenu(box: ViewGroup) {
        val ctx = requireContext()
        // Inflates one row per call and appends it to box, so rows appear in call order. An empty
        // subtitle hides its TextView, as with "Sign out".
        fun item(title: String, sub: String, click: () -> Unit) {
            val v = layoutInflater.inflate(R.layout.item_menu, box, false)
            v.findViewById<TextView>(R.id.menuTitle).text = title
            v.findViewById<TextView>(R.id.menuSub).apply {
                text = sub; visibility = if (sub.isEmpty()) View.GONE else View.VISIBLE
            }
            v.setOnClickListener { click() }
            box.addView(v)
        }
        item("My bookings", "Trips and offers") {
            (activity as? HomeActivity)?.selectTab(R.id.nav_bookings)
        }
        // The subtitle is read only when the menu is built, which is why pay rebuilds the whole
        // menu after a change.
        item("Payment method", Util.payLabel(ctx.payment)) { pay(box) }
        item("Safety", "Trusted contact and emergency") { safety() }
        item("About Dando", "Version 0.2.0") {
            snack("Dando is in early testing. Availability varies by area.")
        }
        item("Sign out", "") { (activity as? HomeActivity)?.signOut() }
    }

    private fun pay(box: ViewGroup) {
        val m = mapOf("cash" to "Cash to the driver", "upi" to "UPI - pay the driver directly")
        val keys = m.keys.toList()
        // If the stored payment is not one of the map keys, indexOf returns -1 and no option
        // starts checked.
        MaterialAlertDialogBuilder(requireContext())
            .setTitle("Default payment")
            .setSingleChoiceItems(m.values.toTypedArray(), keys.indexOf(requireContext().payment)) { d, i ->
                requireContext().payment = keys[i]; d.dismiss()
                // Clears the rows before rebuilding, since buildMenu only appends and would
                // otherwise duplicate every row.
                box.removeAllViews(); buildMenu(box)
            }.show()
    }

    private fun safety() {
        val ctx = requireContext()
        val tc = ctx.trustedContact
        val opts = mutableListOf("Set trusted contact" + (if (tc.isNotEmpty()) " ($tc)" else ""))
        if (tc.isNotEmpty()) opts.add("Call trusted contact")
        opts.add("Open dialer for emergency (112)")
        // Options are dispatched by their text up to " (". "Set trusted contact (…)" matches its
        // branch, while "Open dialer for emergency (112)" matches no named case and falls to else.
        // The call option is added only when a contact is stored. Both dial options only open the
        // dialer, without placing the call.
        MaterialAlertDialogBuilder(ctx).setTitle("Safety")
            .setItems(opts.toTypedArray()) { _, i ->
                when (opts[i].substringBefore(" (")) {
                    "Set trusted contact" -> {
                        val input = TextInputEditText(ctx).apply {
                            hint = "Mobile number"; inputType = android.text.InputType.TYPE_CLASS_PHONE
                            setText(tc); setPadding(56, 40, 56, 20)
                        }
                        MaterialAlertDialogBuilder(ctx).setTitle("Trusted contact")
                            .setView(input)
                            .setPositiveButton("Save") { _, _ -> ctx.trustedContact = input.text.toString().trim() }
                            .setNegativeButton("Cancel", null).show()
                    }
                    "Call trusted contact" -> startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:$tc")))
                    else -> startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:112")))
                }
            }.show()
    }

    /**
     * Does nothing when the fragment has no view.
     */
    private fun snack(m: String) { view?.let { Snackbar.make(it, m, Snackbar.LENGTH_LONG).show() } }
}

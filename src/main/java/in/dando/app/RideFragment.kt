/*
 * Builds the ride search screen and hands each search to ResultsActivity. Pickup and drop are
 * typed text, each optionally backed by a Place from the map picker or a GPS fix. A Place only
 * travels with the search while its field still shows that Place's label, so editing the text
 * drops its coordinates. The pickup text and the radius are kept in preferences, and each search
 * adds its drop to the recents that onResume shows as tappable rows.
 */
package `in`.dando.app

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.Fragment
import com.google.android.material.slider.Slider
import com.google.android.material.snackbar.Snackbar
import com.google.firebase.auth.FirebaseAuth

/** Ride tab: pickup, drop and radius for a search; Find opens the results. */
class RideFragment : Fragment() {

    private lateinit var pickup: EditText
    private lateinit var drop: EditText
    /** Points picked on the map or located; each counts while its field still shows its label. */
    private var pickupPoint: Place? = null
    private var dropPoint: Place? = null

    /**
     * The launchers are registered as properties so they exist before the fragment starts, which
     * the Activity Result API requires; a null result means the picker closed without a choice.
     */
    private val pickPickup = registerForActivityResult(MapPickActivity.Pick()) { p ->
        if (p != null) { pickupPoint = p; pickup.setText(p.label) }
    }
    private val pickDrop = registerForActivityResult(MapPickActivity.Pick()) { p ->
        if (p != null) { dropPoint = p; drop.setText(p.label) }
    }
    /**
     * Locating goes ahead if at least one of the requested permissions was granted.
     */
    private val askLocation = registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { perms ->
        if (perms.values.any { it }) locate() else snack("Location not allowed. Type your pickup instead.")
    }

    override fun onCreateView(i: LayoutInflater, c: ViewGroup?, s: Bundle?): View = i.inflate(R.layout.fragment_ride, c, false)

    override fun onViewCreated(v: View, s: Bundle?) {
        val ctx = requireContext()
        // A blank display name counts as missing, which gives "Hello! Where to?" instead of
        // "Hello, !".
        val name = FirebaseAuth.getInstance().currentUser?.displayName?.takeIf { it.isNotBlank() }
        v.findViewById<TextView>(R.id.hello).text = "Hello" + (name?.let { ", $it" } ?: "") + "! Where to?"
        pickup = v.findViewById(R.id.pickup)
        drop = v.findViewById(R.id.drop)
        // Restores the pickup text saved by the last search.
        pickup.setText(ctx.pickup)
        v.findViewById<View>(R.id.locate).setOnClickListener {
            if (Geo.hasPermission(ctx)) locate() else askLocation.launch(Geo.PERMISSIONS)
        }
        v.findViewById<View>(R.id.pickupMap).setOnClickListener { pickPickup.launch("Choose pickup" to current(pickupPoint, pickup)) }
        v.findViewById<View>(R.id.dropMap).setOnClickListener { pickDrop.launch("Choose drop" to current(dropPoint, drop)) }
        val radius = v.findViewById<Slider>(R.id.radius)
        radius.value = ctx.radiusKm.toFloat()
        // Each slider move is saved straight away, truncated to whole kilometres.
        radius.addOnChangeListener { _, value, _ -> ctx.radiusKm = value.toInt() }
        v.findViewById<View>(R.id.find).setOnClickListener { find() }
    }

    override fun onResume() { super.onResume(); showRecents() }

    /**
     * Returns the Place only if its label equals the trimmed field text. For example, after
     * picking "Warangal" and then typing "Warangal East", the result is null and the search goes
     * without coordinates.
     */
    private fun current(p: Place?, field: EditText) = p?.takeIf { it.label == field.text.toString().trim() }

    private fun locate() {
        Geo.current(requireContext()) { loc ->
            if (!isAdded) return@current
            if (loc == null) snack("Couldn't get a GPS fix. Type your pickup or pick it on the map.")
            else Geo.label(requireContext(), loc.latitude, loc.longitude) { text ->
                if (isAdded) { pickupPoint = Place(loc.latitude, loc.longitude, text); pickup.setText(text) }
            }
        }
    }

    private fun find() {
        val d = drop.text.toString().trim()
        if (d.isEmpty()) { drop.error = "Where are you going?"; return }
        val ctx = requireContext()
        val o = pickup.text.toString().trim()
        // The pickup is saved even when it is empty, so the next visit starts blank.
        ctx.pickup = o
        ctx.addRecent(d)
        val p = current(pickupPoint, pickup)
        val dp = current(dropPoint, drop)
        // Missing coordinates are sent as NaN instead of being left out, so absence is read by
        // checking for NaN.
        startActivity(Intent(ctx, ResultsActivity::class.java)
            .putExtra("origin", o).putExtra("destination", d).putExtra("radius", ctx.radiusKm)
            .putExtra("plat", p?.lat ?: Double.NaN).putExtra("plng", p?.lng ?: Double.NaN)
            .putExtra("dlat", dp?.lat ?: Double.NaN).putExtra("dlng", dp?.lng ?: Double.NaN))
    }

    private fun showRecents() {
        val v = view ?: return
        val box = v.findViewById<LinearLayout>(R.id.recents)
        // Rows are rebuilt on every resume, so a drop added by the last search is listed on
        // return.
        box.removeAllViews()
        val list = requireContext().recents()
        list.forEach { r ->
            val row = layoutInflater.inflate(R.layout.item_place, box, false)
            row.findViewById<TextView>(R.id.place).text = r
            // Tapping a recent only sets the drop text; a map-picked drop point is then used only
            // if its label is the same text.
            row.setOnClickListener { drop.setText(r) }
            box.addView(row)
        }
        // The title hides together with the list when there are no recents.
        val shown = if (list.isEmpty()) View.GONE else View.VISIBLE
        box.visibility = shown
        v.findViewById<View>(R.id.recentTitle).visibility = shown
    }

    private fun snack(m: String) { view?.let { Snackbar.make(it, m, Snackbar.LENGTH_LONG).show() } }
}

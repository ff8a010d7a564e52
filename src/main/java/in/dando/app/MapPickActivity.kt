package `in`.dando.app

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContract
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.button.MaterialButton
import com.google.android.material.snackbar.Snackbar
import org.osmdroid.events.MapListener
import org.osmdroid.events.ScrollEvent
import org.osmdroid.events.ZoomEvent
import org.osmdroid.tileprovider.tilesource.TileSourceFactory
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.CustomZoomButtonsController
import org.osmdroid.views.MapView

/**
 * A full-screen map for choosing a point by panning. The point is whatever sits
 * at the centre of the map; the map moves under it, and whatever is at the
 * centre when the choice is confirmed is returned.
 */
class MapPickActivity : AppCompatActivity() {

    private lateinit var map: MapView
    private lateinit var labelTv: TextView
    private var label: String = ""
    private val handler = Handler(Looper.getMainLooper())
    /**
     * One Runnable instance is kept so that removeCallbacks in scheduleLabel can cancel the lookup
     * still pending; a new lambda per call would never match it.
     */
    private val relabel = Runnable { lookupCentre() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_map_pick)

        map = findViewById(R.id.map)
        labelTv = findViewById(R.id.label)
        findViewById<TextView>(R.id.heading).text = intent.getStringExtra(EXTRA_TITLE) ?: "Choose a point"
        findViewById<TextView>(R.id.back).setOnClickListener { finish() }

        map.setTileSource(TileSourceFactory.MAPNIK)
        map.setMultiTouchControls(true)
        map.zoomController.setVisibility(CustomZoomButtonsController.Visibility.NEVER)

        // Where to start: the point being edited if there is one, else the user,
        // else a wide regional view.
        val wantLat = intent.getDoubleExtra(EXTRA_LAT, Double.NaN)
        val wantLng = intent.getDoubleExtra(EXTRA_LNG, Double.NaN)
        // NaN is the "absent" default because 0.0 is a real latitude and longitude. Both extras
        // must be present to start on the given point.
        if (!wantLat.isNaN() && !wantLng.isNaN()) {
            map.controller.setZoom(16.0)
            map.controller.setCenter(GeoPoint(wantLat, wantLng))
            // The map listener is not attached yet, so no scroll will fire a lookup; the label for
            // the starting point is requested once the map is laid out, when its centre reads true.
            map.addOnFirstLayoutListener { _, _, _, _, _ -> lookupCentre() }
        } else {
            map.controller.setZoom(7.0)
            map.controller.setCenter(GeoPoint(17.400, 78.900))
            if (Geo.hasPermission(this)) goToMe()
        }

        map.addMapListener(object : MapListener {
            // Returns false so other listeners still see the event. Every scroll restarts the 700
            // ms wait, so a lookup runs only after panning stops.
            override fun onScroll(event: ScrollEvent?): Boolean = false.also { scheduleLabel() }
            override fun onZoom(event: ZoomEvent?): Boolean = false
        })

        // A search box, for people who would rather type. Optional - panning works
        // on its own. If the query cannot be resolved, say so here.
        val search = findViewById<EditText>(R.id.search)
        search.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                val q = search.text.toString().trim()
                if (q.isNotEmpty()) {
                    Geo.find(this, q) { p ->
                        if (p == null) snack("Couldn't find \"$q\". Try a nearby town or move the map.")
                        else {
                            map.controller.animateTo(GeoPoint(p.lat, p.lng), 15.0, 600L)
                            // The typed query becomes the label that confirm returns.
                            label = q
                            labelTv.text = q
                        }
                    }
                }
                true
            } else false
        }

        findViewById<MaterialButton>(R.id.me).setOnClickListener {
            if (Geo.hasPermission(this)) goToMe()
            else askLocation.launch(Geo.PERMISSIONS)
        }

        findViewById<MaterialButton>(R.id.confirm).setOnClickListener {
            // The centre is read at the moment of the tap, so the result is whatever sits under
            // the middle of the map then.
            val c = map.mapCenter
            setResult(
                Activity.RESULT_OK,
                Intent()
                    .putExtra(EXTRA_LAT, c.latitude)
                    .putExtra(EXTRA_LNG, c.longitude)
                    // The address is only a nicety; never let an empty label
                    // block committing coordinates the user deliberately chose.
                    .putExtra(EXTRA_LABEL, label.ifBlank { "%.4f, %.4f".format(c.latitude, c.longitude) })
            )
            finish()
        }
    }

    /**
     * Registered as a property initializer so the launcher exists before the activity is started,
     * which registerForActivityResult requires. Either coarse or fine location being granted is
     * enough.
     */
    private val askLocation: ActivityResultLauncher<Array<String>> =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { perms ->
            if (perms.values.any { it }) goToMe()
            else snack("Location not allowed. Move the map or search instead.")
        }

    private fun goToMe() {
        labelTv.text = "Finding you..."
        Geo.current(this) { loc ->
            if (loc == null) snack("Couldn't get a GPS fix. Move the map to your spot.")
            else map.controller.animateTo(GeoPoint(loc.latitude, loc.longitude), 17.0, 600L)
        }
    }

    // Only look up the address once panning settles - calling a geocoder on every
    // frame of movement is wasteful.
    private fun scheduleLabel() {
        // The old label no longer fits the moved centre, so a confirm before the lookup answers
        // falls back to coordinates. A search's own animation keeps the typed label.
        if (!map.isAnimating) label = ""
        handler.removeCallbacks(relabel)
        handler.postDelayed(relabel, 700)
    }

    private fun lookupCentre() {
        val c = map.mapCenter
        Geo.label(this, c.latitude, c.longitude) { text ->
            label = text
            labelTv.text = text
        }
    }

    private fun snack(m: String) = Snackbar.make(map, m, Snackbar.LENGTH_LONG).show()

    /**
     * The map's own lifecycle calls mirror the activity's: resumed after super, paused before it.
     */
    override fun onResume() { super.onResume(); map.onResume() }
    override fun onPause() { map.onPause(); super.onPause() }

    override fun onDestroy() {
        // A null token drops every pending callback, so a queued relabel cannot run against a
        // destroyed map.
        handler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }

    /** Call as `pick.launch(title to existingPlaceOrNull)` for a typed result. */
    class Pick : ActivityResultContract<Pair<String, Place?>, Place?>() {
        /**
         * With no existing place the coordinates are left out, so the activity sees its NaN
         * defaults and opens the wide view.
         */
        override fun createIntent(context: Context, input: Pair<String, Place?>): Intent =
            Intent(context, MapPickActivity::class.java)
                .putExtra(EXTRA_TITLE, input.first)
                .apply {
                    input.second?.let {
                        putExtra(EXTRA_LAT, it.lat)
                        putExtra(EXTRA_LNG, it.lng)
                    }
                }

        override fun parseResult(resultCode: Int, intent: Intent?): Place? =
            if (resultCode == Activity.RESULT_OK && intent != null)
                // The 0.0 fallbacks apply only if the extras are missing; confirm always writes
                // both coordinates.
                Place(
                    intent.getDoubleExtra(EXTRA_LAT, 0.0),
                    intent.getDoubleExtra(EXTRA_LNG, 0.0),
                    intent.getStringExtra(EXTRA_LABEL).orEmpty()
                )
            else null
    }

    companion object {
        const val EXTRA_TITLE = "title"
        const val EXTRA_LAT = "lat"
        const val EXTRA_LNG = "lng"
        const val EXTRA_LABEL = "label"
    }
}

/*
 * Stores small user settings as extension members on Context, all backed by one private
 * SharedPreferences file. Every setter writes asynchronously with apply. Recent places are kept as
 * a JSON array string, and addRecent reads the list through recents before rewriting it.
 */
package `in`.dando.app

import android.content.Context
import android.content.SharedPreferences

import org.json.JSONArray

// ── Small persistence helpers (SharedPreferences) ───────────────────
private fun Context.prefs(): SharedPreferences = getSharedPreferences("dando", Context.MODE_PRIVATE)

fun Context.recents(): List<String> {
    // An absent key parses as an empty list, but a stored string that is not a JSON array throws
    // JSONException.
    val a = JSONArray(prefs().getString("recents", "[]"))
    return List(a.length()) { a.getString(it) }
}
fun Context.addRecent(place: String) {
    // Moves place to the front, drops case-insensitive duplicates and keeps at most five; e.g. [A,
    // B] plus "a" gives [a, B].
    val list = (listOf(place) + recents().filter { !it.equals(place, true) }).take(5)
    prefs().edit().putString("recents", JSONArray(list).toString()).apply()
}
var Context.payment: String
    get() = prefs().getString("pay", "cash") ?: "cash"
    set(v) { prefs().edit().putString("pay", v).apply() }
var Context.pickup: String
    get() = prefs().getString("pickup", "") ?: ""
    set(v) { prefs().edit().putString("pickup", v).apply() }
var Context.radiusKm: Int
    get() = prefs().getInt("radius", 20)
    set(v) { prefs().edit().putInt("radius", v).apply() }
var Context.trustedContact: String
    get() = prefs().getString("trusted", "") ?: ""
    set(v) { prefs().edit().putString("trusted", v).apply() }

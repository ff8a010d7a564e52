/*
 * Parses server timestamps and turns trip data into display strings and drawable ids. Incoming
 * times are read as UTC from their first 19 characters, so any offset or fraction is ignored.
 * Display formats use the device locale and default time zone.
 */
package `in`.dando.app

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone

object Util {
    private val utc = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
    /**
     * A getter, so each access builds a new formatter.
     */
    private val timeFmt get() = SimpleDateFormat("h:mm a", Locale.getDefault())
    private val dayFmt get() = SimpleDateFormat("EEE d MMM", Locale.getDefault())

    /**
     * Returns null when the string is shorter than 19 characters or does not match the pattern.
     */
    fun parseIso(s: String): Date? = try { utc.parse(s.substring(0, 19)) } catch (e: Exception) { null }
    fun time(d: Date?): String = d?.let { timeFmt.format(it) } ?: ""
    fun day(d: Date?): String = d?.let { dayFmt.format(it) } ?: ""
    /**
     * Adds durationMin minutes to departure; e.g. 9:00 AM plus 90 minutes gives 10:30 AM.
     */
    fun dropBy(t: Trip): String? =
        if (t.departure != null && t.durationMin != null)
            time(Date(t.departure.time + t.durationMin * 60_000L)) else null

    /**
     * Checks run in order, so a name containing both auto and truck maps to the auto icon.
     */
    fun vehicleIcon(v: String): Int = when {
        v.contains("auto", true) -> R.drawable.veh_auto
        v.contains("tractor", true) -> R.drawable.veh_tractor
        v.contains("tempo", true) || v.contains("truck", true) -> R.drawable.veh_truck
        else -> R.drawable.veh_car
    }

    /**
     * Pads the id to six digits after the current year; e.g. id 42 in year Y gives DND-Y-000042.
     */
    fun ref(id: Int): String = "DND-%d-%06d".format(Calendar.getInstance().get(Calendar.YEAR), id)
    fun payLabel(p: String): String = if (p == "upi") "UPI (pay driver directly)" else "Cash"
}

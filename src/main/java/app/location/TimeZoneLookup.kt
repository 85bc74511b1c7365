package app.location

import android.preference.PreferenceManager
import app.time.HttpClient
import com.dorvodor.photographertools.common.ArrayRes
import com.dorvodor.photographertools.common.MainActivity
import ephemeris.geo.GeoPoint
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import net.iakovlev.timeshape.TimeZoneEngine
import text.StringFormatter
import time.TimeUtils
import java.io.IOException
import java.util.Locale
import java.util.TimeZone

/**
 * The time zone of the place shown (TimeUtils.timeZone), from the provider the setting
 * timezoneProvider names: 0 Google, 1 Bing, 2 GeoNames, 3 offline (the default). The offline zone,
 * the place's own from the zone boundaries (timeshape), needs no network and holds at once; an online
 * provider's answer replaces it when it comes, if the place is still the current one. Google and
 * Bing are asked only with their keys, as the services settings say.
 */
object TimeZoneLookup {
    /** The world's zone boundaries, loaded when the offline zone is first needed. */
    private val zones by lazy { TimeZoneEngine.initialize() }
    private val zoneId = Regex("\"(?:timeZoneId|ianaTimeZoneId|timezoneId)\"\\s*:\\s*\"([^\"]+)\"")

    fun update(point: GeoPoint) {
        TimeUtils.timeZone = offlineZone(point)
        TimeUtils.invalidate()
        val context = MainActivity.shared.context
        val provider = PreferenceManager.getDefaultSharedPreferences(context).getString("timezoneProvider", "3")!!.toInt()
        val key = if (provider == 0) MainActivity.shared.googleApiKey else MainActivity.shared.bingKey
        if (provider !in 0..2 || provider < 2 && key.isNullOrBlank()) return
        val url = StringFormatter.format(context.resources.getStringArray(ArrayRes.timezone_provider_requests)[provider],
            point.latitude, point.longitude, TimeUtils.currentTime() / 1000, key)
        CoroutineScope(Dispatchers.Default).launch {
            val zone = try {
                zoneId.find(HttpClient.download(toRequestUrl(url), 8))?.groupValues?.get(1)
            } catch (e: IOException) {
                null
            }
            withContext(Dispatchers.Main) {
                if (zone != null && LocationTracker.currentLocation === point) {
                    TimeUtils.timeZone = TimeZone.getTimeZone(zone)
                    TimeUtils.invalidate()
                }
            }
        }
    }

    /** The zone the point lies in (America/New_York at 40.7° N 74° W); off every zone, the longitude's whole hours from Greenwich. */
    fun offlineZone(point: GeoPoint): TimeZone = zones.query(point.latitude, point.longitude).map { TimeZone.getTimeZone(it) }
        .orElseGet { TimeZone.getTimeZone(String.format(Locale.US, "GMT%+03d:00", Math.round(point.longitude / 15))) }

    /**
     * The URL a request goes to: as given, unless the setting (system property) timezone.server
     * names a server, e.g. "http://127.0.0.1:8092", which then takes the place of the URL's host.
     */
    private fun toRequestUrl(url: String): String {
        val server = System.getProperty("timezone.server") ?: return url
        return url.replaceFirst(Regex("^[a-z]+://[^/]+"), server)
    }
}

/*
 * Builds a comparison of elevation readings for one point from several services and shows it in a
 * dialog that also lets the user switch the app's active elevation provider. loadElevations takes
 * a request id, runs getElevations on Dispatchers.IO and hands the rows to showElevations on the
 * main thread. Each per-service builder returns a row map with "description" and "value", and
 * fillElevation turns a service's ElevationResult into those strings. The order of the rows
 * matters, because the click handler in showElevations maps row positions back to provider
 * numbers.
 */
package com.dorvodor.photographertools.common

import android.app.AlertDialog
import android.widget.SimpleAdapter
import androidx.lifecycle.lifecycleScope
import com.planitphoto.photo.StringUtils
import com.dorvodor.photographertools.common.elevation.BingElevationService
import com.dorvodor.photographertools.common.elevation.GeoJsonPolygon
import com.dorvodor.photographertools.common.elevation.GeoJsonHelper
import com.dorvodor.photographertools.common.elevation.GoogleElevation
import com.dorvodor.photographertools.common.elevation.GpxzElevation
import com.dorvodor.photographertools.common.elevation.IgnElevation
import com.dorvodor.photographertools.common.elevation.GoogleElevationProvider
import terrain.ElevationResult
import ephemeris.geo.GeoPoint
import java.io.InputStream
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import map.MapFragment

/**
 * latLng is the single point sent to every service; distance is read only by ignElevation, which
 * shows it instead of fetching when IgnElevation is the active service.
 */
class ElevationLoader(private val distance: Double, private val latLng: GeoPoint) {

    /**
     * Request id from initUuid, passed to openPlanByUuid when the dialog opens; it stays null
     * until initUuid runs.
     */
    private var uuid: UUID? = null

    /**
     * bingElevation, googleElevation and gpxzElevation share one pattern: without a non-blank key
     * no request is made and the row shows the key-required message; with a key, the result is
     * formatted by fillElevation.
     */
    private fun bingElevation(): HashMap<String, Any> {
        val el = HashMap<String, Any>()

        val app = MainActivity
        el["description"] = app.getInstance().getString(R.string.elevation_provider_name_bing)

        val key = app.getBingKey()
        if (key != null && !key.isBlank()) {
            val service = BingElevationService()
            fillElevation(service.fetchElevations(arrayOf(latLng)), el)
        } else {
            el["value"] = app.getInstance().getString(R.string.error_key_required)
        }

        return el
    }

    private fun googleElevation(): HashMap<String, Any> {
        val el = HashMap<String, Any>()

        val app = MainActivity
        el["description"] = app.getInstance().getString(R.string.elevation_provider_name_google)

        val key = app.getGoogleKey()
        if (key != null && !key.isBlank()) {
            val service = GoogleElevation()
            fillElevation(service.fetchElevations(arrayOf(latLng)), el)
        } else {
            el["value"] = app.getInstance().getString(R.string.error_key_required)
        }

        return el
    }

    private fun gpxzElevation(): HashMap<String, Any> {
        val el = HashMap<String, Any>()

        val app = MainActivity
        el["description"] = app.getInstance().getString(R.string.elevation_provider_name_gpxz)

        val key = app.getGpxzKey()
        if (key != null && !key.isBlank()) {
            val service = GpxzElevation()
            fillElevation(service.fetchElevations(arrayOf(latLng)), el)
        } else {
            el["value"] = app.getInstance().getString(R.string.error_key_required)
        }

        return el
    }

    /**
     * When the active service is already an IgnElevation, the row shows distance scaled by 1000
     * instead of querying again; otherwise a new IgnElevation is queried.
     */
    private fun ignElevation(): HashMap<String, Any> {
        val el = HashMap<String, Any>()

        val app = MainActivity
        el["description"] = app.getInstance().getString(R.string.elevation_provider_name_ign)

        if (app.getElevationService() is IgnElevation) {
            el["value"] = StringUtils.formatHeight(app.getUnitNames(), distance * 1000.0)
        } else {
            val service = IgnElevation()
            fillElevation(service.fetchElevations(arrayOf(latLng)), el)
        }

        return el
    }

    /**
     * There is no key check here, so this row always ends with either a fetched value or an error
     * text.
     */
    private fun planitElevation(): HashMap<String, Any> {
        val el = HashMap<String, Any>()

        val app = MainActivity
        el["description"] = app.getInstance().getString(R.string.elevation_provider_name_planit)

        val service = GoogleElevationProvider()
        fillElevation(service.fetchElevations(arrayOf(latLng)), el)

        return el
    }

    /**
     * Writes "value" and may extend "description" in el. A null or empty list gives the service's
     * error or a generic message, and a NaN or infinite first point gives the no-coverage message
     * with the description left unchanged. Otherwise only points[0] is used, scaled by 1000 for
     * formatHeight.
     */
    private fun fillElevation(elevation: ElevationResult, el: MutableMap<String, Any>) {
        val points = elevation.elevations
        if (points == null || points.isEmpty()) {
            el["value"] = elevation.error
                ?: MainActivity.getInstance().getString(R.string.error_get_elevation)
        } else {
            val alt = points[0]
            if (alt.isNaN() || alt.isInfinite()) {
                el["value"] = MainActivity.getInstance().getString(R.string.error_no_coverage)
                return
            }

            val app = MainActivity
            val value = StringUtils.formatHeight(app.getUnitNames(), alt * 1000.0)
            // A missing resolution or zoom becomes an empty string, and blank strings are skipped
            // below.
            val resolution = elevation.resolution
                ?.let { StringUtils.formatDistance(app.getUnitNames(), it * 1000.0) } ?: ""

            val zoom = elevation.zoomLevel
                ?.let { StringUtils.formatZoom(it) } ?: ""

            // Zoom is appended before resolution, so with both present a description D becomes "D
            // (zoom label: z) (resolution label: r)".
            if (!zoom.isBlank()) {
                val desc = el["description"]
                val zoomLevel = app.getInstance().getString(R.string.label_zoom_level)
                el["description"] = "%s (%s: %s)".format("$desc", zoomLevel, "$zoom")
            }

            if (!resolution.isBlank()) {
                val desc = el["description"]
                val r = app.getInstance().getString(R.string.label_resolution)
                el["description"] = "%s (%s: %s)".format("$desc", r, "$resolution")
            }

            el["value"] = value
        }
    }

    /**
     * Calls each service one after another on the calling thread; loadElevations runs this on
     * Dispatchers.IO.
     */
    fun getElevations(): MutableList<Map<String, Any>> {
        val google = googleElevation()
        val bing = bingElevation()
        val planit = planitElevation()
        // The raw ign resource holds a GeoJSON polygon, and the ignElevation row is built only
        // when latLng lies inside it.
        val stream: InputStream = MainActivity.getInstance().resources.openRawResource(R.raw.ign)
        val ignPolygon: GeoJsonPolygon = GeoJsonHelper.parseGeoJson(stream).geometry
        val ign = if (GeoJsonHelper.containsPoint(latLng.latitude, latLng.longitude, ignPolygon)) {
            ignElevation()
        } else {
            null
        }

        // Rows come in the order google, bing, planit, then ign when present, then gpxz, which
        // gives 4 or 5 rows; showElevations depends on this order and count.
        val elevations = if (ign == null) mutableListOf<Map<String, Any>>(google, bing, planit)
            else mutableListOf<Map<String, Any>>(google, bing, planit, ign)
        elevations.add(gpxzElevation())

        return elevations
    }

    fun loadElevations() {
        initUuid()
        // Because this runs in MainActivity's lifecycleScope, the work is cancelled with that
        // lifecycle, and the dialog is built back on the main thread.
        MainActivity.getInstance().lifecycleScope.launch {
            withContext(Dispatchers.IO) {
                val elevations = getElevations()
                withContext(Dispatchers.Main) { showElevations(elevations) }
            }
        }
    }

    fun showElevations(elevations: MutableList<Map<String, Any>>) {
        val ctx = MainActivity.getInstance()

        ctx.openPlanByUuid(uuid)

        // Each row's "value" goes to text_value and its "description" goes to text_description.
        val builtService = SimpleAdapter(
            ctx, elevations, R.layout.row_two_lines_center_desc_first,
            arrayOf("value", "description"),
            intArrayOf(R.id.text_value, R.id.text_description)
        )

        val builder = AlertDialog.Builder(ctx)
        builder.setTitle(ctx.getResources().getString(R.string.title_compare_elevations))
        builder.setAdapter(builtService) { _, row ->
            val app = MainActivity
            // When the IGN row is listed it sits at 3 and GPXZ moves to 4. The IGN row is shown
            // for comparison only.
            val hasIgn = elevations.size > 4
            if (hasIgn && row == 3) {
                return@setAdapter
            }
            // Row indexes become provider numbers 0 google, 1 bing, 2 planit and 3 gpxz; with 5
            // rows, row 4 maps to 3, so tapping the last row selects 3 in both layouts.
            val position = if (hasIgn && row == 4) 3 else row
            // Choosing the active provider, or a keyed provider with no key, closes the dialog
            // without any change.
            if (position == app.getElevationProvider()) {
                return@setAdapter
            }

            if (position == 0) {
                val key = app.getGoogleKey()
                if (key == null || key.isBlank()) {
                    return@setAdapter
                }
            }

            if (position == 1) {
                val key = app.getBingKey()
                if (key == null || key.isBlank()) {
                    return@setAdapter
                }
            }

            if (position == 3) {
                val key = app.getGpxzKey()
                if (key == null || key.isBlank()) {
                    return@setAdapter
                }
            }

            // The choice is stored as a string under elevationServiceProvider2 before the
            // in-memory provider and service are switched.
            val preferences = ctx.defaultPreferences
            val editor = preferences.edit()
            editor.putString("elevationServiceProvider2", "$position")
            editor.apply()

            // 0: Google, 1: Bing, 3: GPXZ; any other position selects PlanIt (2)
            when (position) {
                0 -> {
                    app.setElevationProvider(0)
                    app.setElevationService(GoogleElevation())

                    val sf: MapFragment = ctx.getSimulateState()!!
                    sf.refresh(true)
                }
                1 -> {
                    app.setElevationProvider(1)
                    app.setElevationService(BingElevationService())

                    val sf: MapFragment = ctx.getSimulateState()!!
                    sf.refresh(true)
                }

                3 -> {
                    app.setElevationProvider(3)
                    app.setElevationService(GpxzElevation())

                    val sf: MapFragment = ctx.getSimulateState()!!
                    sf.refresh(true)
                }

                else -> {
                    // Position 2, and any other unexpected position, selects provider 2 with
                    // GoogleElevationProvider, the same service that planitElevation queries.
                    app.setElevationProvider(2)
                    app.setElevationService(GoogleElevationProvider())

                    val sf: MapFragment = ctx.getSimulateState()!!
                    sf.refresh(true)
                }
            }
        }
        // OK has no listener and only dismisses the dialog.
        builder.setPositiveButton(R.string.button_ok, null)

        builder.create().show()
    }

    /**
     * Takes a new request id from createRequestId; loadElevations calls this before launching.
     */
    fun initUuid() {
        this.uuid = MainActivity.getInstance().createRequestId()
    }
}

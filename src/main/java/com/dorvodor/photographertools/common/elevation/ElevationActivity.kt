/*
 * Shows one elevation or light profile as a list and a chart, with the profile chosen by the int
 * extra chartTypeExtra used as an index into ElevationChartType.values(). Elevation and
 * MarkerElevation results come from AppSettings; every other type comes from LightRepository.
 * setupChart closes the screen when no result is stored. Otherwise it builds the row adapter,
 * colours rows alternately, highlights the chart point for a clicked row, and on a long click
 * returns that row's latitude and longitude through setResult. updateChart pushes the same result
 * into the ElevationChart view. The header gets the same unit placeholder texts as the rows so the
 * columns align.
 */
package com.dorvodor.photographertools.common.elevation

import android.content.Intent
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.ActionBar
import androidx.recyclerview.widget.RecyclerView
import settings.AppSettings
import app.ephemeris.LightRepository
import com.planitphoto.photo.StringUtils
import com.dorvodor.photographertools.common.ColorRes
import com.dorvodor.photographertools.common.IdRes
import com.dorvodor.photographertools.common.LayoutRes
import com.dorvodor.photographertools.common.MainActivity
import com.dorvodor.photographertools.common.MarkerHelper
import com.dorvodor.photographertools.common.StringRes
import com.dorvodor.photographertools.common.list.BaseListActivity
import terrain.ElevationChartType
import v2.b_2
import w2.a_2
import z2.e_2

class ElevationActivity : BaseListActivity() {
    /**
     * Turns each sample into a map of display strings keyed by column name; buildAdapter then
     * binds those keys to row view ids.
     */
    override fun createResultAdapter(): a_2<*>? {
        // An extra outside the enum's range throws; a missing extra picks the first declared
        // constant.
        val chartType = ElevationChartType.values()[intent.getIntExtra(chartTypeExtra, 0)]
        val elevations = when (chartType) {
            ElevationChartType.Elevation -> AppSettings.elevationResult()
            ElevationChartType.MarkerElevation -> AppSettings.markerElevationResult()
            else -> LightRepository.lightResult()
        }
        // Throws if no result is stored; setupChart returns early on null before calling this.
        val list = elevations!!.samples

        val digits = Math.max(1, StringUtils.precision())
        val clearanceUnitName = StringUtils.dummyText(MainActivity.unitNames)
        val heightUnitName = StringUtils.dummyText(MainActivity.unitNames)
        val angleUnitName = StringUtils.dummyAngleText()

        val data = arrayListOf<Map<String, Any>>()
        var maxElevation = Int.MIN_VALUE.toDouble()
        var minElevation = Int.MAX_VALUE.toDouble()
        for (i in list.indices) {
            val item = HashMap<String, Any>()
            // A null sample ends the loop, so rows after the first null are never shown.
            val elevation = list[i] ?: break
            elevation.elevation!!.also {
                if (it > maxElevation) {
                    maxElevation = it
                } else if (it < minElevation) {
                    minElevation = it
                }
            }
            // Only the two elevation types label both ends; light profiles label the first row as
            // the scene and number the rest.
            val showCamera = chartType == ElevationChartType.Elevation || chartType == ElevationChartType.MarkerElevation

            // Stored distances and heights are multiplied by 1000 before formatting, e.g. 1.234 is
            // formatted as 1234.
            item["distance"] = StringUtils.formatDistance(MainActivity.unitNames, elevation.distance * 1000)
            // With five elevation samples the labels run Camera, 1, 2, 3, Scene; a light profile
            // gives Scene, 1, 2, 3, 4.
            if (i == 0) {
                val index = getString(if (showCamera) StringRes.text_camera else StringRes.text_scene)
                item["index"] = index
            } else if (i == list.size - 1 && showCamera) {
                val index = getString(StringRes.text_scene)
                item["index"] = index
            } else {
                item["index"] = "" + i
            }
            item["elevation"] = StringUtils.formatDistance(MainActivity.unitNames, elevation.elevation!! * 1000)
            // Clearance passes through Float before scaling, so it keeps only float precision.
            item["clearance"] = StringUtils.formatDistance(MainActivity.unitNames, (elevation.clearance.toFloat() * 1000).toDouble())
            // The stored angle is in radians and is shown in degrees.
            item["angle"] = StringUtils.formatAngle(Math.toDegrees(elevation.angle).toFloat())
            // The dummy_* columns hold unit placeholder texts; the distance column uses the same
            // height unit text as elevation.
            item["dummy_distance"] = heightUnitName
            item["dummy_elevation"] = heightUnitName
            item["dummy_clearance"] = clearanceUnitName
            item["dummy_clearance_angle"] = angleUnitName


            data.add(item)
        }

        // Keys and view ids pair up by position, so "index" fills text_index, "distance" fills
        // text_value2, and so on; reordering either array breaks the binding.
        return buildAdapter(
                data,
                LayoutRes.result_row_elevation,
                arrayOf("index", "distance", "elevation", "clearance", "angle", "dummy_distance", "dummy_elevation", "dummy_clearance", "dummy_clearance_angle"),
                intArrayOf(
                        IdRes.text_index,
                        IdRes.text_value2,
                        IdRes.text_elevation,
                        IdRes.text_clearance,
                        IdRes.text_clearance_angle,
                        IdRes.dummy_distance,
                        IdRes.dummy_elevation,
                        IdRes.dummy_clearance,
                        IdRes.dummy_clearance_angle
                )
        )
    }

    override fun getItemSubtitle(position: Int): String? {
        return null
    }

    /**
     * Nothing loads here; results are read from AppSettings or LightRepository in setupChart and
     * updateChart.
     */
    override fun onLoadData() {}

    override fun getLayoutResId(): Int {
        return LayoutRes.elevation_details
    }

    /**
     * The header stays cleared and hidden unless inflation returns a view.
     */
    override fun setupResultHeader() {
        val header = findViewById<ViewGroup>(IdRes.result_header)
        header.removeAllViews()
        header.visibility = View.GONE
        val view = layoutInflater.inflate(LayoutRes.result_header_elevation, null)
        if (view != null) {

            bindHeaderValues(view)
            header.addView(view)
            header.visibility = View.VISIBLE
        }
    }

    override fun setupChart() {
        val index = intent.getIntExtra(chartTypeExtra, 0)
        val chartType = ElevationChartType.values()[index]
        val elevations = when (chartType) {
            ElevationChartType.Elevation -> AppSettings.elevationResult()
            ElevationChartType.MarkerElevation -> AppSettings.markerElevationResult()
            else -> LightRepository.lightResult()
        }

        // With no stored result for the chosen type there is nothing to show, so the screen closes
        // before createResultAdapter can hit its non-null assertion.
        if (elevations == null) {
            finish()
            return
        }

        val elevationsView = findViewById<ElevationChart>(IdRes.elevations_view)

        val resultList = elevations.samples
        val adapter = createResultAdapter()
        if (adapter != null) {
            // The override of a sets the row background after the base call: odd positions get one
            // drawer colour and even positions the alternative one.
            val config = b_2.V(adapter)
            config.Z(object : e_2() {
                override fun a(viewHolder: RecyclerView.ViewHolder, position: Int, payloads: MutableList<Any>) {
                    super.a(viewHolder, position, payloads)
                    if (position % 2 == 1) {
                        viewHolder.itemView.setBackgroundColor(resources.getColor(ColorRes.material_drawer_background))
                    } else {
                        viewHolder.itemView.setBackgroundColor(resources.getColor(ColorRes.material_drawer_background_alternative))
                    }
                }
            })

            attachAdapter(config)
            // A short click passes the row position to the chart's setHighlight and reports the
            // click as handled.
            config.a0 { _, _, _, position ->
                elevationsView?.setHighlight(position)
                true
            }

            // A long click returns the row's location to the caller
            config.b0 { view, adapter, item, position ->
                val elevation = resultList[position]
                // A row with no sample or no location consumes the long click but leaves the
                // screen open.
                val location = elevation?.location ?: return@b0 true

                val latitude = location.latitude
                val longitude = location.longitude
                val result = Intent()
                result.putExtra(latExtra, latitude)
                result.putExtra(lngExtra, longitude)
                // Callers read latExtra and lngExtra when the result code equals resultCode (2).
                setResult(RESULT_CODE, result)
                finish()

                true
            }
        }

        supportActionBar?.let {
            setupActionBar(it)
        }
    }

    /**
     * Both elevation types share one title and both light types share another; any other type
     * keeps the existing title.
     */
    override fun setupActionBar(actionBar: ActionBar) {
        val index = intent.getIntExtra(chartTypeExtra, 0)
        val chartType = ElevationChartType.values()[index]
        when (chartType) {
            ElevationChartType.Elevation -> {
                title = getString(StringRes.title_elevation_details)
            }
            ElevationChartType.MarkerElevation -> {
                title = getString(StringRes.title_elevation_details)
            }
            ElevationChartType.SunLight -> {
                title = getString(StringRes.title_light_details)
            }
            ElevationChartType.MoonLight -> {
                title = getString(StringRes.title_light_details)
            }
            else -> {
            }
        }
    }

    /**
     * Rereads the result for the chosen type, sets the chart type, and sets a marker bitmap only
     * when the intent carries a drawable id. It then assigns the result, which may be null here,
     * and invalidates the view to redraw it.
     */
    override fun updateChart() {
        val index = intent.getIntExtra(chartTypeExtra, 0)
        val chartType = ElevationChartType.values()[index]
        val elevations = when (chartType) {
            ElevationChartType.Elevation -> AppSettings.elevationResult()
            ElevationChartType.MarkerElevation -> AppSettings.markerElevationResult()
            else -> LightRepository.lightResult()
        }
        val elevationsView = findViewById<ElevationChart>(IdRes.elevations_view)
        elevationsView.setChartType(chartType)
        if (intent.hasExtra(markerDrawableExtra)) {
            elevationsView.setMarkerBitmap(MarkerHelper.createIconBitmap(this, intent.getIntExtra(markerDrawableExtra, 0)))
        }
        elevationsView.mResult = elevations
        elevationsView?.invalidate()
    }

    /**
     * Home acts as back; returning false for other items leaves them to other handlers.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                onBackPressed()
                return true
            }
            else -> return false
        }
    }

    /**
     * Fills the header's placeholder views with the same unit texts the rows use; views that are
     * missing or are not TextViews are skipped.
     */
    protected fun bindHeaderValues(view: View) {
        val digits = Math.max(1, StringUtils.precision())
        val clearanceUnitName = StringUtils.dummyText(MainActivity.unitNames)
        val heightUnitName = StringUtils.dummyText(MainActivity.unitNames)
        val angleUnitName = StringUtils.dummyAngleText()

        // The header gets the same dummy texts as the rows so the columns line up
        val clearanceDummyView = view.findViewById<View>(IdRes.dummy_elevation)
        if (clearanceDummyView != null && clearanceDummyView is TextView) {
            clearanceDummyView.text = heightUnitName
        }

        val elevationDummyView = view.findViewById<View>(IdRes.dummy_clearance)
        if (elevationDummyView != null && elevationDummyView is TextView) {
            elevationDummyView.text = clearanceUnitName
        }

        val angleDummyView = view.findViewById<View>(IdRes.dummy_clearance_angle)
        if (angleDummyView != null && angleDummyView is TextView) {
            angleDummyView.text = angleUnitName
        }

        val indexDummyView = view.findViewById<View>(IdRes.dummy_index)
        if (indexDummyView != null && indexDummyView is TextView) {
            val dummyCamera = view.resources.getString(StringRes.text_camera)
            val dummyScene = view.resources.getString(StringRes.text_scene)
            // The longer of the camera and scene labels is used so the index column fits either
            // one; on a tie the camera text wins.
            val text = if (dummyScene.length > dummyCamera.length) dummyScene else dummyCamera
            indexDummyView.text = text
        }
    }

    companion object {
        /**
         * The result code stays private and is exposed read-only through resultCode.
         */
        private const val RESULT_CODE = 2

        /**
         * Intent extra keys shared with callers that start this screen or read its result.
         */
        val chartTypeExtra: String = "EXTRA_CHART_TYPE"
        val markerDrawableExtra: String = "EXTRA_MARKER_DRAWABLE_ID"

        val latExtra: String = "EXTRA_LAT"
        val lngExtra: String = "EXTRA_LNG"
        val resultCode: Int
            get() = RESULT_CODE
    }
}

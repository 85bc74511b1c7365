/*
 * Builds the wheel, slider, list and text-input dialogs for aperture, ISO, shutter speed, ND
 * filter, equivalent exposure, focal length, coordinates, scene and focus values. Each dialog
 * reads its start value from AppSettings or ExposureSettings and clamps it into what the wheel can
 * show. It then turns that value into a row or slider position. When the user picks, a listener or
 * button callback maps the position or typed text back to a value and stores it. The object holds
 * no state of its own beyond three fixed focus labels, so every dialog works on the shared
 * singletons directly.
 */
package com.dorvodor.photographertools.common

import android.view.View
import android.widget.EditText
import android.widget.RadioButton
import android.widget.TextView
import geomath.AngleUtils
import camera.CameraData
import com.jaygoo.widget.OnRangeChangedListener
import com.jaygoo.widget.RangeSeekBar
import com.planitphoto.photo.StringUtils
import com.dorvodor.photographertools.common.controls.WheelView
import text.StringFormatter
import app.time.DialogHelper
import settings.AppSettings
import state.ModeState
import kotlin.math.max
import kotlin.math.min
import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.preference.PreferenceManager
import android.text.TextUtils
import android.view.LayoutInflater
import android.widget.SimpleAdapter
import app.region.ChinaUtils
import camera.ElevationSamples
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.dorvodor.photographertools.common.list.ExposureValueListActivity
import app.ephemeris.AppPreferences
import app.ephemeris.CloudFilter
import app.ephemeris.DistanceInputBinder
import ephemeris.ExposureSettings
import ephemeris.ExposureSettings.ExposureMode
import ephemeris.LengthInputBinder
import ephemeris.LightMeterState
import app.ephemeris.StarsState
import ephemeris.geo.LatLng2
import app.location.CoordinateUtils
import app.location.CoordinateUtils.CoordinateFormat
import app.time.ClipboardHelper
import app.time.TextViewHelper
import app.time.ToastHelper
import kotlin.math.abs
import kotlin.math.pow
import kotlin.math.roundToInt

/**
 * Builders for the camera, exposure, coordinate and focus dialogs; value changes go through the
 * activity's camera or ephemeris session and are followed by a redraw.
 *
 * Listeners and input binders used by the camera settings dialogs. Each wheel listener turns a
 * wheel position back into a value from the data set that filled that wheel.
 */
object CameraSettingsDialogs {
    /**
     * Text markers for the three special focus distances. showFocusDistanceInput turns stored -1,
     * -2 and -3 into scene, hyper and infinity, FocalModeBinder checks the matching radio button
     * for them, and applyFocusDistanceText turns them back into -1, -2 and -3.
     */
    val sceneLabel = "scene"
    val hyperLabel = "hyper"
    val infinityLabel = "infinity"

    /**
     * Shows the aperture wheel in an AlertDialog and always returns true. The stored aperture is
     * clamped to between 1.0 and the camera's maximum before its row is looked up, so an
     * out-of-range setting still selects a row; for example, with a maximum of 22 a stored 32 is
     * looked up as 22.
     */
    fun showAperturePicker(activity: MainActivity): Boolean {
        val inflater = LayoutInflater.from(activity)
        val view = inflater.inflate(R.layout.wheel_view, null)

        val wv = view.findViewById<WheelView>(R.id.wheel_view_wv)
        wv.setOffset(2)
        wv.setItems(AngleUtils.getAvailableApertures())
        var v = AppSettings.aperture
        if (v > ElevationSamples.getMaxAperture()) {
            v = ElevationSamples.getMaxAperture()
        } else if (v < 1.0) {
            v = 1.0
        }
        // The row is found with the camera's stop increment, and showApertureSlider uses the same
        // increment to map positions back to apertures.
        wv.setSelection(AngleUtils.getAperturePosition(ElevationSamples.getStopIncrement(), v))
        // Selections are applied from the listener as they happen; OK has no handler and only
        // closes the dialog.
        wv.setOnWheelViewListener(WheelViewFocalLengthListener(activity))

        val builder = AlertDialog.Builder(activity)
            .setTitle(R.string.title_aperture)
            .setView(view)
            .setPositiveButton(R.string.button_ok, null)

        // Auto exists only in exposure simulation mode. It passes null as the value for Aperture
        // mode and then recomputes the exposure directly, outside any session.
        if (AppPreferences.simulateMode() == CloudFilter.Exposure) {
            builder.setNeutralButton(R.string.text_auto) { _, _ ->
                activity.ephemerisFragment!!.exposureSettings.setValue(null, ExposureMode.Aperture)
                activity.ephemerisFragment!!.updateExposure()
            }
        }

        builder.show()

        return true
    }

    /**
     * Slider form of the aperture picker: same clamp and row lookup, but positions run from 0 to
     * size-1 of the aperture list. The float progress is truncated to an index and turned back
     * into an aperture with getApertureAt at the same stop increment; for example, progress 7.0
     * becomes index 7.
     */
    fun showApertureSlider(activity: MainActivity): Boolean {
        val apertures = AngleUtils.getAvailableApertures()
        var v = AppSettings.aperture
        if (v > ElevationSamples.getMaxAperture()) {
            v = ElevationSamples.getMaxAperture()
        } else if (v < 1.0) {
            v = 1.0
        }
        val aperture = AngleUtils.getAperturePosition(ElevationSamples.getStopIncrement(), v)
        return showSliderSheet(activity, activity.getString(R.string.label_aperture), 0, apertures.size - 1, aperture.toFloat()) { value ->
            applyExposureValue(activity, AngleUtils.getApertureAt(ElevationSamples.getStopIncrement(), value.toInt()))
        }
    }

    /**
     * Shows an ISO wheel in an AlertDialog. getter supplies the start value, which is clamped into
     * the camera's min..max ISO, and WheelViewSetterListener passes each picked value to setter
     * inside a camera session.
     */
    fun showIsoSlider(activity: MainActivity, getter: () -> Int, setter: (Double) -> Unit): Boolean {
        val inflater = LayoutInflater.from(activity)
        val view = inflater.inflate(R.layout.wheel_view, null)

        val wv = view.findViewById<WheelView>(R.id.wheel_view_wv)
        wv.setOffset(2)
        wv.setItems(AngleUtils.getAvailableIsos())
        var v = getter()
        if (v > ElevationSamples.getMaxISO()) {
            v = ElevationSamples.getMaxISO()
        } else if (v < ElevationSamples.getMinISO()) {
            v = ElevationSamples.getMinISO()
        }
        // The position lookup takes both ISO bounds, so a value outside them would not map to a
        // row; the clamp above keeps it inside.
        wv.setSelection(AngleUtils.getISOPosition(ElevationSamples.getStopIncrement(), ElevationSamples.getMinISO(), ElevationSamples.getMaxISO(), v))
        wv.setOnWheelViewListener(WheelViewSetterListener(activity, setter))

        // Auto here runs inside an ephemeris session and passes null for ISO mode, unlike the
        // aperture picker's Auto, which calls updateExposure itself.
        AlertDialog.Builder(activity)
            .setTitle(R.string.title_iso)
            .setView(view)
            .setPositiveButton(R.string.button_ok, null)
            .setNeutralButton(R.string.text_auto) { _, _ ->
                activity.runInEphemerisSession {
                    activity.ephemerisFragment!!.exposureSettings.setValue(null, ExposureMode.ISO)
                }
            }
            .show()

        return true
    }

    /**
     * Returns false and shows nothing while the drone is fixed, or while it is free with flights
     * shown. Otherwise it lists R.array.focalLength with a description per row chosen by
     * focusType, and opens a dialog that offers both the list and typed input. By default command
     * stores the result as AppSettings.focalLength.
     */
    fun showFocalLengthPicker(activity: MainActivity, focusType: Int, command: (Double) -> Unit = { applyFocalLengthValue(activity, it) }): Boolean {
        if (MainActivity.isDroneFixed || (MainActivity.isDroneFree && MainActivity.showFlights)) {
            return false
        }

        val titleId = R.string.title_select_focal_length
        var title = activity.getString(titleId)
        // focusType 1 adds the depth-of-field tool name to the title, 2 adds the name of the
        // current star-trail rule, and any other value adds the angle-of-view label; the same
        // number picks the row description below.
        when (focusType) {
            1 -> title += " / " + activity.getString(R.string.tools_dof)
            2 -> title += " / " + activity.resources.getStringArray(R.array.avoid_star_trail)[StarsState.rule().ordinal]
            else -> title += " / " + activity.getString(R.string.text_aov)
        }
        val focalLength = AppSettings.focalLength
        val initValue = StringUtils.formatDecimal(focalLength).toString()

        val focalLengths = activity.resources.getStringArray(R.array.focalLength)
        val data = ArrayList<Map<String, CharSequence>>()
        // a negative index marks the nearest entry when there is no exact match
        var initIndex = Integer.MIN_VALUE
        // Each entry must contain a space, because the text before the first space is parsed as
        // the row's focal length.
        for (i in focalLengths.indices) {
            val keyValue = focalLengths[i]

            val item = HashMap<String, CharSequence>()
            val tmap = keyValue.substring(0, keyValue.indexOf(" "))
            val tmapDouble = StringUtils.s2d(tmap)
            // The first row that is not below the setting, or within 0.1 of it, decides the start
            // row. With rows 24, 35 and 50: a setting of 35 gives 2 because it matches exactly, 40
            // gives -2 because it is nearest to the row 50, and 20 gives -1 because a negative
            // zero cannot be told apart from 0.
            if (initIndex == Integer.MIN_VALUE && (tmapDouble >= focalLength || abs(tmapDouble - focalLength) < 0.1)) {
                initIndex = if (tmapDouble == focalLength)
                    i
                else if (i > 0)
                    -i
                else
                    -1
            }

            // With the extender option on, a row equal to a base length times 1.4 gets a suffix
            // naming that base length.
            item["value"] = if (AppSettings.extender) keyValue + teleconverterSuffix(tmapDouble) else keyValue
            if (focusType == 1) {
                // For the depth-of-field list, c2f is computed from the row length, the current
                // aperture and the frame rate, and then two distances are derived from it. The
                // description is the formatted first value with the two distances in parentheses.
                val fov = AngleUtils.c2f(tmapDouble, AppSettings.aperture, ElevationSamples.getFrameRate())
                val iso = AngleUtils.getISO(fov, fov, tmapDouble)
                val v3 = AngleUtils.getShutterSpeed(fov, fov, tmapDouble)
                val hyperfocal = StringUtils.formatShtterSpeed(MainActivity.distanceUnits, fov)
                val separator = activity.getString(R.string.separator_range)
                val far = StringUtils.formatDistanceParts(MainActivity.distanceUnits, v3)
                val near = StringUtils.formatDistanceParts(MainActivity.distanceUnits, iso)
                // If both distances share a unit, that unit is written only once after the second
                // number, giving "3 – 5 m" rather than "3 m – 5 m".
                val range = if (far[1] == near[1])
                    StringUtils.concat(far[0], separator, near[0], near[1])
                else
                    TextUtils.concat(StringUtils.concat(far[0], far[1]), separator, StringUtils.concat(near[0], near[1]))
                item["description"] = TextUtils.concat(hyperfocal, " (", range.toString() + ")")
            } else if (focusType == 2) {
                // For the star-trail list, the row shows "< " followed by StarsState's distance
                // for this length multiplied by 1000.
                val distanceMeter = StarsState.getDistance(tmapDouble)
                item["description"] = TextUtils.concat("< ", StringUtils.formatDecimal(distanceMeter * 1000))
            } else {
                // horizon2h is called once with the portrait flag inverted and once as it is, so
                // the row shows two angles as "a x b".
                val dof1 = AngleUtils.horizon2h(tmapDouble, !AppSettings.isPortrait)
                val dof2 = AngleUtils.horizon2h(tmapDouble, AppSettings.isPortrait)
                item["description"] = TextUtils.concat(StringUtils.formatAngle(dof1, tmapDouble), " x ", StringUtils.formatAngle(dof2, tmapDouble))
            }

            data.add(item)
        }

        // If every row is below the setting, the index becomes -data.size, which marks a position
        // one past the last row under the same negative convention.
        val index = if (initIndex == Integer.MIN_VALUE) -data.size else initIndex

        // The binder reads typed text as a focal length or as an angle of view and calls command
        // with a focal length itself.
        val setter = FocalLengthInputBinder(R.id.input, activity, R.string.message_enter_focal_length, command)
        val adapterItems =
                SimpleAdapter(activity, data, R.layout.row_two_lines_center, arrayOf("value", "description"), intArrayOf(R.id.text_value, R.id.text_description))
        // which is the picked row, or -1 for typed input. For a row, the text before its first
        // space is parsed, and any value of zero or less is passed on as 0.0.
        return DialogHelper.showWheelInputDialog(activity, adapterItems, title, R.string.button_enter_value, titleId, -1, R.layout.input_focal_length, setter, R.string.action_set, R.id.clear, initValue, index) { value, which ->
            var text: String? = if (which != -1) focalLengths[which] else value.toString()
            // A typed value was already passed to command by the input binder at full precision.
            if (text != null && which != -1) {
                val spaceIndex = text.indexOf(" ")
                if (spaceIndex != -1) {
                    text = text.substring(0, spaceIndex)
                }
                val length = StringUtils.s2d(text)
                command(if (length <= 0.0) 0.0 else length)
            }
        }
    }

    /**
     * Reuses the focal-length picker with the angle-of-view descriptions, but the chosen value
     * goes to setMyDistanceFromCamera instead of the focal length.
     */
    fun showFocalLengthInput(activity: MainActivity): Boolean {
        return showFocalLengthPicker(activity, 0) { applyDistanceValue(activity, it) }
    }

    /**
     * Slider over R.array.focalLengthValues, which are parsed whole without splitting at a space.
     * It uses the same nearest-row search, and abs(index) turns the marker into a slider position:
     * an exact match at 3 stays 3, and the nearest row at index 2 (marker -2) becomes 2.
     */
    fun showFocalLengthSlider(activity: MainActivity): Boolean {
        val focalLengthValues = activity.resources.getStringArray(R.array.focalLengthValues)
        val focalLength = AppSettings.focalLength
        var initIndex = Integer.MIN_VALUE
        for (i in focalLengthValues.indices) {
            val tmapDouble = StringUtils.s2d(focalLengthValues[i])
            if (initIndex == Integer.MIN_VALUE && (tmapDouble >= focalLength || abs(tmapDouble - focalLength) < 0.1)) {
                initIndex = if (tmapDouble == focalLength)
                    i
                else if (i > 0)
                    -i
                else
                    -1
            }
        }

        val index = if (initIndex == Integer.MIN_VALUE) -focalLengthValues.size else initIndex
        // value.toInt() truncates the float progress to an array index. The stored length is then
        // written, and the map and overlay are redrawn, all inside a camera session.
        return CameraSettingsDialogs.showSliderSheet(activity, activity.getString(R.string.label_focal_length), 0, focalLengthValues.size - 1, abs(index).toFloat()) { value ->
            val text = focalLengthValues[value.toInt()]
            if (text != null) {
                activity.runInCameraSession {
                    val length = StringUtils.s2d(text)
                    AppSettings.focalLength = if (length <= 0.0) 0.0 else length
                    activity.mapFragment2!!.render(false)
                    activity.overlayView!!.invalidate()
                }
            }
        }
    }

    /**
     * Builds 26 rows: index 0 is the no-filter text and rows 1 to 25 are that many stops. Each row
     * shows the stop count, the factor 2^stops and the density at 0.3 per stop. For example, 6
     * stops shows 64 and 1.8.
     */
    fun showNdFilterDialog(activity: MainActivity): Boolean {
        val ndFilters = ArrayList<String>()
        val fullStops = activity.resources.getString(R.string.text_filter_no)
        ndFilters.add(fullStops)
        for (i in 1..25) {
            val value = i.toDouble()
            val stops = formatNdStops(value)
            // Large factors are shortened: above 10 stops the factor is shown as 2^(i-10) with K,
            // and above 20 stops as 2^(i-20) with M. So 13 stops shows 8K and 22 stops shows 4M.
            val fraction = if (i > 20) (2.0.pow((i - 20).toDouble())).toInt().toString() + "M"
            else if (i > 10) (2.0.pow((i - 10).toDouble())).toInt().toString() + "K"
            else (2.0.pow(value)).toInt().toString()

            val strFactor = activity.resources.getString(R.string.text_filter_type)
            ndFilters.add(StringFormatter.format(strFactor, stops, fraction, StringUtils.formatDecimal(value * 0.3)))
        }

        val inflater = LayoutInflater.from(activity)
        val view = inflater.inflate(R.layout.wheel_view, null)
        val wv = view.findViewById<WheelView>(R.id.wheel_view_wv)
        wv.setOffset(2)
        wv.setItems(ndFilters)
        // The row index equals the stop count, so the rounded absolute ND value selects its row
        // directly.
        wv.setSelection(Math.abs(ExposureSettings.nd.roundToInt()))
        // The listener passes the row index to applyCameraMode and marks ModeState active for any
        // row other than 0, the no-filter row.
        wv.setOnWheelViewListener(WheelViewApertureListener(activity))

        AlertDialog.Builder(activity)
            .setTitle(R.string.title_nd_filter)
            .setView(view)
            .setPositiveButton(R.string.button_ok, null)
            .setNeutralButton(R.string.text_auto) { _, _ ->
                activity.ephemerisFragment!!.exposureSettings.setValue(null, ExposureMode.Filter)
                activity.ephemerisFragment!!.updateExposure()
            }
            .show()

        return true
    }

    /**
     * Shows a wheel of shutter speeds. getter's value is multiplied by 1000 before its row is
     * looked up. WheelViewArraySetterListener indexes AngleUtils.getPresetValues() with the row
     * position, so that array must line up row for row with getAvailableShutterSpeeds().
     */
    fun showShutterSpeedWheel(activity: MainActivity, getter: () -> Double, setter: (Double) -> Unit): Boolean {
        val inflater = LayoutInflater.from(activity)
        val view = inflater.inflate(R.layout.wheel_view, null)

        val wv = view.findViewById<WheelView>(R.id.wheel_view_wv)
        wv.setOffset(2)
        wv.setItems(listOf(*AngleUtils.getAvailableShutterSpeeds()))
        wv.setSelection(AngleUtils.getShutterSpeedPosition(getter() * 1000))
        wv.setOnWheelViewListener(WheelViewArraySetterListener(activity, setter))

        AlertDialog.Builder(activity)
            .setTitle(R.string.title_shutter_speed)
            .setView(view)
            .setPositiveButton(R.string.button_ok, null)
            .setNeutralButton(R.string.text_auto) { _, _ ->
                activity.runInEphemerisSession {
                    activity.ephemerisFragment!!.exposureSettings.setValue(null, ExposureMode.ShutterSpeed)
                }
            }
            .show()

        return true
    }

    /**
     * Three wheels (shutter speed, equivalent aperture and ISO) each write one setting and then
     * call resetExposureDefaults, which recomputes ExposureSettings.ev from all three. Latitude,
     * longitude and isoOverride are set to -1 every time the dialog opens.
     */
    fun showEquivalentExposureDialog(activity: MainActivity): Boolean {
        AppSettings.latitude = -1.0
        AppSettings.longitude = -1.0
        AppSettings.isoOverride = -1
        // EV mode is swapped for ShutterSpeed before the wheels are built, and getComp is called
        // on the session's exposure settings.
        if (ExposureSettings.mode === ExposureMode.EV) {
            ExposureSettings.mode = ExposureMode.ShutterSpeed
            activity.ephemerisFragment!!.exposureSettings.getComp()
        }
        val inflater = LayoutInflater.from(activity)
        val view = inflater.inflate(R.layout.wheel_view_three, null)

        val view1 = view.findViewById<WheelView>(R.id.wheel_view_1)
        view1.setOffset(1)
        view1.setItems(AngleUtils.getAvailableShutterSpeeds().toList())
        view1.setSelection(AngleUtils.getShutterSpeedPosition(AppSettings.shutterSpeed * 1000))
        // The shutter wheel's position indexes getPresetValues() in WheelViewAovListener, so it
        // relies on the same row alignment as showShutterSpeedWheel.
        view1.setOnWheelViewListener(WheelViewAovListener(activity))

        val view2 = view.findViewById<WheelView>(R.id.wheel_view_2)
        view2.setOffset(1)
        view2.setItems(AngleUtils.getAvailableApertures())
        // The equivalent aperture is clamped into 1.0 up to the camera's maximum, in the same way
        // as the single aperture picker.
        var v2 = AppSettings.equivalentAperture
        if (v2 > ElevationSamples.getMaxAperture()) {
            v2 = ElevationSamples.getMaxAperture()
        } else if (v2 < 1.0) {
            v2 = 1.0
        }
        view2.setSelection(AngleUtils.getAperturePosition(ElevationSamples.getStopIncrement(), v2))
        view2.setOnWheelViewListener(WheelViewLensListener(activity))

        val view3 = view.findViewById<WheelView>(R.id.wheel_view_3)
        view3.setOffset(1)
        view3.setItems(AngleUtils.getAvailableIsos())
        // The ISO is clamped into the camera's ISO window before its row is looked up, because the
        // lookup works inside that window.
        var selectedISO = AppSettings.iso
        if (selectedISO > ElevationSamples.getMaxISO())
            selectedISO = ElevationSamples.getMaxISO()
        else if (selectedISO < ElevationSamples.getMinISO()) {
            selectedISO = ElevationSamples.getMinISO()
        }
        view3.setSelection(AngleUtils.getISOPosition(ElevationSamples.getStopIncrement(), ElevationSamples.getMinISO(), ElevationSamples.getMaxISO(), selectedISO))
        view3.setOnWheelViewListener(WheelViewExposureListener(activity))

        AlertDialog.Builder(activity)
            .setTitle(R.string.button_equivalent_exposure)
            // The light meter's EV of the photo it read, when it has one.
            .setMessage(LightMeterState.getLightValue().takeIf { it != LightMeterState.NO_VALUE }?.let { StringFormatter.format(activity.getString(R.string.text_light_meter_ev), StringUtils.formatDecimal(it)) })
            .setView(view)
            .setPositiveButton(R.string.button_ok, null)
            .setNeutralButton(R.string.button_known_exposure_value) { dialog, which ->
                clearCompensationAndOpenList(activity, dialog, which)
            }
            .show()

        return true
    }

    /**
     * Stores the chosen format globally, saves its index as a string under "coordinateFormat"
     * (index 3 is saved as "3"), and then runs callback if one was given.
     */
    private fun applyCoordinateFormatChoice(coordinateFormats: Array<CoordinateFormat>, activity: Activity, callback: (() -> Unit)?, which: Int) {
        CoordinateUtils.coordinateFormat = coordinateFormats[which]
        val settings = PreferenceManager.getDefaultSharedPreferences(activity)
        val editor = settings.edit()
        editor.putString("coordinateFormat", "" + CoordinateUtils.coordinateFormat.index)
        editor.apply()

        callback?.invoke()
    }

    /**
     * Starts the exposure-value list with request code 1024, which is the code that identifies its
     * result when it returns.
     */
    fun openExposureValueList(activity: Activity) {
        val intent = Intent(activity, ExposureValueListActivity::class.java)
        intent.putExtra("EXTRA_TITLE", activity.getString(R.string.title_exposure_value))
        activity.startActivityForResult(intent, 1024)
    }

    /**
     * Opens the preference screen with the "Category" extra set to 8, using request code 1003.
     */
    private fun openCameraSettings(activity: MainActivity) {
        val intent = Intent(activity, PrefActivity::class.java)
        intent.putExtra("Category", 8)
        activity.startActivityForResult(intent, 1003)
    }

    /**
     * Lists two rows, WGS and GCJ, each with a hint line. callback receives the tapped row index,
     * 0 or 1.
     */
    fun showCoordinateFormatChooser(activity: MainActivity, callback: (which: Int) -> Unit) {
        val titleId = R.string.title_choose_coordinate_format
        val coordinateFormatIds = intArrayOf(R.string.text_wgs, R.string.text_gcj)
        val coordinateFormatHelpIds = intArrayOf(R.string.text_wgs_hint, R.string.text_gcj_hint)
        val coordinateFormatItems = ArrayList<Map<String, String>>()
        for (i in coordinateFormatIds.indices) {
            val item = HashMap<String, String>()
            item["value"] = activity.getString(coordinateFormatIds[i])
            item["description"] = activity.getString(coordinateFormatHelpIds[i])
            coordinateFormatItems.add(item)
        }
        val coordinateFormatAdapter = SimpleAdapter(activity, coordinateFormatItems, R.layout.row_two_lines_center, arrayOf("value", "description"), intArrayOf(R.id.text_value, R.id.text_description))

        DialogHelper.showAdapterListDialog(activity, coordinateFormatAdapter, titleId, -1, callback, R.string.action_cancel)
    }

    /**
     * Converts the point with wgs2gcj and formats it in every settings format, showing the
     * out-of-range text when a format yields an empty string. The last callback copies the tapped
     * row's cleaned coordinate to the clipboard and returns true. Inside China, the neutral button
     * replaces this dialog with showCoordinateChooser for the same point.
     */
    fun showCoordinateFormatPicker(activity: Activity, latLon: LatLng2, callback: (() -> Unit)?) {
        val coordinateFormats = CoordinateFormat.settingsValues
        val coordinates = ArrayList<String>()
        val formats = ArrayList<String>()
        val p = LatLng2.wgs2gcj(latLon)
        for (i in coordinateFormats.indices) {
            val coordinateFormat = coordinateFormats[i]
            var coordinate = CoordinateUtils.getCoordinate(p.lat, p.lon, coordinateFormat).toString()
            if (coordinate.isEmpty()) {
                coordinate = activity.getString(R.string.text_out_of_range)
            }
            coordinates.add(coordinate)

            // The row index i is compared with an enum ordinal, so this relies on settingsValues
            // listing the formats in ordinal order from the start. Later formats are named by a
            // string resource: format if it is set, otherwise the first entry of formats.
            if (i <= CoordinateFormat.DD_ONLY.ordinal)
                formats.add(CoordinateUtils.getFormatName(coordinateFormat))
            else {
                val cf = if (coordinateFormat.format != -1) coordinateFormat.format else coordinateFormat.formats[0]
                formats.add(activity.getString(cf))
            }
        }

        val coordinateValues = coordinates.toTypedArray()
        val coordinateNames = formats.toTypedArray()

        val title = activity.getString(R.string.pref_coordinate_format)
        // The GCJ-02 footer and the neutral button switching to the other list exist only inside
        // China, where maps use GCJ-02, so the two dialogs link to each other only there.
        val footer = if (!ChinaUtils.isInChina(latLon.lat, latLon.lon)) "" else " (" + activity.getString(R.string.text_gcj) + ")"
        DialogHelper.showDescribedListDialog(activity, coordinateValues, coordinateNames, title + footer,
                R.layout.row_two_lines_center_desc_first, { which -> applyCoordinateFormatChoice(coordinateFormats, activity, callback, which) },
                if (ChinaUtils.isInChina(latLon.lat, latLon.lon)) R.string.text_wgs else -1, { showCoordinateChooser(activity, latLon, callback) },
                R.string.action_cancel, { which ->
            ClipboardHelper.copyText(activity, CoordinateUtils.cleanCoordinate(coordinates[which]))
            true
        })
    }

    /**
     * Same list as showCoordinateFormatPicker, but the point is formatted as given, without
     * conversion. Inside China the two dialogs open each other from their neutral buttons, each
     * time as a new dialog built from the same latLon and callback.
     */
    fun showCoordinateChooser(activity: Activity, latLon: LatLng2, callback: (() -> Unit)?) {
        val coordinateFormats = CoordinateFormat.settingsValues
        val coordinates = ArrayList<String>()
        val formats = ArrayList<String>()
        for (i in coordinateFormats.indices) {
            val coordinateFormat = coordinateFormats[i]
            var coordinate = CoordinateUtils.formatCoordinate(latLon, coordinateFormat).toString()
            if (coordinate.isEmpty()) {
                coordinate = activity.getString(R.string.text_out_of_range)
            }
            coordinates.add(coordinate)

            if (i <= CoordinateFormat.DD_ONLY.ordinal)
                formats.add(CoordinateUtils.getFormatName(coordinateFormat))
            else {
                val cf = if (coordinateFormat.format != -1) coordinateFormat.format else coordinateFormat.formats[0]
                formats.add(activity.getString(cf))
            }
        }

        val coordinateValues = coordinates.toTypedArray()
        val coordinateNames = formats.toTypedArray()

        val title = activity.getString(R.string.pref_coordinate_format)
        val footer = if (!ChinaUtils.isInChina(latLon.lat, latLon.lon)) "" else " (" + activity.getString(R.string.text_wgs) + ")"
        DialogHelper.showDescribedListDialog(activity, coordinateValues, coordinateNames, title + footer,
                R.layout.row_two_lines_center_desc_first, { which -> applyCoordinateFormatChoice(coordinateFormats, activity, callback, which) },
                if (ChinaUtils.isInChina(latLon.lat, latLon.lon)) R.string.text_gcj else -1, {
            showCoordinateFormatPicker(activity, latLon, callback)
        }, R.string.action_cancel, { which ->
            ClipboardHelper.copyText(activity, CoordinateUtils.cleanCoordinate(coordinates[which]))
            true
        })
    }

    /**
     * Slider from 10 to 240 that works as the inverse of zoom: the position is 240 - zoom*10, so
     * zoom 15 shows as 90.
     */
    fun showFlyingHeightSlider(activity: MainActivity) {
        val message = activity.getString(R.string.message_flying_height)
        val mapController = MainActivity.mapController!!
        showSliderSheet(activity, message, 10, 240, 240 - mapController.zoom * 10) { applyFlyingHeight(activity, it) }
    }

    private fun applyFlyingHeight(activity: MainActivity, newHeight: Float) {
        // Inverts the slider mapping around the current center: a height of 90 gives zoom
        // (240-90)/10 = 15. The map settings are then saved.
        MainActivity.mapController!!.setZoom(MainActivity.mapController!!.center, (240 - newHeight) / 10.0f)
        AppSettings.saveMapSettings(activity)
    }

    /**
     * Builds a dialog with the latitude and longitude fields prefilled and a clear button on each.
     * Search passes callbackParam followed by "lat, lon" to searchCoordinates, so "48.1" and
     * "11.5" become callbackParam + "48.1, 11.5". The neutral button searches formatString as
     * plain text instead.
     */
    fun showLatLonInputDialog(activity: MainActivity, latValue: CharSequence?, lonValue: CharSequence?, callbackParam: CharSequence, formatString: String?): Boolean {
        val builder = AlertDialog.Builder(activity)
        builder.setTitle(R.string.title_latitude_longitude)
        builder.setMessage(activity.getString(R.string.message_latitude_longitude_format))

        val view = View.inflate(activity, R.layout.input_latitude_longitude, null)
        val latEditText = view.findViewById<EditText>(R.id.latitude)
        latEditText.setText(latValue)
        TextViewHelper.setupClearButton(view.findViewById(R.id.clearLatitude), latEditText)
        val lonEditText = view.findViewById<EditText>(R.id.longitude)
        lonEditText.setText(lonValue)
        TextViewHelper.setupClearButton(view.findViewById(R.id.clearLongitude), lonEditText)
        builder.setView(view)

        // The reverse button swaps the text of the two fields.
        view.findViewById<View>(R.id.reverse).setOnClickListener {
            val temp = latEditText.text
            latEditText.setText(lonEditText.text)
            lonEditText.setText(temp)
        }

        builder.setPositiveButton(R.string.action_search) { _, _ ->
            activity.searchCoordinates("" + callbackParam + latEditText.text + ", " + lonEditText.text)
        }

        builder.setNegativeButton(R.string.action_cancel) { _, _ -> }

        builder.setNeutralButton(R.string.button_search_as_text) { _, _ ->
            activity.searchText(formatString)
        }

        // The dialog is created but not shown here; it goes to
        // DialogHelper.blockOkButtonUntilTextValid together with the latitude field. Because it is
        // not cancelable, back and outside taps do not close it.
        val dialog = builder.create()
        dialog.setCancelable(false)
        DialogHelper.blockOkButtonUntilTextValid(dialog, latEditText)

        return true
    }

    /**
     * Closes any open popups, then shows a bottom sheet with a single RangeSeekBar set to min..max
     * and value. There is one step per whole number, so 10..240 gives 231 steps. Picks reach
     * callback as floats, and callers truncate them.
     */
    fun showSliderSheet(activity: MainActivity, title: String?, min: Int, max: Int, value: Float, callback: (Float) -> Unit): Boolean {
        activity.dismissPopups()

        val dialog = BottomSheetDialog(activity)
        val contentView = View.inflate(activity, R.layout.slider_sheet, null)

        val message = contentView.findViewById<TextView>(R.id.message)
        message.text = title

        val slider = contentView.findViewById<RangeSeekBar>(R.id.slider)
        slider.setProgressRadius(12f)
        slider.setSeekBarMode(1)
        slider.setRange(min.toFloat(), max.toFloat())
        slider.setProgress(value)
        slider.setSteps(max - min + 1)
        // RangeSeekListener only forwards changes the user makes, so the setProgress call above
        // does not fire callback.
        slider.setOnRangeChangedListener(RangeSeekListener(callback))

        dialog.setContentView(contentView)
        dialog.setCanceledOnTouchOutside(true)
        dialog.setCancelable(true)
        dialog.show()

        return true
    }

    /**
     * Recomputes ExposureSettings.ev as the EV100 of the equivalent aperture and the shutter speed
     * minus the ISO term, then refreshes the plot, the field of view, and the altitude and time
     * texts.
     */
    fun resetExposureDefaults(activity: MainActivity) {
        ExposureSettings.ev = AngleUtils.getDefaultEv100(AppSettings.equivalentAperture, AppSettings.shutterSpeed) - AngleUtils.getDefaultISO(AppSettings.iso)
        activity.ephemerisFragment!!.updatePlotAndFOV()
        activity.ephemerisFragment!!.updateAltAndTimeTextViews()
    }

    /**
     * Thin wrapper over DialogHelper.showDialog with a LengthInputBinder. The positive result goes
     * to updater, and which is dropped.
     */
    fun showLengthInputDialog(activity: MainActivity, title: Int, message: Int, initValue: Double, updater: (Double?) -> Unit, neutralText: Int, neutralCommand: ((Double?, Int) -> Unit)?) : Boolean {
        val degreeInputBinder = LengthInputBinder(initValue)
        DialogHelper.showDialog(activity, title, message, R.layout.input_length, degreeInputBinder, R.string.action_set, R.id.clear, initValue, { value, _ -> updater(value) }, neutralText, neutralCommand)
        return true
    }

    /**
     * The values and bounds are in km, while the field shows metres or feet. With feet units, an
     * initValue of 2.5 is shown as 2500 * 3.28084 = 8202.1. The message receives min, max, the
     * preference name and the default as formatted distances.
     */
    fun showNumericInputDialog(activity: MainActivity, title: String?, message: String?, initValue: Double, callingPrefName: String?, minValue: Double, maxValue: Double, defaultValue: Double, callback: (Double) -> Unit) : Boolean {
        val builder = AlertDialog.Builder(activity)
        builder.setTitle(title)

        if (message != null) {
            builder.setMessage(StringFormatter.format(message, StringUtils.formatDistanceMeter(MainActivity.distanceUnits, minValue * 1000), StringUtils.formatDistanceMeter(MainActivity.distanceUnits, maxValue * 1000), callingPrefName, StringUtils.formatDistanceMeter(MainActivity.distanceUnits, 1000 * defaultValue)))
        }

        val view = View.inflate(activity, R.layout.input_degree, null)
        val degreeEditText = view.findViewById<EditText>(R.id.input)

        // NaN or a negative initValue leaves the field empty.
        if (!java.lang.Double.isNaN(initValue) && initValue >= 0) {
            degreeEditText.setText(StringUtils.formatFloat(initValue * 1000 * if (StringUtils.isFtUnit) 3.28084 else 1.0))
        }

        degreeEditText.selectAll()
        builder.setView(view)
        val clearView = view.findViewById<View>(R.id.clear)
        TextViewHelper.setupClearButton(clearView!!, degreeEditText)
        builder.setPositiveButton(R.string.action_set) { _, _ ->
            if (degreeEditText.text != null && degreeEditText.text.toString().trim().isNotEmpty()) {
                var inputString = degreeEditText.text.toString().trim()
                // The typed metres (feet divided by 3.28084) are taken as km, the unit of the values
                // and bounds, before the range check.
                var input = (if (StringUtils.isFtUnit) StringUtils.s2d(inputString) / 3.28084 else StringUtils.s2d(inputString)) / 1000
                // The bounds are inclusive. Typing 3280.84 in feet gives 1000 m, which is 1.0 km,
                // and that fails a maxValue of 0.5.
                if (input >= minValue && input <= maxValue) {
                    activity.runInEphemerisSession {
                        callback(input)
                    }
                } else {
                    // An out-of-range value reopens the dialog with the range error as its
                    // message. The typed text is not kept, and the field refills from initValue.
                    showNumericInputDialog(activity, title, activity.getString(R.string.error_out_of_range), initValue, callingPrefName, minValue, maxValue, defaultValue, callback)
                }
            } else {
                // An empty field reports -1.0, and that call runs outside the ephemeris session.
                callback(-1.0)
            }
        }
        builder.setNegativeButton(R.string.action_cancel) { _: DialogInterface, _: Int -> }
        // The neutral button passes defaultValue unchecked and outside the session.
        builder.setNeutralButton(R.string.button_cloud_default_height) { _: DialogInterface, _: Int -> callback(defaultValue) }
        val dialog = builder.create()
        dialog.setCancelable(false)
        DialogHelper.blockOkButtonUntilTextValid(dialog, degreeEditText)
        return true
    }

    /**
     * The layout depends on the range: minValue >= 0 uses the positive-degree input. Set passes
     * the value to updater2 through confirmInputDialog. The neutral button, labelled
     * callingPrefName, exists only when updater is given, and it passes the value to updater. Both
     * paths check the inclusive range inside a camera session.
     */
    fun showDegreeInputDialog(activity: MainActivity, title: String?, message: String?, initValue: CharSequence?, minValue: Double, maxValue: Double, callingPrefName: String?, updater: ((Double?) -> Unit)?, updater2: ((Double?) -> Unit)?): Boolean {
        val builder = AlertDialog.Builder(activity)
        builder.setTitle(title)

        if (message != null) {
            builder.setMessage(StringFormatter.format(message, StringUtils.formatDegree(minValue, 1), StringUtils.formatDegree(maxValue, 1)))
        }

        val view = View.inflate(activity, if (minValue >= 0) R.layout.input_positive_degree else R.layout.input_degree, null)
        val degreeEditText = view.findViewById<EditText>(R.id.input)

        degreeEditText.setText(initValue)

        degreeEditText.selectAll()
        builder.setView(view)
        val clearView = view.findViewById<View>(R.id.clear)
        TextViewHelper.setupClearButton(clearView!!, degreeEditText)
        builder.setPositiveButton(R.string.action_set) { dialog, which ->
            confirmInputDialog(degreeEditText, minValue, maxValue, activity, title, updater, updater2, dialog, which)
        }
        builder.setNegativeButton(R.string.action_cancel) { _: DialogInterface, _: Int -> }
        if (updater != null) {
            builder.setNeutralButton(callingPrefName) { _: DialogInterface, _: Int ->
                val text = degreeEditText.text
                if (text != null && text.toString().trim().isNotEmpty()) {
                    val inputString = text.toString().trim()
                    val input = StringUtils.s2d(inputString)
                    if (minValue <= input && input <= maxValue) {
                        activity.runInCameraSession {
                            updater(input)
                        }
                    } else {
                        // On a range error the dialog reopens with the typed text kept. The
                        // neutral label becomes the scene text whatever callingPrefName was
                        // before.
                        showDegreeInputDialog(activity, title, activity.getString(R.string.error_out_of_range), inputString, minValue, maxValue, activity.getString(R.string.text_scene), updater, updater2)
                    }
                }
            }
        }
        val dialog = builder.create()
        dialog.setCancelable(false)
        DialogHelper.blockOkButtonUntilTextValid(dialog, degreeEditText)
        return true
    }

    /**
     * An empty field does nothing. An in-range value reaches updater2 inside a camera session. An
     * out-of-range value reopens the degree dialog with the typed text and the range error.
     */
    private fun confirmInputDialog(input: EditText, minValue: Double, maxValue: Double, activity: MainActivity, title: String?, updater: ((Double?) -> Unit)?, updater2: ((Double?) -> Unit)?, dialog1: DialogInterface?, which1: Int) {
        if (input.getText() != null && input.getText().toString().trim().isNotEmpty()) {
            var inputString = input.getText().toString().trim()
            var input = StringUtils.s2d(inputString)
            if (minValue <= input && input <= maxValue) {
                activity.runInCameraSession {
                    updater2?.invoke(input)
                }
            } else {
                showDegreeInputDialog(activity, title, activity.getString(R.string.error_out_of_range), inputString, minValue, maxValue, activity.getString(R.string.text_scene), updater, updater2)
            }
        }
    }

    /**
     * Stores the focal length and re-renders the map if mapFragment2 exists; the overlay is not
     * invalidated here.
     */
    private fun applyFocalLengthValue(activity: MainActivity, newFocalLength: Double) {
        activity.runInCameraSession {
            AppSettings.focalLength = newFocalLength
            activity.mapFragment2?.render(false)
        }
    }

    /**
     * The binder gets the scene distance before checkSceneDistance runs, while the dialog's start
     * value is read after it. Set stores the distance, and the neutral scene button stores it as
     * the anchor. A null value stores nothing.
     */
    fun showSceneDistanceDialog(activity: MainActivity): Boolean {
        val distanceInputBinder = DistanceInputBinder(AppSettings.getSceneDistance() / 1000.0)
        AppSettings.checkSceneDistance()
        DialogHelper.showDialog(activity, R.string.text_scene_distance, R.string.message_scene_distance, R.layout.input_distance, distanceInputBinder, R.string.action_set, R.id.clear, AppSettings.getSceneDistance() / 1000.0,
                { newDistance2, _ -> activity.runInCameraSession {
                    if (newDistance2 != null) {
                        AppSettings.setSceneDistance(newDistance2)
                    }
                } }, R.string.text_scene,
                { newDistance, _ -> activity.runInCameraSession {
                    if (newDistance != null) {
                        AppSettings.setSceneDistanceAnchor(newDistance)
                    }
                } })
        return true
    }

    /**
     * Accepts 0 to 359.9 degrees. The neutral scene button sets the azimuth anchor and Set sets
     * the azimuth. Each updater opens its own camera session inside the one showDegreeInputDialog
     * already opens.
     */
    fun showSceneAzimuthInput(activity: MainActivity) {
        CameraSettingsDialogs.showDegreeInputDialog(activity, activity.getString(R.string.text_scene_azimuth), activity.getString(R.string.message_choose_degree), StringUtils.formatAngleValue(AppSettings.getSceneAzimuth()), 0.0, 359.9, activity.getString(R.string.text_scene),
                { newAzimuth -> activity.runInCameraSession {
                    if (newAzimuth != null) {
                        AppSettings.setSceneAzimuthAnchor(newAzimuth)
                    }
                } }, { newAzimuth -> activity.runInCameraSession {
                    if (newAzimuth != null) {
                        AppSettings.setSceneAzimuth(newAzimuth)
                    }
                } })
    }

    /**
     * Offers the DOF display options from mapFragment2. The neutral button opens the camera
     * section of the preferences.
     */
    fun showDofOptions(activity: MainActivity) {
        val dofValues = activity.mapFragment2!!.dofValues
        val dofTitles = activity.mapFragment2!!.dofTitles
        val dofList = ArrayList<String>(dofTitles.size)
        for (item in dofTitles) {
            dofList.add(item.toString())
        }
        val dofTitleString = dofList.toTypedArray()
        DialogHelper.showListDialog(activity, dofTitleString, dofValues, R.string.title_dof_option,
                { which -> showFocusMode(activity, which) }, R.string.menu_settings_camera, { openCameraSettings(activity) }, R.string.action_cancel)
    }

    /**
     * After applying the mode, focus stacking also shows a toast with the closeup overlay's hint
     * number 3.
     */
    private fun showFocusMode(activity: MainActivity, which: Int) {
        applyFocusMode(activity, which)
        if (which == AppSettings.FocusMode.FocusStacking.ordinal) {
            ToastHelper.showToast(activity, activity.mapFragment2!!.closeupOverlay.getHint(3), activity.getString(R.string.text_long_press_for_details))
        }
    }

    private fun applyFocusMode(activity: MainActivity, which: Int) {
        activity.runInCameraSession {
            applyDofOption(which, activity)
        }
    }

    /**
     * which indexes FocusMode.entries, so the option list must follow the enum's order. The index
     * is also saved as a string under "dofDisplay", and render(true) follows hiding the focus
     * range.
     */
    private fun applyDofOption(which: Int, activity: MainActivity) {
        AppSettings.focusMode = AppSettings.FocusMode.entries[which]
        activity.mapFragment2!!.showFocusRange(false)
        activity.mapFragment2!!.render(true)

        val settings = PreferenceManager.getDefaultSharedPreferences(activity)
        val editor = settings.edit()
        editor.putString("dofDisplay", "" + which)
        editor.apply()
    }

    /**
     * The sentinels -3, -2 and -1 show as their labels. Any other value is divided by 1000, after
     * dividing by 0.3048 for feet, and rounded to float precision. For example, 5000 shows as 5 in
     * metric and about 16.4 in feet.
     */
    fun showFocusDistanceInput(activity: MainActivity) {
        val focusDistance = AppSettings.getFocusDistance()
        val initValue = if (focusDistance == -3.0) {
            infinityLabel
        } else if (focusDistance == -2.0) {
            hyperLabel
        } else if (focusDistance == -1.0) {
            sceneLabel
        } else {
            StringUtils.formatLength(((if (StringUtils.isFtUnit) focusDistance / 0.3048 else focusDistance) / 1000.0f).toFloat().toDouble())
        }
        DialogHelper.showTextInputDialog(activity, R.string.title_focus_distance, -1, R.layout.input_focus_distance, FocalModeBinder(R.id.input), R.string.action_set, R.id.clear, initValue) { value, which ->
            applyFocusDistanceInput(activity, value as CharSequence?, which)
        }
    }

    private fun applyFocusDistanceInput(activity: MainActivity, value: CharSequence?, d: Int) {
        activity.runInCameraSession {
            applyFocusDistanceText(value, activity)
        }
    }

    /**
     * This is the inverse of showFocusDistanceInput: a label gives its sentinel, and a number is
     * multiplied by 1000, after multiplying by 0.3048 for feet. So "16.4" in feet is stored as
     * about 4998.7.
     */
    private fun applyFocusDistanceText(value: CharSequence?, activity: MainActivity) {
        if (sceneLabel.contentEquals(value)) {
            AppSettings.setFocusDistance(-1.0)
        } else if (hyperLabel.contentEquals(value)) {
            AppSettings.setFocusDistance(-2.0)
        } else if (infinityLabel.contentEquals(value)) {
            AppSettings.setFocusDistance(-3.0)
        } else {
            val distance = StringUtils.s2d(value.toString())
            if (StringUtils.isFtUnit) {
                AppSettings.setFocusDistance(distance * 0.3048f * 1000)
            } else {
                AppSettings.setFocusDistance(distance * 1000)
            }
        }

        activity.mapFragment2!!.render(false)
        activity.overlayView!!.invalidate()
    }

    /**
     * Each drone entry is split on "|" into name, focal length and index. Entries with fewer
     * fields show an empty description. Tapping an entry applies its focal length and index, and
     * the neutral button opens showFocalLengthInput.
     */
    fun showDroneTypes(activity: MainActivity) {
        val droneTypes = activity.resources.getStringArray(R.array.drone_types)
        val names = ArrayList<String>()
        val focalLengths = ArrayList<String>()
        for (droneType in droneTypes) {
            // A split with limit 0 followed by dropLastWhile removes trailing empty fields:
            // "A|24|3|" gives [A, 24, 3], and "A" gives [A].
            val parts = Regex("\\|").split(droneType, 0).dropLastWhile { it.isEmpty() }
            if (parts.size >= 2) {
                names.add(parts[0])
                var focalLength = parts[1]
                if (focalLength.contains(",")) {
                    focalLength = Regex(",").replace(focalLength, "\\.")
                }
                focalLengths.add(StringUtils.formatValue(focalLength.toDouble()).toString())
            } else if (parts.size == 1) {
                names.add(parts[0])
                focalLengths.add("")
            } else {
                names.add(droneType)
                focalLengths.add("")
            }
        }
        DialogHelper.showDescribedListDialog(activity, names.toTypedArray(), focalLengths.toTypedArray(),
                activity.getString(R.string.label_drone), R.layout.row_two_lines_center,
                { which -> showDroneType(activity, which) }, R.string.label_focal_length, { showFocalLengthInput(activity) },
                R.string.action_cancel, null)
    }

    /**
     * Requires the picked entry to have at least three "|" fields with an integer third field. The
     * focal length is read here with s2d, without the comma replacement that showDroneTypes
     * applies.
     */
    private fun applyDroneFocalIndex(activity: MainActivity, which: Int) {
        val droneFocalLengths = activity.resources.getStringArray(R.array.drone_types)
        val focalLengthString = droneFocalLengths[which]
        val fls = Regex("\\|").split(focalLengthString, 0).dropLastWhile { it.isEmpty() }.toTypedArray()
        AppSettings.setFocalIndex(fls[2].toInt())
        AppSettings.focalLength = StringUtils.s2d(fls[1])

        activity.mapFragment2!!.render(false)
        activity.overlayView!!.invalidate()
    }

    private fun showDroneType(activity: MainActivity, which: Int) {
        applyDroneType(activity, which)
    }

    private fun applyDroneType(activity: MainActivity, which: Int) {
        activity.runInCameraSession {
            applyDroneFocalIndex(activity, which)
        }
    }

    private fun clearCompensationAndOpenList(activity: MainActivity, dialog: DialogInterface, which: Int) {
        ExposureSettings.setComp(false)
        openExposureValueList(activity)
    }

    /**
     * Stores the value as the aperture in a camera session. In exposure simulation mode, Aperture
     * mode is first switched to Compensation. The exposure update and redraw then run after the
     * session call.
     */
    fun applyExposureValue(activity: MainActivity, value: Double) {
        if (AppPreferences.simulateMode() == CloudFilter.Exposure && ExposureSettings.mode === ExposureMode.Aperture) {
            ExposureSettings.mode = ExposureMode.Compensation
        }
        activity.runInCameraSession {
            applyExposureDelta(value)
        }
        activity.ephemerisFragment!!.updateExposure(false)
        activity.mapFragment2!!.render(false)
        activity.overlayView!!.invalidate()
    }

    private fun applyExposureDelta(newAperture: Double) {
        AppSettings.aperture = newAperture
    }

    /**
     * s is read as "ev|..." and only its first field is used, so "13.5|text" sets ev to 13.5. An
     * empty string splits to [""], which dropLastWhile empties, so nothing changes. EV mode is
     * moved to Compensation before the exposure is updated.
     */
    fun applyKnownExposureValue(activity: MainActivity, s: String) {
        val values = Regex("\\|").split(s, 0).dropLastWhile { it.isEmpty() }
        if (values.size > 0) {
            ExposureSettings.ev = StringUtils.s2d(values[0].trim())
            if (ExposureSettings.mode === ExposureMode.EV) {
                ExposureSettings.mode = ExposureMode.Compensation
            }
            activity.ephemerisFragment!!.updateExposure()
        }
    }

    /**
     * Stores the value as the distance from the camera and then redraws the map and overlay, all
     * inside a camera session.
     */
    private fun applyDistanceValue(activity: MainActivity, newDistance: Double) {
        activity.runInCameraSession {
            applyDistanceAndRefresh(newDistance, activity)
        }
    }

    private fun applyDistanceAndRefresh(newDistance: Double, activity: MainActivity) {
        AppSettings.setMyDistanceFromCamera(newDistance)
        activity.mapFragment2!!.render(false)
        activity.overlayView!!.invalidate()
    }

    /**
     * Formats a stop count through LabelProvider, giving it the no-filter, single-stop and two
     * plural string resources to choose from.
     */
    fun formatNdStops(ndStops: Double): CharSequence {
        return LabelProvider.formatDecimal(PlanItApp.getApplication(), ndStops, R.string.text_filter_no, R.string.text_stop_single, R.string.text_stop_plural, R.string.text_stop_plural_2_3_4)
    }

    /**
     * The check is exact double equality, so a row matches only when its parsed value equals t *
     * 1.4 as computed in double. A match returns " // 200+1.4x" for t = 200, and no match returns
     * "".
     */
    private fun teleconverterSuffix(focalLength: Double): String {
        val nonTeleconverterLengths = intArrayOf(200, 300, 400, 500, 600, 800)
        for (t in nonTeleconverterLengths) {
            if (focalLength == t * 1.4) {
                return " // " + t + "+1.4x"
            }
        }

        return ""
    }


    /**
     * Listener for the aperture picker wheel and its only user here. Each selection goes straight
     * through applyExposureValue, which also redraws.
     */
    private class WheelViewFocalLengthListener(private val activity: MainActivity) : WheelView.OnWheelViewListener() {
        override fun onWheelSelected(position: Int, data: String?) {
            // The position indexes the full aperture list, not the ISO window the exposure and
            // setter wheels use.
            applyExposureValue(activity, AngleUtils.valueAt(CameraData.getApertures(), position))
        }
    }

    /**
     * Shutter wheel of the equivalent-exposure dialog: the position indexes getPresetValues(), and
     * ev is recomputed after each pick.
     */
    private class WheelViewAovListener(private val activity: MainActivity) : WheelView.OnWheelViewListener() {
        override fun onWheelSelected(position: Int, data: String?) {
            AppSettings.setPresetValue(AngleUtils.getPresetValues()[position])
            resetExposureDefaults(activity)
        }
    }

    /**
     * Aperture wheel of the equivalent-exposure dialog: the position indexes
     * CameraData.getApertures(), the value is stored with setListValue, and ev is recomputed.
     */
    private class WheelViewLensListener(private val activity: MainActivity) : WheelView.OnWheelViewListener() {
        override fun onWheelSelected(position: Int, data: String?) {
            AppSettings.setListValue(AngleUtils.valueAt(CameraData.getApertures(), position))
            resetExposureDefaults(activity)
        }
    }

    /**
     * ISO wheel of the equivalent-exposure dialog: the position is mapped inside CameraData's
     * min..max index window, and ev is recomputed.
     */
    private class WheelViewExposureListener(private val activity: MainActivity) : WheelView.OnWheelViewListener() {
        override fun onWheelSelected(position: Int, data: String?) {
            AppSettings.setRangeValue(
                AngleUtils.valueInRange(
                    CameraData.getValues(),
                    CameraData.getMinIndex(),
                    CameraData.getMaxIndex(),
                    position
                )
            )
            resetExposureDefaults(activity)
        }
    }

    /**
     * ND filter wheel: row 0 deactivates ModeState and any other row activates it, all inside an
     * ephemeris session.
     */
    private class WheelViewApertureListener(private val activity: MainActivity) : WheelView.OnWheelViewListener() {
        override fun onWheelSelected(position: Int, data: String?) {
            activity.runInEphemerisSession {
                activity.applyCameraMode(position)
                ModeState.setActive(position != 0)
                activity.getTimeControl()!!.refresh()
            }
        }
    }

    /**
     * Input binder for the typed focal length. The field can hold a focal length or a horizontal,
     * vertical or diagonal angle of view, chosen by four radio buttons. readValue converts the
     * text to a focal length and calls callback itself.
     */
    private class FocalLengthInputBinder(
        private val editTextId: Int,
        private val activity: MainActivity,
        private val messageRes: Int,
        private val callback: (Double) -> Unit
    ) : DialogHelper.InputDialogCallback<Any?> {
        override fun setValue(view: View, value: Any?) {
            bind(view, value as CharSequence?)
        }

        /**
         * Reports IdRes.input as the input id, while bind and readValue find the field by
         * editTextId.
         */
        override fun getInputType(): Int = IdRes.input

        /**
         * Prefills and selects the text, shows the focal-length label and checks the focal radio.
         * No mode converts yet, so the prefilled text is taken as a focal length.
         */
        fun bind(view: View, value: CharSequence?) {
            val edit = view.findViewById<EditText>(editTextId)
            edit.setText(value.toString())
            edit.selectAll()
            val label = view.findViewById<TextView>(IdRes.message)
            label.text = StringFormatter.format(
                activity.getString(messageRes),
                activity.getString(StringRes.text_focal_length)
            )

            val focalButton = view.findViewById<RadioButton>(IdRes.button_focal_length)
            val horizontalButton = view.findViewById<RadioButton>(IdRes.button_horizontal)
            val verticalButton = view.findViewById<RadioButton>(IdRes.button_vertical)
            val diagonalButton = view.findViewById<RadioButton>(IdRes.button_diagonal)
            focalButton.isChecked = true

            // Converts the entered value to the unit of the newly chosen radio button
            val onClick = View.OnClickListener { radio ->
                val focalLabel = StringFormatter.format(
                    activity.getString(messageRes),
                    activity.getString(StringRes.text_focal_length)
                )
                val horizontalLabel = StringFormatter.format(
                    activity.getString(messageRes),
                    activity.getString(StringRes.text_horizontal_aov)
                )
                val verticalLabel = StringFormatter.format(
                    activity.getString(messageRes),
                    activity.getString(StringRes.text_vertical_aov)
                )
                val diagonalLabel = StringFormatter.format(
                    activity.getString(messageRes),
                    activity.getString(StringRes.text_diagonal_aov)
                )

                // The previous mode is found by comparing the label text, because the clicked
                // radio is already checked when this handler runs. Only the label still names the
                // mode the text is in.
                val input = view.findViewById<EditText>(editTextId)
                val text = input.text
                var currentValue = Double.NaN
                // An angle is clamped to 0..180 and turned into a focal length. Typing 200 with
                // the horizontal label is converted as 180, and a focal length is used as parsed.
                if (text != null && !text.toString().isBlank()) {
                    currentValue = StringUtils.parseDouble(text.toString())
                    if (horizontalLabel == label.text.toString()) {
                        currentValue = AngleUtils.focalLengthFromAov(max(0.0, min(180.0, currentValue)), true)
                    } else if (verticalLabel == label.text.toString()) {
                        currentValue = AngleUtils.focalLengthFromAov(max(0.0, min(180.0, currentValue)), false)
                    } else if (diagonalLabel == label.text.toString()) {
                        currentValue = AngleUtils.focalLengthFromDiagonalAov(max(0.0, min(180.0, currentValue)))
                    }
                }

                when {
                    // The field is rewritten in the new mode from the focal length just found. A
                    // blank or NaN field keeps its text and only the label changes.
                    radio == focalButton -> {
                        if (!currentValue.isNaN()) {
                            input.setText(StringUtils.formatFocalLength(currentValue).toString())
                        }
                        label.text = focalLabel
                    }
                    radio == horizontalButton -> {
                        if (!currentValue.isNaN()) {
                            val focal = AngleUtils.aovFromFocalLength(currentValue, true)
                            input.setText(StringUtils.formatAov(focal, currentValue))
                        }
                        label.text = horizontalLabel
                    }
                    radio == verticalButton -> {
                        if (!currentValue.isNaN()) {
                            val focal = AngleUtils.aovFromFocalLength(currentValue, false)
                            input.setText(StringUtils.formatAov(focal, currentValue))
                        }
                        label.text = verticalLabel
                    }
                    radio == diagonalButton -> {
                        if (!currentValue.isNaN()) {
                            val focal = AngleUtils.diagonalAovFromFocalLength(currentValue)
                            input.setText(StringUtils.formatAov(focal, currentValue))
                        }
                        label.text = diagonalLabel
                    }
                }
            }

            focalButton.setOnClickListener(onClick)
            horizontalButton.setOnClickListener(onClick)
            verticalButton.setOnClickListener(onClick)
            diagonalButton.setOnClickListener(onClick)
        }

        /**
         * A blank field returns null. Otherwise the value is converted according to the checked
         * radio, without the 0..180 clamp the click handler uses, then passed to callback and
         * returned formatted as a focal length.
         */
        override fun readValue(view: View): CharSequence? {
            val edit = view.findViewById<EditText>(editTextId)
            val text = edit.text
            if (text == null || text.isBlank()) return null
            var value = StringUtils.parseDouble(text.toString())
            when {
                view.findViewById<RadioButton>(IdRes.button_horizontal).isChecked ->
                    value = AngleUtils.focalLengthFromAov(value, true)
                view.findViewById<RadioButton>(IdRes.button_vertical).isChecked ->
                    value = AngleUtils.focalLengthFromAov(value, false)
                view.findViewById<RadioButton>(IdRes.button_diagonal).isChecked ->
                    value = AngleUtils.focalLengthFromDiagonalAov(value)
            }
            callback.invoke(value)
            return StringUtils.formatFocalLength(value)
        }
    }

    /**
     * Binder for the focus-distance input: one fixed-distance field and three special modes on
     * four radio buttons. The checked-change listeners below make sure checking any one of them
     * unchecks the other three.
     */
    private class FocalModeBinder(id: Int) : DialogHelper.DialogInputConfig(id) {
        override fun setValue(view: View, value: Any?) {
            bind(view, value as CharSequence?)
        }

        override fun bind(view: View, value: CharSequence?) {
            val edit = view.findViewById<EditText>(getInputType())
            val fixedButton = view.findViewById<RadioButton>(IdRes.fixed_distance)
            val sceneButton = view.findViewById<RadioButton>(IdRes.scene_location)
            val hyperButton = view.findViewById<RadioButton>(IdRes.hyper_focal)
            val infinityButton = view.findViewById<RadioButton>(IdRes.infinity)

            // A label value checks its mode button. Any other value, null included, checks fixed
            // and fills the field; a label value leaves the field untouched.
            when {
                sceneLabel contentEquals value -> {
                    sceneButton.isChecked = true
                    hyperButton.isChecked = false
                    infinityButton.isChecked = false
                    fixedButton.isChecked = false
                }
                hyperLabel contentEquals value -> {
                    sceneButton.isChecked = false
                    hyperButton.isChecked = true
                    infinityButton.isChecked = false
                    fixedButton.isChecked = false
                }
                infinityLabel contentEquals value -> {
                    sceneButton.isChecked = false
                    hyperButton.isChecked = false
                    infinityButton.isChecked = true
                    fixedButton.isChecked = false
                }
                else -> {
                    sceneButton.isChecked = false
                    hyperButton.isChecked = false
                    infinityButton.isChecked = false
                    fixedButton.isChecked = true
                    edit.setText(value)
                }
            }

            // Tapping or focusing the text field switches to the fixed distance.
            edit.setOnClickListener { fixedButton.isChecked = true }
            edit.onFocusChangeListener = View.OnFocusChangeListener { _, hasFocus ->
                if (hasFocus) fixedButton.isChecked = true
            }
            sceneButton.setOnCheckedChangeListener { _, checked ->
                if (checked) {
                    hyperButton.isChecked = false
                    fixedButton.isChecked = false
                    infinityButton.isChecked = false
                }
            }
            hyperButton.setOnCheckedChangeListener { _, checked ->
                if (checked) {
                    sceneButton.isChecked = false
                    fixedButton.isChecked = false
                    infinityButton.isChecked = false
                }
            }
            infinityButton.setOnCheckedChangeListener { _, checked ->
                if (checked) {
                    sceneButton.isChecked = false
                    fixedButton.isChecked = false
                    hyperButton.isChecked = false
                }
            }
            fixedButton.setOnCheckedChangeListener { _, checked ->
                if (checked) {
                    sceneButton.isChecked = false
                    hyperButton.isChecked = false
                    infinityButton.isChecked = false
                }
            }
        }

        /**
         * A checked special mode returns its label. Otherwise the typed text is read through the
         * base config, whether or not fixed is checked.
         */
        override fun readValue(view: View): CharSequence? {
            val sceneButton = view.findViewById<RadioButton>(IdRes.scene_location)
            val hyperButton = view.findViewById<RadioButton>(IdRes.hyper_focal)
            val infinityButton = view.findViewById<RadioButton>(IdRes.infinity)
            return when {
                sceneButton.isChecked -> sceneLabel
                hyperButton.isChecked -> hyperLabel
                infinityButton.isChecked -> infinityLabel
                else -> super.readValue(view)
            }
        }
    }

    /**
     * ISO wheel listener: the position is mapped inside CameraData's min..max index window and
     * given to setter. The simulation state is then refreshed with update(false) and the overlay
     * redrawn, all in a camera session.
     */
    private class WheelViewSetterListener(
        private val activity: MainActivity,
        private val setter: (Double) -> Unit
    ) : WheelView.OnWheelViewListener() {
        override fun onWheelSelected(position: Int, data: String?) {
            activity.runInCameraSession {
                setter.invoke(
                    AngleUtils.valueInRange(
                        CameraData.getValues(),
                        CameraData.getMinIndex(),
                        CameraData.getMaxIndex(),
                        position
                    )
                )
                val simulateState = activity.getSimulateState()!!
                simulateState.update(false)
                activity.overlayView!!.invalidate()
            }
        }
    }

    /**
     * Shutter wheel listener: the position indexes getPresetValues() and the value goes to setter,
     * followed by the same simulation refresh and redraw.
     */
    private class WheelViewArraySetterListener(
        private val activity: MainActivity,
        private val setter: (Double) -> Unit
    ) : WheelView.OnWheelViewListener() {
        override fun onWheelSelected(position: Int, data: String?) {
            activity.runInCameraSession {
                setter.invoke(AngleUtils.getPresetValues()[position])
                val simulateState = activity.getSimulateState()!!
                simulateState.update(false)
                activity.overlayView!!.invalidate()
            }
        }
    }

    /**
     * Turns slider changes into callback calls. Touch start and stop do nothing.
     */
    private class RangeSeekListener(private val callback: (Float) -> Unit) : OnRangeChangedListener {
        override fun onStartTrackingTouch(view: RangeSeekBar, left: Boolean) = Unit

        override fun onRangeChanged(view: RangeSeekBar, min: Float, max: Float, fromUser: Boolean) {
            // Changes made in code, such as the initial setProgress, are ignored. Only user moves
            // reach the callback, with min as the value.
            if (fromUser) {
                callback.invoke(min)
            }
        }

        override fun onStopTrackingTouch(view: RangeSeekBar, left: Boolean) = Unit
    }
}

/*
 * Central marker toolkit kept as one singleton. Icon indices fall in bands of a hundred (general,
 * terrain, travel and camera, buildings, nature), and the tables built at initialization turn an
 * index into a drawable, colour, picker category and name for the icon picker, the label builders
 * and the renderers. renderMarker draws markers through drawIcon or drawPlanMarker and overlays
 * the category drawable. Other functions check upload readiness, share and import .mrk JSON files,
 * merge duplicates, fetch elevations, and send saves and deletions to DataManager or Parse.
 * selectedIcon, the bitmap caches and the lazy name lookup live on the object and are shared by
 * every caller.
 */
package com.dorvodor.photographertools.common

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.drawable.Drawable
import android.util.Log
import android.util.Pair
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView
import androidx.core.graphics.ColorUtils
import app.admin.ParseUtils
import app.location.CoordinateUtils
import app.time.BitmapHelper
import app.time.ClipboardHelper
import app.time.ColorHelper
import app.time.DateFormatter
import app.time.DialogHelper
import app.time.FileUtils
import app.time.TextViewHelper
import app.time.ToastHelper
import terrain.ElevationChartType
import terrain.ElevationResult
import com.parse.ParseQuery
import com.planitphoto.photo.StringUtils
import com.planitphoto.photo.entity.Marker
import com.planitphoto.photo.entity.Plan
import com.planitphoto.shared.domain.model.geometry.DoubleCircle
import com.planitphoto.shared.domain.model.geometry.ExtendedLine
import com.dorvodor.photographertools.common.controls.FlowLayout
import com.dorvodor.photographertools.common.elevation.ElevationActivity
import com.dorvodor.photographertools.common.elevation.ElevationAvailability
import com.dorvodor.photographertools.common.elevation.ElevationManager
import com.dorvodor.photographertools.common.elevation.ElevationProfile
import com.dorvodor.photographertools.common.downloadlib.DownloadFastAdapterActivity
import data.DataManager
import duplicates.DuplicateDetector
import ephemeris.geo.GeoBounds
import ephemeris.geo.GeoPoint as LatLng
import ephemeris.geo.ModelData
import geomath.GeoMath
import org.json.JSONException
import org.json.JSONObject
import settings.AppSettings
import streetview.StreetViewController
import text.StringFormatter
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import java.io.UnsupportedEncodingException
import java.util.Calendar
import java.util.Collections

@Suppress("DEPRECATION")
object MarkerHelper {
    /**
     * Icon index chosen in the picker: inflateIconPicker opens the category that holds it and
     * selects its button, onIconClicked replaces it, and openElevationEditor passes it to the
     * elevation screen. Starting at 0 means the red general marker is preselected until something
     * sets it.
     */
    var selectedIcon = 0
    var geometry: ModelData? = null
    var isBusy = false
    /**
     * Set by the first createCenterDot call and handed back by every later call, whatever size
     * that later call asks for.
     */
    private var centerDotBitmap: Bitmap? = null
    var mode = "always"
        private set

    /**
     * Tab labels for the icon picker; position i here is category index i in iconGroups,
     * getCategoryIndex and updateCategorySelection, so 0 is general, 1 camera, 2 terrain, 3
     * buildings, 4 travel and 5 nature. Adding a category needs a matching row in iconGroups at
     * the same position.
     */
    private var categoryNames = intArrayOf(R.string.text_marker_category_general, R.string.text_marker_category_camera,
            R.string.text_marker_category_terrain, R.string.text_marker_category_buildings, R.string.text_marker_category_travel,
            R.string.text_marker_category_nature)

    // icon indices of each category, in the order of categoryNames
    private var iconGroups = arrayOf(
            intArrayOf(0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12),
            intArrayOf(201, 200, 216, 220, 217, 218, 219),
            intArrayOf(100, 101, 108, 102, 103, 104, 105, 106, 107, 109, 110),
            intArrayOf(300, 301, 302, 303, 304, 305, 312, 306, 307, 311, 308, 309, 310, 313, 314, 315),
            intArrayOf(202, 203, 204, 205, 206, 207, 208, 209, 210, 211, 212, 213, 214, 215, 225, 226, 221, 222, 223, 224),
            intArrayOf(400, 401, 402, 403, 404, 414, 405, 406, 407, 408, 409, 410, 411, 412, 413))

    /**
     * Colour resources; getColor picks entry i directly for a general icon i and one fixed entry
     * for each other band (5 terrain, 1 travel, 4 buildings, 3 nature), and renderMarker uses
     * entry 1 for plan markers. The general drawables in the init block list the same colours in
     * the same order, so index and colour stay in step.
     */
    private var markerColors = intArrayOf(R.color.marker_red, R.color.marker_orange, R.color.marker_yellow, R.color.marker_green, R.color.marker_cyan,
            R.color.marker_blue, R.color.marker_purple, R.color.marker_pink, R.color.marker_gold, R.color.marker_silver, R.color.marker_brown,
            R.color.marker_magenta, R.color.marker_olive)

    /**
     * Drawable resource to icon index, filled in init; getIconIndex reads it and
     * resourceByIconIndex is its reverse. resourceIdByName starts empty and is filled on the first
     * getResourceIdByName call.
     */
    private var iconIndexByResource: MutableMap<Int, Int> = HashMap()
    private var resourceByIconIndex: MutableMap<Int, Int> = HashMap()
    private var resourceIdByName: MutableMap<String, Int> = HashMap()

    /**
     * Icon indices are grouped by hundreds: 0-12 general coloured pins, 100s terrain, 200s travel
     * plus the camera spots 200, 201 and 216-220, 300s buildings and 400s nature. The isGeneral,
     * isTerrain, isTravel, isBuilding and isNature range checks and the fallback in getResourceFor
     * all depend on this banding, so a new icon needs an index inside its category's band and an
     * entry in iconGroups.
     */
    init {
        iconIndexByResource[R.drawable.marker_red] = 0
        iconIndexByResource[R.drawable.marker_orange] = 1
        iconIndexByResource[R.drawable.marker_yellow] = 2
        iconIndexByResource[R.drawable.marker_green] = 3
        iconIndexByResource[R.drawable.marker_cyan] = 4
        iconIndexByResource[R.drawable.marker_blue] = 5
        iconIndexByResource[R.drawable.marker_purple] = 6
        iconIndexByResource[R.drawable.marker_pink] = 7
        iconIndexByResource[R.drawable.marker_gold] = 8
        iconIndexByResource[R.drawable.marker_silver] = 9
        iconIndexByResource[R.drawable.marker_brown] = 10
        iconIndexByResource[R.drawable.marker_magenta] = 11
        iconIndexByResource[R.drawable.marker_olive] = 12
        iconIndexByResource[R.drawable.marker_terrain_peak] = 100
        iconIndexByResource[R.drawable.marker_terrain_volcano] = 101
        iconIndexByResource[R.drawable.marker_terrain_rock] = 102
        iconIndexByResource[R.drawable.marker_terrain_coastscape] = 103
        iconIndexByResource[R.drawable.marker_terrain_water] = 104
        iconIndexByResource[R.drawable.marker_terrain_waterfalls] = 105
        iconIndexByResource[R.drawable.marker_terrain_snow] = 106
        iconIndexByResource[R.drawable.marker_terrain_hot_spring] = 107
        iconIndexByResource[R.drawable.marker_terrain_valley] = 108
        iconIndexByResource[R.drawable.marker_terrain_sand_dune] = 109
        iconIndexByResource[R.drawable.marker_terrain_cave] = 110
        iconIndexByResource[R.drawable.marker_travel_parking] = 202
        iconIndexByResource[R.drawable.marker_travel_trail_head] = 203
        iconIndexByResource[R.drawable.marker_travel_trail] = 204
        iconIndexByResource[R.drawable.marker_travel_shop] = 205
        iconIndexByResource[R.drawable.marker_travel_restaurant] = 206
        iconIndexByResource[R.drawable.marker_travel_cafe] = 207
        iconIndexByResource[R.drawable.marker_travel_gas] = 208
        iconIndexByResource[R.drawable.marker_travel_water_supply] = 209
        iconIndexByResource[R.drawable.marker_travel_hotel] = 210
        iconIndexByResource[R.drawable.marker_travel_campsite] = 211
        iconIndexByResource[R.drawable.marker_travel_toilets] = 212
        iconIndexByResource[R.drawable.marker_travel_sign] = 213
        iconIndexByResource[R.drawable.marker_travel_suv] = 214
        iconIndexByResource[R.drawable.marker_travel_airplane] = 215
        iconIndexByResource[R.drawable.marker_travel_boat] = 225
        iconIndexByResource[R.drawable.marker_travel_train] = 226
        iconIndexByResource[R.drawable.marker_travel_airplane] = 215
        iconIndexByResource[R.drawable.marker_travel_linestring] = 221
        iconIndexByResource[R.drawable.marker_travel_polygon] = 222
        iconIndexByResource[R.drawable.marker_travel_line] = 223
        iconIndexByResource[R.drawable.marker_travel_circle] = 224
        iconIndexByResource[R.drawable.marker_travel_scene] = 201
        iconIndexByResource[R.drawable.marker_travel_overlook] = 200
        iconIndexByResource[R.drawable.marker_travel_drone] = 216
        iconIndexByResource[R.drawable.marker_travel_tele_photo] = 217
        iconIndexByResource[R.drawable.marker_travel_wide_angle] = 218
        iconIndexByResource[R.drawable.marker_travel_standard] = 219
        iconIndexByResource[R.drawable.marker_travel_skyscaper_camera_location] = 220
        iconIndexByResource[R.drawable.marker_building_skyscraper] = 300
        iconIndexByResource[R.drawable.marker_building_big_building] = 301
        iconIndexByResource[R.drawable.marker_building_historical_building] = 302
        iconIndexByResource[R.drawable.marker_building_sculpture] = 303
        iconIndexByResource[R.drawable.marker_building_house] = 304
        iconIndexByResource[R.drawable.marker_building_village] = 305
        iconIndexByResource[R.drawable.marker_building_factory] = 306
        iconIndexByResource[R.drawable.marker_building_bridge] = 307
        iconIndexByResource[R.drawable.marker_building_tower] = 308
        iconIndexByResource[R.drawable.marker_building_light_house] = 309
        iconIndexByResource[R.drawable.marker_building_windmill] = 310
        iconIndexByResource[R.drawable.marker_building_road] = 311
        iconIndexByResource[R.drawable.marker_building_barn] = 312
        iconIndexByResource[R.drawable.marker_building_dome] = 313
        iconIndexByResource[R.drawable.marker_building_pole] = 314
        iconIndexByResource[R.drawable.marker_building_ferris_wheel] = 315
        iconIndexByResource[R.drawable.marker_nature_forest] = 400
        iconIndexByResource[R.drawable.marker_nature_conifer] = 401
        iconIndexByResource[R.drawable.marker_nature_deciduous] = 402
        iconIndexByResource[R.drawable.marker_nature_flowers] = 403
        iconIndexByResource[R.drawable.marker_nature_agriculture] = 404
        iconIndexByResource[R.drawable.marker_nature_bird_in_fly] = 405
        iconIndexByResource[R.drawable.marker_nature_bird_perched] = 406
        iconIndexByResource[R.drawable.marker_nature_carnivore] = 407
        iconIndexByResource[R.drawable.marker_nature_herbivorous] = 408
        iconIndexByResource[R.drawable.marker_nature_fish] = 409
        iconIndexByResource[R.drawable.marker_nature_insect] = 410
        iconIndexByResource[R.drawable.marker_nature_man] = 411
        iconIndexByResource[R.drawable.marker_nature_woman] = 412
        iconIndexByResource[R.drawable.marker_nature_child] = 413
        iconIndexByResource[R.drawable.marker_nature_grassland] = 414

        // reverse lookup: icon index to drawable resource
        for (resource in iconIndexByResource.keys) {
            val iconIndex = iconIndexByResource[resource]
            // Two drawables mapped to one icon index would make the reverse map ambiguous, so
            // initializing the object fails instead of keeping whichever came last.
            if (resourceByIconIndex.containsKey(iconIndex)) {
                throw IllegalStateException("Duplicated resource ID in RES_TO_ICON_MAP")
            }
            resourceByIconIndex[iconIndex!!] = resource
        }
    }

    /**
     * Dot bitmaps from createDot keyed by (size, colour); entries are only ever added, so each
     * distinct pair drawn stays in memory for the life of the process.
     */
    private val dotCache = HashMap<Pair<Int, Int>, Bitmap>()

    /**
     * Keys of the checklist map that buildUploadStatus fills and showUploadDialog reads; a key
     * left out of the map is shown as not applicable rather than as failed.
     */
    private val nameDefinedKey = "nameDefined"
    private val useAbsoluteElevationKey = "useAbsolutionElevation"
    private val modelDefinedKey = "modelDefined"
    private val useMaterialsKey = "useMaterials"
    private val simpleKey = "simple"
    private val ratingDefinedKey = "ratingDefined"
    private val protectedKey = "protected"
    private val privateKey = "private"
    private val categorizeKey = "categorize"

    /**
     * Draws a green ring with a filled centre. The result is cached in centerDotBitmap, so only
     * the first call's size takes effect.
     */
    fun createCenterDot(size: Int): Bitmap {
        if (centerDotBitmap != null) {
            return centerDotBitmap!!
        }

        val paint = Paint()
        paint.isAntiAlias = true

        val context = PlanItApp.context
        // The bitmap is twice size in each direction so the ring fits: size 10 gives a 20×20
        // bitmap, a 2 px ring of radius 9 and a filled centre of radius 5, both centred at
        // (10,10).
        val width = (size * 2).toFloat()
        val height = (size * 2).toFloat()
        val bitmap = BitmapHelper.createBitmap(context, width.toInt(), height.toInt())
        val canvas = Canvas(bitmap)
        val alpha = 255

        val paintColor = Color.GREEN
        paint.alpha = alpha
        paint.color = paintColor
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = 2f
        canvas.drawCircle(size.toFloat(), size.toFloat(), size - 1f, paint)
        paint.style = Paint.Style.FILL_AND_STROKE
        paint.strokeWidth = 1f
        val paintRadius = size / 2f
        canvas.drawCircle(size.toFloat(), size.toFloat(), paintRadius, paint)

        centerDotBitmap = bitmap
        return bitmap
    }

    /**
     * True when no check failed; an empty map also gives true, so a marker with no applicable
     * checks passes.
     */
    fun allChecked(status: Map<String, Boolean>): Boolean {
        for (checked in status.values) {
            if (!checked) {
                return false
            }
        }
        return true
    }

    /**
     * Builds the pre-upload checklist: each entry is true for a pass and false for a fail, and a
     * key is only added when the check applies to the marker's icon type. Name and categorize
     * checks apply to every marker, model, elevation and simplicity checks only to buildings, and
     * rating, protected and private checks only to camera spots.
     */
    fun buildUploadStatus(marker: Marker): Map<String, Boolean> {
        val status = HashMap<String, Boolean>()

        status[nameDefinedKey] = marker.name != null && marker.name!!.isNotEmpty()

        if (isBuilding(marker.icon)) {
            // A building counts as modelled if it has a model file or a non-zero model scale or
            // height, so a plain height of 30 is already enough.
            status[modelDefinedKey] = marker.model != null || marker.modelScale != 0.0 || marker.height != 0.0
            if (!marker.isLocked) {
                status[useAbsoluteElevationKey] = marker.useAbsoluteElevation
                val geometry = marker.geometry
                if (geometry != null && !marker.isLocked) {
                    // Fewer than 20,000 shapes passes and 20,000 or more fails. Locked markers
                    // skip this check and the elevation check entirely, so their rows are hidden.
                    status[simpleKey] = geometry.shapes.size < 20 * 1000
                }
            }
        }

        // Fails only for general icons (0-99), so any categorized icon passes.
        status[categorizeKey] = !isGeneral(marker.icon)

        if (isSpecialSpot(marker.icon)) {
            // A camera spot needs a first or second rating above zero to pass.
            status[ratingDefinedKey] = marker.firstRating > 0 || marker.secondRating > 0
            // Protected and private are only ever added as false, which blocks the upload: a fifth
            // rating of 4 or more adds a failing protected entry, a sixth rating of 5 or more a
            // failing private one, and lower ratings leave the key out so the row is hidden.
            if (marker.fifthRating >= 4) {
                status[protectedKey] = false
            }
            if (marker.sixthRating >= 5) {
                status[privateKey] = false
            }
        }

        return status
    }

    /**
     * Shows the checklist built by buildUploadStatus and calls callback only when the user taps
     * Upload with the agreement box ticked. The upload button is enabled only while the agreement
     * box is ticked and every listed check passes, so a single false entry keeps uploading
     * impossible from this dialog.
     */
    fun showUploadDialog(activity: Activity, status: Map<String, Boolean>, callback: () -> Unit) {
        var builder: AlertDialog.Builder? = null
        builder = AlertDialog.Builder(activity)
        builder.setTitle(R.string.title_marker_check_list)
        val inflater = View.inflate(activity, R.layout.upload_marker, null)
        val agreementCheckBox = inflater.findViewById<CheckBox>(R.id.agreement)

        val tickDrawable = ColorHelper.getDrawable(activity, R.drawable.button_tick)
        val crossDrawable = ColorHelper.getDrawable(activity, R.drawable.button_cross)
        val useAbsolutionElevationHintId = R.id.use_absolution_elevation_hint
        val useAbsolutionHintView = inflater.findViewById<TextView>(useAbsolutionElevationHintId)
        useAbsolutionHintView.text = StringFormatter.format(
            activity.getString(R.string.text_marker_use_absolution_elevation_hint),
            activity.getString(R.string.text_height_above_sea_level),
            activity.getString(R.string.label_height_above_ground))

        // Each row takes its value from the status map; entries buildUploadStatus did not add come
        // back null and setStatusIcon hides that row and its hint.
        setStatusIcon(status[nameDefinedKey], inflater, R.id.name_defined, R.id.name_defined_hint, tickDrawable, crossDrawable)
        setStatusIcon(status[modelDefinedKey], inflater, R.id.model_defined, R.id.model_defined_hint, tickDrawable, crossDrawable)
        setStatusIcon(status[useAbsoluteElevationKey], inflater, R.id.use_absolution_elevation, useAbsolutionElevationHintId, tickDrawable, crossDrawable)
        setStatusIcon(status[useMaterialsKey], inflater, R.id.use_materials, R.id.use_materials_hint, tickDrawable, crossDrawable)
        setStatusIcon(status[simpleKey], inflater, R.id.simple, R.id.simple_hint, tickDrawable, crossDrawable)
        setStatusIcon(status[ratingDefinedKey], inflater, R.id.rating_defined, R.id.rating_defined_hint, tickDrawable, crossDrawable)
        setStatusIcon(status[protectedKey], inflater, R.id.protected_no_share, R.id.protected_no_share_hint, tickDrawable, crossDrawable)
        setStatusIcon(status[privateKey], inflater, R.id.private_no_share, R.id.private_no_share_hint, tickDrawable, crossDrawable)
        setStatusIcon(status[categorizeKey], inflater, R.id.categorized, R.id.categorized_hint, tickDrawable, crossDrawable)
        builder.setView(inflater)
        builder.setNegativeButton(R.string.action_cancel, { dialog, which -> doNothing(dialog, which) })
        // No listener here: a listener set through the builder would dismiss the dialog on every
        // tap. onUploadDialogShow installs its own click handler after show, when getButton no
        // longer returns null, so an unticked agreement can keep the dialog open.
        builder.setPositiveButton(R.string.action_upload, null)
        builder.setNeutralButton(R.string.text_reward, null)

        val dialog = builder.create()
        // The checkbox listener reaches the positive button only after the dialog is shown;
        // onUploadDialogShow applies the same enable rule for the initial state.
        agreementCheckBox.setOnCheckedChangeListener { buttonView, isChecked -> onAgreementChecked(dialog, agreementCheckBox, status, buttonView, isChecked) }
        dialog.setOnShowListener { di -> onUploadDialogShow(agreementCheckBox, status, activity, callback, di) }
        dialog.show()
    }

    /**
     * Runs once the dialog is on screen: wires the reward button to an information dialog and sets
     * the upload button's initial enabled state and its click handler.
     */
    private fun onUploadDialogShow(agreementCheckBox: CheckBox, status: Map<String, Boolean>, activity: Activity, callback: () -> Unit, di: DialogInterface) {
        val dialog = di as AlertDialog
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener({ v -> showRewardDialog(activity, v) })
        val uploadButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
        uploadButton.isEnabled = agreementCheckBox.isChecked && allChecked(status)
        uploadButton.setOnClickListener({ v -> onUploadClick(agreementCheckBox, callback, di, activity, v) })
    }

    /**
     * Ticked agreement: run callback, then dismiss. Unticked: colour the agreement text with the
     * error colour and leave the dialog open.
     */
    private fun onUploadClick(agreementCheckBox: CheckBox, callback: () -> Unit, di: DialogInterface, activity: Activity, v: View) {
        if (agreementCheckBox.isChecked) {
            callback.invoke()
            val dialog = di as AlertDialog
            dialog.dismiss()
        } else {
            agreementCheckBox.setTextColor(ColorHelper.getColor(activity, R.color.error_value))
        }
    }

    private fun doNothing(dialog: DialogInterface?, which: Int) {}

    private fun showRewardDialog(activity: Activity, view: View) {
        DialogHelper.showMessage(activity, R.string.text_reward, StringFormatter.format(activity.getString(R.string.message_reward_publish_markers), activity.getString(R.string.title_my_purchases)), R.string.action_close)
    }

    /**
     * Recomputes the upload button state on every toggle; unticking disables it again even when
     * all checks pass.
     */
    private fun onAgreementChecked(dialog: AlertDialog, agreementCheckBox: CheckBox, status: Map<String, Boolean>, buttonView: CompoundButton, isChecked: Boolean) {
        val uploadButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
        uploadButton.isEnabled = agreementCheckBox.isChecked && allChecked(status)
    }

    // shows a tick or a cross for a known status, hides the row when the status does not apply
    fun setStatusIcon(statusIndicator: Boolean?, view: View, statuscontrolId: Int, hintId: Int, tickDrawable: Drawable, crossDrawable: Drawable) {
        if (statusIndicator != null) {
            val controlView = view.findViewById<View>(statuscontrolId) as TextView
            controlView.setCompoundDrawablesWithIntrinsicBounds(if (statusIndicator) tickDrawable else crossDrawable, null, null, null)
        } else {
            view.findViewById<View>(statuscontrolId).visibility = View.GONE
            view.findViewById<View>(hintId).visibility = View.GONE
        }
    }

    /**
     * True when at least one marker would be uploaded for the current user's role, by the same
     * rule as isUploadable: admins never, moderators for public markers they do not own, everyone
     * else for any public marker. An empty list gives false.
     */
    fun anyPendingUpload(markers: List<Marker?>?): Boolean {
        if (ParseUtils.isAdmin()) {
            return false
        }
        if (ParseUtils.isModerator()) {
            for (marker in markers!!) {
                if (marker!!.isPublic && !ParseUtils.isOwner(marker)) {
                    return true
                }
            }
        } else {
            for (marker in markers!!) {
                if (marker!!.isPublic) {
                    return true
                }
            }
        }
        return false
    }

    /**
     * Returns only markers whose isPublic is false, in input order; a null list gives an empty
     * result.
     */
    fun filterNotUploadable(filter: List<Marker>?): List<Marker> {
        val pendingUpload = ArrayList<Marker>()
        if (filter != null) {
            for (marker in filter) {
                if (!marker.isPublic) {
                    pendingUpload.add(marker)
                }
            }
        }
        return pendingUpload
    }

    /**
     * Asks for a file name and share options, then exports the markers as a .mrk file through
     * onSaveShareClick. fileRef pre-fills the name field. The dialog cannot be dismissed by back
     * or outside taps, only by its buttons, and updateShareTitle recomputes the title count
     * whenever the personal checkbox is clicked.
     */
    fun showShareDialog(context: Context, markers: List<Marker?>, fileRef: String? = null) {
        var builder: AlertDialog.Builder? = null
        builder = AlertDialog.Builder(context)
        builder.setTitle(
                StringFormatter.format(
                        context.getString(R.string.title_share),
                        markers.size))

        val inflater = View.inflate(context, R.layout.share_markers, null)

        val shareModels = inflater.findViewById<View>(R.id.checkbox_models)
        // The models option is hidden when models are disabled; onSaveShareClick then treats it as
        // unticked whatever its state.
        shareModels.setVisibility(if (MainActivity.isModelEnabled) View.VISIBLE else View.GONE)

        val inputName = inflater.findViewById<EditText>(R.id.inputFileName)

        if (fileRef != null) {
            inputName.setText(fileRef)
        }
        builder.setView(inflater)

        builder.setPositiveButton(R.string.action_share, { dialog, which -> onSaveShareClick(inputName, inflater, shareModels, markers, context, dialog, which) })
        builder.setNegativeButton(R.string.action_cancel, { dialog, which -> onCancelShare(dialog, which) })
        builder.setCancelable(false)
        val shareDialog = builder.create()

        val errorMessage = inflater.findViewById<TextView>(R.id.error_message)
        val sharePrivate = inflater.findViewById<CheckBox>(R.id.checkbox_personal)

        sharePrivate.setOnClickListener { v -> onAgreementClicked(shareDialog, sharePrivate, markers, context, v) }

        // Replaces the preliminary count set above, which included null entries and personal
        // markers, with the count for the checkbox's current state.
        updateShareTitle(shareDialog, sharePrivate, markers, context)

        PlanManager.bindNameValidation(shareDialog, inputName, null, errorMessage)
        DialogHelper.showWithKeyboard(shareDialog, inputName)
    }

    // counts the markers that will be shared; camera spots are only included when sharing personal markers
    private fun updateShareTitle(shareDialog: AlertDialog, sharePrivate: CheckBox, markers: List<Marker?>, context: Context) {
        var maxId = 0
        val shareIncludingPrivate = sharePrivate.isChecked
        for (m in markers) {
            if (m == null) continue
            val id = m.icon
            // Icons 200 to 299 are counted only when the personal checkbox is ticked: icons 5, 203
            // and 218 give 1 unticked and 3 ticked. Null entries are never counted.
            if (shareIncludingPrivate || id < 200 || id > 299) {
                maxId++
            }
        }

        shareDialog.setTitle(StringFormatter.format(
                context.getString(R.string.title_share), maxId))
    }

    private fun onAgreementClicked(shareDialog: AlertDialog, sharePrivate: CheckBox, markers: List<Marker?>, context: Context, v: View) {
        updateShareTitle(shareDialog, sharePrivate, markers, context)
    }

    private fun onCancelShare(dialog: DialogInterface?, which: Int) {
    }

    /**
     * Validation order: an empty or blank name, then an invalid file name, each stop with a
     * warning before anything is exported. The name is trimmed, so "  trip " is saved as "trip".
     * The exporter's options come from the three checkboxes, and any exception during export or
     * writing is reported as a failed save.
     */
    private fun onSaveShareClick(inputName: EditText, inflater: View, shareModels: View, markers: List<Marker?>, context: Context, dialog: DialogInterface?, which: Int) {
        val fileText = inputName.text
        val sharePictures = inflater.findViewById<View>(R.id.checkbox_pictures)
        val sharePrivate = inflater.findViewById<View>(R.id.checkbox_personal)
        val shareModel = if (MainActivity.isModelEnabled) (shareModels as CheckBox).isChecked else false
        val sharePhoto = (sharePictures as CheckBox).isChecked
        val sharePrivateChecked = (sharePrivate as CheckBox).isChecked

        if (fileText != null && fileText.toString().trim().isNotEmpty()) {
            val fileName = fileText.toString().trim()
            if (FileUtils.isValidFileName(fileName)) {
                try {
                    val map = MainActivity.map
                    var result = MarkerExporter.toJson(map!!, markers, sharePrivateChecked, shareModel, sharePhoto)
                    // A null result, or one without map.markers, means the exporter produced no
                    // markers for the chosen options, so a warning is shown and nothing is
                    // written.
                    if (result == null || !result.has("map") || !result.getJSONObject("map").has("markers")) {
                        ToastHelper.showWarning(context, context.resources.getString(R.string.toast_no_markers_condition))
                    } else {
                        exportMarkers(context, fileName, result)
                    }
                } catch (e: Exception) {
                    ToastHelper.showError(context, context.resources.getString(R.string.toast_save_failed))
                }

            } else {
                ToastHelper.showWarning(context, context.resources.getString(R.string.toast_name_invalid))
            }
        } else {
            ToastHelper.showWarning(context, context.resources.getString(R.string.toast_name_empty))
        }
    }

    /**
     * True if any direct ImageButton child is selected; other child types are ignored and nested
     * groups are not searched.
     */
    fun isAnySelected(area: ViewGroup): Boolean {
        for (i in 0 until area.childCount) {
            val child = area.getChildAt(i)
            if (child is ImageButton) {
                if (child.isSelected) {
                    return true
                }
            }
        }
        return false
    }

    /**
     * Each child of the ratings layout must be a ViewGroup holding one rating's buttons; true as
     * soon as any group has a selected button.
     */
    fun anyRatingSelected(ratings: FlowLayout): Boolean {
        for (i in 0 until ratings.childCount) {
            val ratingsGroup = ratings.getChildAt(i)
            if (isAnySelected(ratingsGroup as ViewGroup)) {
                return true
            }
        }
        return false
    }

    // number of selected rating buttons counted from the start of the group
    fun countLeadingSelected(area: ViewGroup): Int {
        // Buttons selected, selected, unselected, selected give 2, not 3. Non-button children are
        // skipped without ending the count, so a label before the buttons does not stop it.
        var count = 0
        for (i in 0 until area.childCount) {
            val child = area.getChildAt(i)
            if (child is ImageButton) {
                if (child.isSelected) {
                    count++
                } else {
                    break
                }
            }
        }
        return count
    }

    /**
     * Tapping either coordinate opens the coordinate chooser and a long press copies the
     * coordinate; both listeners capture latLng as passed here. Rows missing from the layout are
     * skipped.
     */
    fun bindLatLngViews(activity: Activity, latLng: LatLng) {
        val latLngLongClickListener: (View) -> Boolean = { given -> onLatLngLongClick(activity, latLng, given) }

        val latLngClickListener = View.OnClickListener { given -> onLatLngClick(activity, latLng, given) }

        val latView: TextView?
        latView = TextViewHelper.findChildView(activity, R.id.view_lat, R.id.value) as TextView?

        if (latView != null) {
            latView.setOnClickListener(latLngClickListener)
            latView.setOnLongClickListener(ListenerFactory.longClickListener(latLngLongClickListener))
        }

        val lngView: TextView?
        lngView = TextViewHelper.findChildView(activity, R.id.view_lng, R.id.value) as TextView?

        if (lngView != null) {
            lngView.setOnClickListener(latLngClickListener)
            lngView.setOnLongClickListener(ListenerFactory.longClickListener(latLngLongClickListener))
        }
    }

    private fun onLatLngLongClick(activity: Activity, latLng: LatLng, view: View): Boolean {
        // Copies the formatted coordinate after passing it through
        // CoordinateUtils.cleanCoordinate.
        ClipboardHelper.copyToClipboard(activity, CoordinateUtils.cleanCoordinate(CoordinateUtils.format(latLng)))
        return true
    }

    private fun onLatLngClick(activity: Activity, latLng: LatLng, view: View) {
        // The chooser gets a LatLng2 copy; when its callback runs, the views are refilled via
        // fillLatLngViews with the latLng captured here.
        CameraSettingsDialogs.showCoordinateChooser(activity, ephemeris.geo.LatLng2(latLng.latitude, latLng.longitude)) { fillLatLngViews(activity, latLng) }
    }

    /**
     * Shows the coordinate in the user's format: a two-part result fills the latitude and
     * longitude rows, a one-part result fills only the latitude row and hides the longitude row. A
     * null result or any other part count leaves the views unchanged.
     */
    fun fillLatLngViews(activity: Activity, latLng: LatLng) {
        val latView = TextViewHelper.findChildView(activity, R.id.view_lat, R.id.value) as TextView?
        val latLabel = TextViewHelper.findChildView(activity, R.id.view_lat, R.id.label) as TextView?
        val lngView = TextViewHelper.findChildView(activity, R.id.view_lng, R.id.value) as TextView?
        val lngLabel = TextViewHelper.findChildView(activity, R.id.view_lng, R.id.label) as TextView?
        val parts = CoordinateUtils.formatParts(latLng.latitude, latLng.longitude)
        if (parts != null && parts.size == 2) {
            if (latLabel != null) {
                latLabel.text = CoordinateUtils.coordinateFormat.labels[0]
            }
            if (lngLabel != null) {
                lngLabel.text = CoordinateUtils.coordinateFormat.labels[1]
            }
            if (latView != null) {
                latView.text = parts[0]
            }
            if (lngView != null) {
                lngView.text = parts[1]
            }
            activity.findViewById<View>(R.id.view_lng).visibility = View.VISIBLE
        } else if (parts != null && parts.size == 1) {
            if (latLabel != null) {
                latLabel.text = CoordinateUtils.coordinateFormat.labels[0]
            }
            if (latView != null) {
                // An empty single part is shown as the out-of-range text instead of a blank value.
                latView.text = if (parts[0].length == 0) activity.getString(R.string.text_out_of_range) else parts[0]
            }
            activity.findViewById<View>(R.id.view_lng).visibility = View.GONE
        }
    }

    /**
     * Copies edited values from the form into marker; each null view leaves its field untouched,
     * so the same function serves forms that show only some of the fields. Text fields are
     * converted with StringUtils.s2d.
     */
    fun applyEditedFields(marker: Marker, heightView: TextView?, modelScaleView: TextView?, heightAboveGroundView: TextView?, descriptionView: TextView?,
                          absoluteElevationCheckBox: CheckBox?, showNameCheckBox: CheckBox?, commentPrivateCheckBox: CheckBox?, nsfwCheckBox: CheckBox?, copyrightedCheckBox: CheckBox?,
                          ratingsGroup: FlowLayout?) {
        if (heightView != null && heightView.text != null) {
            marker.height = StringUtils.s2d(heightView.text.toString())
        }
        if (heightAboveGroundView != null && heightAboveGroundView.text != null) {
            marker.heightAboveGround = StringUtils.s2d(heightAboveGroundView.text.toString())
        }
        if (modelScaleView != null && modelScaleView.text != null) {
            marker.modelScale = StringUtils.s2d(modelScaleView.text.toString())
        }
        if (descriptionView != null && descriptionView.text != null) {
            marker.description = descriptionView.text.toString()
        }
        if (absoluteElevationCheckBox != null) {
            marker.useAbsoluteElevation = absoluteElevationCheckBox.isChecked
        }
        if (nsfwCheckBox != null) {
            marker.nsfw = nsfwCheckBox.isChecked
        }
        if (commentPrivateCheckBox != null) {
            marker.commentPrivate = commentPrivateCheckBox.isChecked
        }
        if (showNameCheckBox != null) {
            marker.showName = showNameCheckBox.isChecked
        }
        if (copyrightedCheckBox != null) {
            marker.copyrighted = copyrightedCheckBox.isChecked
        }
        if (ratingsGroup != null) {
            // Reads exactly six rating rows, so the group needs at least six ViewGroup children.
            // Row i's rating is its count of leading selected buttons, so selecting the first
            // three buttons of row 0 sets firstRating to 3.
            for (i in 0..5) {
                val ratingGroup = ratingsGroup.getChildAt(i)
                val rating = countLeadingSelected(ratingGroup as ViewGroup)

                when (i) {
                    0 -> marker.firstRating = rating
                    1 -> marker.secondRating = rating
                    2 -> marker.thirdRating = rating
                    3 -> marker.fourthRating = rating
                    4 -> marker.fifthRating = rating
                    5 -> marker.sixthRating = rating
                }
            }
        }
    }

    /**
     * Builds the map label: the name, or the formatted coordinate when the name is empty, then a
     * measurement chosen by marker kind, then an author credit for public markers. The first
     * matching branch wins in this order: line length, polygon area, extended line values, circle
     * radii, camera height above ground, and otherwise the marker's height.
     */
    fun buildLabel(marker: Marker?): CharSequence {
        val latLng = marker!!.latLng
        var str: String? = marker.name
        if (str == null || str.isEmpty()) {
            str = CoordinateUtils.format(latLng).toString()
        }

        val desc = StringBuilder()

        val markerGeometry = marker.geometry
        if (markerGeometry != null && marker.isLine) {
            // The pattern is the label_colon resource followed by {1}, filled with the name and
            // the formatted length of all geometry shapes; appendDistance may then add " ; " and a
            // height.
            desc.append(StringFormatter.format(
                    PlanItApp.context.getString(R.string.label_colon) + "{1}", str, StringUtils.formatDistance(MainActivity.unitNames, GeoMath.length(markerGeometry.shapes))))
            appendDistance(marker, desc)
        } else if (markerGeometry != null && marker.isPolygon) {
            desc.append(StringFormatter.format(
                    PlanItApp.context.getString(R.string.label_colon) + "{1}", str, StringUtils.formatArea(MainActivity.unitNames, GeoMath.area(markerGeometry.shapes))))
            appendDistance(marker, desc)
        } else if (markerGeometry != null && marker.isExtendedLine && markerGeometry.shapes.size > 0 && markerGeometry.shapes[0] is ExtendedLine) {
            val line = markerGeometry.shapes[0] as ExtendedLine
            val altitudes = line.altitudes
            if (altitudes != null) {
                desc.append(StringFormatter.format(
                        PlanItApp.context.getString(R.string.label_colon) + "{1}, {2}", str,
                        StringUtils.formatDistance(MainActivity.unitNames, altitudes[0]),
                        StringUtils.formatNumber(altitudes[1])))
                appendDistance(marker, desc)
            }
        } else if (markerGeometry != null && marker.isCircle && markerGeometry.shapes.size > 0 && markerGeometry.shapes[0] is DoubleCircle) {
            val circle = markerGeometry.shapes[0] as DoubleCircle
            val r = circle.radius
            if (r > 0) {
                desc.append(StringFormatter.format(
                        PlanItApp.context.getString(R.string.label_colon) + "{1}, {2}", str,
                        StringUtils.formatDistance(MainActivity.unitNames, r),
                        StringUtils.formatDistance(MainActivity.unitNames, (markerGeometry.shapes[0] as DoubleCircle).outerRadius(r))))
                appendDistance(marker, desc)
            }
        } else if (isCameraRelated(marker.icon)) {
            if (marker.heightAboveGround == 0.0) {
                desc.append(str)
            } else {
                desc.append(StringFormatter.format(
                        PlanItApp.context.getString(R.string.label_colon) + if (!marker.useAbsoluteElevation) "+{1}" else "{1}", str,
                        StringUtils.formatHeight(MainActivity.unitNames, marker.heightAboveGround)))
            }
        } else {
            if (marker.height == 0.0) {
                desc.append(str)
            } else {
                desc.append(StringFormatter.format(
                        PlanItApp.context.getString(R.string.label_colon) + if (!marker.useAbsoluteElevation) "+{1}" else "{1}", str,
                        StringUtils.formatHeight(MainActivity.unitNames, marker.height)))
            }
        }

        // A blank user name adds nothing. The credit is joined with the comma separator when the
        // text already contains the colon separator and with the colon otherwise, so a bare name
        // gets a colon and a label that already has a measurement gets a comma.
        if (marker.isPublic && marker.author != null) {
            val authorName = ParseUtils.getUserName(PlanItApp.context, marker.author ?: "")
            if (authorName.isNotBlank()) {
                val label = StringFormatter.format(PlanItApp.context.getString(R.string.message_marker_author_short), authorName)
                if (desc.toString().contains(PlanItApp.context.getString(R.string.separator_colon))) {
                    desc.append(PlanItApp.context.getString(R.string.separator_comma))
                } else {
                    desc.append(PlanItApp.context.getString(R.string.separator_colon))
                }
                desc.append(label)
            }
        }

        return desc
    }

    /**
     * Splits a label into the name and, when there is one, a height line; a nameless marker uses
     * its formatted coordinate. Plan markers instead return the name and the plan's date and time,
     * and their plan must exist in DataManager.
     */
    fun buildLabelParts(m: Marker): Array<String> {
        val latLng = m.latLng
        var str: String? = m.name
        if (str == null || str.isEmpty()) {
            str = CoordinateUtils.format(latLng).toString()
        }

        if (m.isPlan) {
            val plan = DataManager.getPlan(m.planId)!!
            return arrayOf(str!!, DateFormatter.formatDateTimeOf(PlanItApp.context, plan.time).toString())
        }

        var heightDesc: String? = null
        if (isCameraRelated(m.icon)) {
            if (m.heightAboveGround != 0.0) {
                heightDesc = StringFormatter.format("+{0}", StringUtils.formatHeight(MainActivity.unitNames, m.heightAboveGround))
            }
        } else {
            if (m.height != 0.0) {
                heightDesc = StringUtils.formatHeight(MainActivity.unitNames, m.height).toString()
            }
            // For non-camera markers both values can appear: the height, then " +" and the
            // above-ground height; an above-ground height alone gives a single "+" value. Camera
            // markers show only the above-ground height and ignore height.
            if (m.heightAboveGround != 0.0) {
                if (heightDesc != null) {
                    heightDesc = StringFormatter.format("{0} +{1}", heightDesc, StringUtils.formatHeight(MainActivity.unitNames, m.heightAboveGround))
                } else {
                    heightDesc = StringFormatter.format("+{0}", StringUtils.formatHeight(MainActivity.unitNames, m.heightAboveGround))
                }
            }
        }

        return if (heightDesc != null) {
            arrayOf(str!!, heightDesc)
        } else {
            arrayOf(str!!)
        }
    }

    /**
     * Appends " ; " and a height, with a plus for relative heights; camera spots use height above
     * ground and others height, and a zero value appends nothing. buildLabel calls this after a
     * length, area or circle value.
     */
    fun appendDistance(marker: Marker?, sb: StringBuilder) {
        if (isCameraRelated(marker!!.icon)) {
            if (marker.heightAboveGround != 0.0) {
                sb.append(StringFormatter.format(if (marker.useAbsoluteElevation) " ; {0}" else " ; +{0}", StringUtils.formatHeight(MainActivity.unitNames, marker.heightAboveGround)))
            }
        } else if (marker.height != 0.0) {
            sb.append(StringFormatter.format(if (marker.useAbsoluteElevation) " ; {0}" else " ; +{0}", StringUtils.formatHeight(MainActivity.unitNames, marker.height)))
        }
    }

    /**
     * Folds marker into m in place for confirmed duplicates. The larger icon index wins, so a
     * general pin (0) merged with a camera spot (201) becomes 201. Zero height, scale and
     * above-ground values in m are filled from marker; non-zero ones stay.
     */
    fun mergeInto(m: Marker, marker: Marker) {
        m.icon = Math.max(m.icon, marker.icon)
        m.height = if (m.height == 0.0) marker.height else m.height
        m.modelScale = if (m.modelScale == 0.0) marker.modelScale else m.modelScale
        m.heightAboveGround = if (m.heightAboveGround == 0.0) marker.heightAboveGround else m.heightAboveGround

        // When only the incoming marker has a model, all model fields and the elevation settings
        // are copied together, overriding the zero-fill above, so the model keeps the scale and
        // height it came with.
        if (m.model == null && marker.model != null) {
            m.model = marker.model
            m.modelMaterial = marker.modelMaterial
            m.modelTexture = marker.modelTexture
            m.modelScale = marker.modelScale
            m.height = marker.height
            m.heightAboveGround = marker.heightAboveGround
            m.useAbsoluteElevation = marker.useAbsoluteElevation
        }

        mergeFields(m, marker)
    }

    /**
     * Merges the descriptive fields used for both duplicates and merely similar markers: texts
     * through mergeText, flags true if either is, tags as a union, and each rating and the
     * revision as the larger of the two.
     */
    fun mergeFields(m: Marker, marker: Marker) {
        m.name = mergeText(m.name, marker.name)
        m.description = mergeText(m.description, marker.description)

        m.copyrighted = eitherTrue(m.copyrighted, marker.copyrighted)
        m.commentPrivate = eitherTrue(m.commentPrivate, marker.commentPrivate)
        m.nsfw = eitherTrue(m.nsfw, marker.nsfw)
        m.showName = eitherTrue(m.showName, marker.showName)
        m.tags = mergeTags(m.tags, marker.tags)

        m.firstRating = Math.max(m.firstRating, marker.firstRating)
        m.secondRating = Math.max(m.secondRating, marker.secondRating)
        m.thirdRating = Math.max(m.thirdRating, marker.thirdRating)
        m.fourthRating = Math.max(m.fourthRating, marker.fourthRating)
        m.fifthRating = Math.max(m.fifthRating, marker.fifthRating)
        m.sixthRating = Math.max(m.sixthRating, marker.sixthRating)

        m.revision = Math.max(m.revision, marker.revision)
    }

    private fun eitherTrue(a: Boolean, b: Boolean): Boolean {
        return a || b
    }

    /**
     * Union in first-seen order: all of a's tags, then b's tags not already present, so tags x, y
     * and y, z give x, y, z before StringUtils.joinTags joins them.
     */
    private fun mergeTags(a: String?, b: String?): String {
        val aTags = StringUtils.splitTags(a)
        val bTags = StringUtils.splitTags(b)

        val union = aTags
        for (tag in bTags) {
            if (!union.contains(tag)) {
                union.add(tag)
            }
        }

        return StringUtils.joinTags(union)
    }

    // keeps the longer text when one contains the other, otherwise joins both
    private fun mergeText(a: String?, b: String?): String? {
        val aEmpty = a?.isEmpty() ?: true
        val bEmpty = b?.isEmpty() ?: true

        if (!aEmpty && !bEmpty) {
            if (a!!.contains(b!!)) {
                return a
            }
            if (b.contains(a)) {
                return b
            }
            // When neither contains the other both are kept with a space, so "Lake" and "Sunrise"
            // give "Lake Sunrise", while "Lake" and "Lake view" give "Lake view".
            return a + " " + b
        } else if (aEmpty && !bEmpty) {
            return b
        } else if (!aEmpty && bEmpty) {
            return a
        }

        // Both null or empty gives null, so an empty name merged with an empty name becomes null.
        return null
    }

    /**
     * Exact match on both coordinates; hasNearbyLatLng is the variant with a distance tolerance. A
     * null list gives false.
     */
    fun containsLatLng(markers: List<Marker>?, targetLat: Double, targetLng: Double): Boolean {
        if (markers != null) {
            for (m in markers) {
                val latLng = m.latLng
                if (latLng.latitude == targetLat && latLng.longitude == targetLng) {
                    return true
                }
            }
        }

        return false
    }

    /**
     * Returns public markers currently visible on the map whose latitude and longitude each differ
     * from latLng by less than DuplicateDetector.tolerance, a square window in coordinate units
     * rather than a distance. Private markers are never returned.
     */
    fun findMarkersAt(latLng: LatLng): List<Marker> {
        val result = ArrayList<Marker>()
        for (marker in Collections.synchronizedCollection(MainActivity.mVisibleMarkers.values)) {
            val markerLatLng = marker.latLng
            if (marker.isPublic) {
                if (Math.abs(markerLatLng.latitude - latLng.latitude) < DuplicateDetector.tolerance &&
                        Math.abs(markerLatLng.longitude - latLng.longitude) < DuplicateDetector.tolerance) {
                    result.add(marker)
                }
            }
        }

        return result
    }

    /**
     * eps is compared with MapUtils.distanceMeters, so it is a distance in metres; a marker
     * exactly eps away does not count. A null list gives false.
     */
    fun hasNearbyLatLng(markers: List<Marker>?, targetLat: Double, targetLng: Double, eps: Double): Boolean {
        if (markers != null) {
            for (m in markers) {
                if (MapUtils.distanceMeters(m.latLng, LatLng(targetLat, targetLng)) < eps) {
                    return true
                }
            }
        }

        return false
    }

    fun toMarker(task: Plan): Marker {
        return Marker.fromPlan(task)
    }

    /**
     * One marker per plan, in the same order, each built by Marker.fromPlan.
     */
    fun toMarkers(tasks: List<Plan>): List<Marker> {
        val planMarkers = ArrayList<Marker>()
        for (p in tasks) {
            planMarkers.add(toMarker(p))
        }

        return planMarkers
    }

    /**
     * Unknown drawables map to 0, the red general marker.
     */
    fun getIconIndex(markerRes: Int): Int {
        return iconIndexByResource[markerRes] ?: 0
    }

    /**
     * Returns a filled circle of radius dotSize - 1 centred in a bitmap four times dotSize wide
     * and high: dotSize 5 gives a 20×20 bitmap with a radius-4 circle at (10,10). Results are
     * cached per (size, colour), so callers share one bitmap and must not draw on it.
     */
    fun createDot(dotSize: Int, color: Int): Bitmap {
        var pair = Pair(dotSize, color)
        var bitmap = dotCache[pair]
        if (bitmap != null) {
            return bitmap
        }

        val paint = Paint()
        paint.isAntiAlias = true

        val context = PlanItApp.context
        val width = (dotSize * 4).toFloat()
        val height = (dotSize * 4).toFloat()
        bitmap = BitmapHelper.createBitmap(context, width.toInt(), height.toInt())
        val canvas = Canvas(bitmap)

        paint.color = color
        // The fill uses the colour's own alpha byte, so 0x80FF0000 fills at alpha 0x80, while the
        // outline below is redrawn fully opaque in the same colour.
        paint.alpha = 0xff and (color shr 24)

        paint.style = Paint.Style.FILL
        canvas.drawCircle((dotSize * 2).toFloat(), (dotSize * 2).toFloat(), dotSize - 1f, paint)
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = 1f
        paint.alpha = 0xff
        canvas.drawCircle((dotSize * 2).toFloat(), (dotSize * 2).toFloat(), dotSize - 1f, paint)

        dotCache[pair] = bitmap
        return bitmap
    }

    /**
     * Full marker bitmap with the name drawn when marker.showName is set; bounceOnly is forwarded
     * as the highlight state.
     */
    fun createMarkerBitmap(context: Context, marker: Marker, bounceOnly: Boolean): Bitmap {
        return renderMarker(
                context, marker, marker.showName, bounceOnly, false)
    }

    /**
     * A plain pin in the given colour with no label, highlight or overlay flags, drawIcon's
     * simplest case.
     */
    @JvmStatic
    fun createMarkerIcon(size: Int, color: Int): Bitmap {
        return drawIcon(
                size, color, "", false, false, false, false, false, false, false)
    }

    /**
     * Picker-style preview for an icon index at 20 dp: general icons are just the coloured pin,
     * other icons get their drawable overlaid at half scale.
     */
    fun createIconBitmap(context: Context, icon: Int): Bitmap {
        val fillCircle = isGeneral(icon)
        var bitmap = drawIcon(
                BitmapHelper.dpToPx(context.resources, 20.0).toInt(),
                ColorHelper.getColor(context, getColor(icon)),
                "", false, false, false, false, false, false, false)
        if (!fillCircle) {
            val iconBitmap = BitmapFactory.decodeResource(context.resources, getResourceFor(icon))
            bitmap = BitmapHelper.overlayIcon(PlanItApp.context, bitmap, iconBitmap!!, 0.5f, false)
        }
        return bitmap
    }

    /**
     * Same as renderMarker with no highlight and no recording; mapMode decides whether the name is
     * drawn.
     */
    fun renderMarkerSimple(context: Context, marker: Marker, mapMode: Boolean): Bitmap {
        return renderMarker(
                context, marker, mapMode, false, false)
    }

    /**
     * Draws the bitmap for one marker. Plan markers go to drawPlanMarker in the travel colour;
     * other markers get a 20 dp drawIcon pin in their category colour, then the category drawable
     * on top for non-general icons. When mapMode is set and the name is not blank, the text before
     * any bar in the name is drawn inside or beside the pin.
     */
    fun renderMarker(context: Context, marker: Marker, mapMode: Boolean,
                     bounceOnly: Boolean, recording: Boolean): Bitmap {
        if (marker.isPlan) {
            return drawPlanMarker(context, marker, ColorHelper.getColor(context, markerColors[1]), mapMode, bounceOnly)
        }

        val fillCircle = isGeneral(marker.icon)
        // Faded look: a marker that is not active in DataManager, or one the current user owns
        // while markerVisibility is 1, is drawn half blended with grey instead of in its full
        // colour.
        val opaque = DataManager.isActive(marker) && (!ParseUtils.isOwner(marker) || MainActivity.markerVisibility != 1)
        val fillColor = ColorHelper.getColor(context, getColor(marker.icon))
        val bitmap: Bitmap
        val markerColor = if (opaque) fillColor else ColorUtils.blendARGB(fillColor, Color.GRAY, 0.5f)
        // Arguments map onto drawIcon as: model present to hasPicture, hasPhotos to annotated,
        // isPublic to pending and isApproved to fillDrawable, so public markers take drawIcon's
        // square pending style.
        if (mapMode && marker.name != null && marker.name!!.trim().isNotEmpty()) {
            bitmap = drawIcon(
                    BitmapHelper.dpToPx(context.resources, 20.0).toInt(),
                    markerColor,
                    extractMarkerName(marker.name!!),
                    fillCircle,
                    bounceOnly,
                    recording, marker.model != null, marker.hasPhotos, marker.isPublic, marker.isApproved)
        } else {
            bitmap = drawIcon(
                    BitmapHelper.dpToPx(context.resources, 20.0).toInt(),
                    markerColor,
                    "", false, bounceOnly, recording, marker.model != null, marker.hasPhotos, marker.isPublic, marker.isApproved)
        }

        // Public markers get a 0.4 icon scale and others 0.5. An approved marker's drawable is
        // white-tinted when highlighted, untinted when opaque and tinted in the faded colour
        // otherwise; a marker that is not approved always gets the error-colour tint.
        if (!fillCircle) {
            val icon = BitmapFactory.decodeResource(context.resources, getResourceFor(marker.icon))
            val scale = if (marker.isPublic) 0.4f else 0.5f
            val app = PlanItApp.context
            if (marker.isApproved) {
                return if (bounceOnly) {
                    BitmapHelper.overlayTintedIcon(app, bitmap, icon!!, scale, recording, 0.9f, Color.WHITE)
                } else {
                    if (opaque) {
                        BitmapHelper.overlayIcon(app, bitmap, icon!!, scale, recording)
                    } else {
                        BitmapHelper.overlayTintedIcon(app, bitmap, icon!!, scale, recording, 0.9f, markerColor)
                    }
                }
            } else {
                return BitmapHelper.overlayTintedIcon(app, bitmap, icon!!, scale, recording, 0.9f, ColorHelper.getColor(context, R.color.error_value))
            }
        }

        return bitmap
    }

    // the label shown on the map is the part before a half-width or full-width bar
    private fun extractMarkerName(name: String): String {
        var markerPos = name.indexOf("|")
        // A bar at index 0 is not treated as a separator, so "|x" stays whole; "12|Bridge" gives
        // "12", which is how numbered markers built by normalizeMarker show their number on the
        // map. The full-width bar is checked only when no half-width bar was found after position
        // 0.
        if (markerPos > 0) {
            return name.substring(0, markerPos).trim()
        }

        markerPos = name.indexOf("\uff5c")
        return if (markerPos > 0) name.substring(0, markerPos).trim() else name
    }

    /**
     * Draws a plan as a rotated camera icon between two side arcs, with the plan's date and time
     * above it when includingPhoto is set (renderMarker passes mapMode here). A missing plan falls
     * back to the current time, a rotation of -90 degrees and the wide-angle icon.
     */
    private fun drawPlanMarker(context: Context, marker: Marker, color: Int,
                               includingPhoto: Boolean, highlight: Boolean): Bitmap {
        val plan = DataManager.getPlan(marker.planId)
        val paint = Paint()
        paint.isAntiAlias = true

        paint.textSize = PlanItApp.context.resources.getDimension(R.dimen.hintText)
        val cal = plan?.time ?: Calendar.getInstance()

        val sdate = DateFormatter.formatMediumDate(context, cal).toString()
        val stime = DateFormatter.formatTime(context, cal).toString()

        val dateRect = Rect()
        val timeRect = Rect()

        paint.getTextBounds(sdate, 0, sdate.length, dateRect)
        paint.getTextBounds(stime, 0, stime.length, timeRect)

        dateRect.offset(-dateRect.left, -dateRect.top)
        timeRect.offset(-timeRect.left, -timeRect.top)

        // Sizes derive from the text bounds. With a time height of 20 and a date height of 24, the
        // picture box is 40×40, the arc box 64×40, and spacing and padding are both 4. Without
        // text the bitmap is 48×48; with text it is the wider text plus 8 wide and 24 + 60 + 12 +
        // 8 = 104 high.
        val picRect = Rect(0, 0, timeRect.height() * 2, timeRect.height() * 2)
        val arcRect = RectF(0f, 0f, picRect.width() * 1.6f, picRect.height().toFloat())

        val spacing = dateRect.height() / 6
        val padding = dateRect.height() / 6
        val contentWidth = if (!includingPhoto) picRect.width() else Math.max(dateRect.width(), timeRect.width())
        val width = (contentWidth + 2 * padding).toFloat()
        val height = ((if (!includingPhoto) picRect.height() else dateRect.height() + timeRect.height() * 3 + spacing * 3) + 2 * padding).toFloat()
        val centerX = width / 2
        // Stacked top-down: date at the padding, time one spacing below it, and the picture from
        // y3; in the example y3 = 24 + 20 + 12 + 4 = 60, so the 40-high picture ends at 100 and
        // leaves the 4 px bottom padding.
        if (includingPhoto) {
            dateRect.offset((centerX - dateRect.width() / 2).toInt(), padding)
            timeRect.offset((centerX - timeRect.width() / 2).toInt(), dateRect.height() + spacing + padding)
            val y3 = dateRect.height() + timeRect.height() + spacing * 3 + padding
            picRect.offset((centerX - picRect.width() / 2).toInt(), y3)
            arcRect.offset((centerX - arcRect.width() / 2).toInt().toFloat(), y3.toFloat())
        } else {
            picRect.offset((centerX - picRect.width() / 2).toInt(), padding)
            arcRect.offset((centerX - arcRect.width() / 2).toInt().toFloat(), padding.toFloat())
        }

        val bitmap = BitmapHelper.createBitmap(context, width.toInt(), height.toInt())

        val canvas = Canvas(bitmap)

        val iconSize = BitmapHelper.dpToPx(context.resources, 20.0).toInt()

        val icon = BitmapFactory.decodeResource(context.resources,
                if (plan != null) pickIconForPlan(plan) else R.drawable.marker_travel_wide_angle)

        canvas.save()
        canvas.translate(picRect.centerX().toFloat(), picRect.centerY().toFloat())
        // The icon is rotated about the picture centre by the plan's azimuth minus 90 degrees and
        // scaled to 20 dp square whatever the drawable's own size.
        canvas.rotate((if (plan != null) plan.azimuth.toFloat() else 0f) - 90)
        canvas.drawBitmap(icon,
                Rect(0, 0, icon.width, icon.height),
                Rect(-iconSize / 2, -iconSize / 2, iconSize / 2, iconSize / 2), paint)
        canvas.restore()

        paint.style = Paint.Style.STROKE
        paint.strokeWidth = 6f
        paint.color = color
        // Two 70-degree arcs, one centred on 0 degrees (right side) and one on 180 (left side),
        // stroked 6 px wide in the marker colour.
        canvas.drawArc(arcRect, -35f, 70f, false, paint)
        canvas.drawArc(arcRect, 145f, 70f, false, paint)

        if (includingPhoto) {
            paint.style = Paint.Style.STROKE
            paint.isSubpixelText = true
            paint.textAlign = Paint.Align.CENTER
            paint.color = Color.BLACK
            // Text is drawn twice: first as a black 8 px stroke that forms an outline, then filled
            // on top in the colour StreetViewController.getTimeColor gives for the plan time.
            paint.strokeWidth = 8f

            canvas.drawText(sdate, dateRect.centerX().toFloat(), dateRect.bottom.toFloat(), paint)
            canvas.drawText(stime, timeRect.centerX().toFloat(), timeRect.bottom.toFloat(), paint)

            paint.color = ColorHelper.getColor(context, StreetViewController.getTimeColor(cal))
            paint.style = Paint.Style.FILL_AND_STROKE
            paint.strokeWidth = 1f

            canvas.drawText(sdate, dateRect.centerX().toFloat(), dateRect.bottom.toFloat(), paint)
            canvas.drawText(stime, timeRect.centerX().toFloat(), timeRect.bottom.toFloat(), paint)
        }

        return bitmap
    }

    /**
     * Draws the marker pin and any label into a new bitmap iconSize high. Without a label, or with
     * a short label that fits inside a general pin, the bitmap is iconSize square and the pin a
     * circle; otherwise it widens into a pill with the circle at the left and the label in white
     * to its right. pending switches from the rounded pill to a square-cornered style.
     */
    private fun drawIcon(iconSize: Int, color: Int, name: String, fillCircle: Boolean,
                         highlight: Boolean, recording: Boolean, hasPicture: Boolean,
                         annotated: Boolean, pending: Boolean, fillDrawable: Boolean): Bitmap {
        val paint = Paint()
        paint.isAntiAlias = true

        val context = PlanItApp.context

        paint.textSize = PlanItApp.context.resources.getDimension(R.dimen.smallestText)
        val bounds = Rect()
        paint.getTextBounds(name, 0, name.length, bounds)

        // A label fits inside the circle only for general pins and only when narrower than 80% of
        // iconSize: at iconSize 40 a label 20 px wide fits, one 32 px wide does not.
        val fitIntoCircle = fillCircle && bounds.width() < iconSize * 0.8f

        // With iconSize 40 and a 60 px label that does not fit, the pill runs to 60 + 60 = 120 px
        // and the bitmap is also 120 px wide, or 80 + 120 = 200 px while recording.
        val paddingHorizontalSingle = if (!fitIntoCircle && bounds.width() != 0) {
            bounds.width() + iconSize * 1.5f
        } else {
            iconSize.toFloat()
        }

        val iconHeight = iconSize

        val rectWidth = if (!fitIntoCircle && bounds.width() != 0) {
            if (recording) iconSize * 2f + bounds.width() * 2 else iconSize * 1.5f + bounds.width()
        } else {
            iconSize.toFloat()
        }
        val rectHeight = iconSize

        val bitmap = BitmapHelper.createBitmap(
                context,
                (rectWidth).toInt(),
                iconHeight)
        val canvas = Canvas(bitmap)

        // In that example rect is (1,1)-(118,38), so radius is 18.5 and cy is 19.5; the inner
        // circle sits at (19.5, 19.5) with radius about 13.9, and a non-fitting label starts at x
        // = 40, just right of it. rectFinal is one pixel further in so the white rect shows as a
        // border.
        val rect = RectF(1f, 1f, paddingHorizontalSingle - 2f, rectHeight - 2f)
        val rectFinal = RectF(2f, 2f, paddingHorizontalSingle - 3, rectHeight - 3f)
        val radius = rect.height() / 2
        val cy = rect.centerY()
        // make room for the label on the left of the icon
        if (rectWidth != paddingHorizontalSingle) {
            // In the recording example the shift is 18.5 + 60 = 78.5 px, which the extra bitmap
            // width makes room for.
            canvas.translate(radius + bounds.width(), 0f)
        }
        // Pending style: a white rounded square inset by a tenth of the height, a coloured square
        // one pixel inside it, then a smaller centre square in the overlay tint, or in the marker
        // colour when highlighted. The squares span only rectHeight regardless of the label.
        if (pending) {
            val d = rect.height() * 0.1f
            val rectStroke = RectF(1f, 1f, rectHeight - 2f, rectHeight - 2f)
            val rectFinalStroke = RectF(2f, 2f, rectHeight - 3f, rectHeight - 3f)
            rectStroke.inset(d, d)
            rectFinalStroke.inset(d, d)
            paint.alpha = 0xff
            paint.style = Paint.Style.FILL_AND_STROKE
            paint.color = Color.WHITE
            canvas.drawRoundRect(rectStroke, 4f, 4f, paint)

            paint.color = color
            paint.style = Paint.Style.FILL
            canvas.drawRoundRect(rectFinalStroke, 3f, 3f, paint)

            paint.color = if (highlight) color else overlayColor(hasPicture, annotated)
            paint.style = Paint.Style.FILL_AND_STROKE
            rectStroke.inset(rectStroke.height() * 0.125f, rectStroke.height() * 0.125f)
            canvas.drawRoundRect(rectStroke, 4f, 4f, paint)

            if (fitIntoCircle) {
                if (highlight) {
                    paint.color = Color.WHITE
                    canvas.drawText(name, radius - bounds.exactCenterX(), radius - bounds.exactCenterY(), paint)
                } else {
                    paint.color = color
                    canvas.drawText(name, radius - bounds.exactCenterX(), radius - bounds.exactCenterY(), paint)
                }
            } else {
                paint.color = Color.WHITE
                canvas.drawText(name, iconSize.toFloat(), radius - bounds.exactCenterY(), paint)

            }

        } else {
            // Normal style: a white pill as the border, then the colour fill one pixel inside.
            // Highlighted pins fill the whole pill at alpha 196 and put a full-colour circle at
            // the left; others put an overlay-tinted circle there.
            paint.alpha = 0xff
            paint.color = Color.WHITE
            paint.style = Paint.Style.FILL_AND_STROKE
            paint.strokeWidth = 1.0f
            canvas.drawRoundRect(rect, radius, radius, paint)

            paint.color = color
            paint.style = Paint.Style.FILL_AND_STROKE

            if (highlight) {
                paint.alpha = 196
                canvas.drawRoundRect(rect, radius, radius, paint)
                paint.alpha = 0xff
                canvas.drawCircle(cy, cy, radius * 0.75f, paint)
            } else {
                canvas.drawRoundRect(rectFinal, radius - 1f, radius - 1f, paint)
                paint.color = overlayColor(hasPicture, annotated)
                canvas.drawCircle(cy, cy, radius * 0.75f, paint)
            }

            // Text is drawn only for a non-empty label: centred in the circle in the marker colour
            // (white when highlighted), or in white from x = iconSize for a label beside the
            // circle.
            if (bounds.width() > 0) {
                paint.isSubpixelText = true
                if (fitIntoCircle) {
                    paint.color = if (highlight) Color.WHITE else color
                    canvas.drawText(name, radius - bounds.exactCenterX(), radius - bounds.exactCenterY(), paint)
                } else {
                    paint.color = Color.WHITE
                    canvas.drawText(name, iconSize.toFloat(), radius - bounds.exactCenterY(), paint)
                }
            }

        }

        return bitmap
    }

    /**
     * Tint for the circle inside the pin: white at alpha 0x99 for hasPicture, 0xCC for annotated,
     * opaque white otherwise; hasPicture wins when both are set.
     */
    private fun overlayColor(hasPicture: Boolean, annotated: Boolean): Int {
        if (hasPicture) {
            return Color.parseColor("#99FFFFFF")
        }

        if (annotated) {
            return Color.parseColor("#CCFFFFFF")
        }

        return Color.WHITE
    }

    /**
     * Picks the camera drawable from the plan's field of view: above 54.4 wide angle, above 28.84
     * up to 54.4 standard, and 28.84 or less telephoto, so 40 gives standard.
     */
    private fun pickIconForPlan(plan: Plan): Int {
        if (plan.fieldOfView > 54.4) {
            return R.drawable.marker_travel_wide_angle
        } else if (plan.fieldOfView > 28.84) {
            return R.drawable.marker_travel_standard
        }

        return R.drawable.marker_travel_tele_photo
    }

    /**
     * Builds the category tabs and the icons of the category holding selectedIcon, then highlights
     * that tab, with LocationProvider start and end calls around each step. iconUpdatedCallback
     * receives the icon index whenever an icon becomes selected, including during this build when
     * selectedIcon is found.
     */
    fun inflateIconPicker(activity: Activity, category: FlowLayout, icons: FlowLayout, iconUpdatedCallback: (Int) -> Unit) {
        val inflater = activity.getSystemService("layout_inflater") as LayoutInflater

        LocationProvider.onTaskStart("inflateCategories")
        inflateCategoryButtons(activity, category, icons, inflater, iconUpdatedCallback)
        LocationProvider.onTaskEnd("inflateCategories")

        LocationProvider.onTaskStart("inflateMarkers")
        // An icon outside every group gives an empty array, so no icon buttons appear and no tab
        // is selected.
        val gindex = findGroupOf(selectedIcon)
        inflateMarkerButtons(activity, icons, gindex, selectedIcon, inflater, iconUpdatedCallback)
        LocationProvider.onTaskEnd("inflateMarkers")

        LocationProvider.onTaskStart("updateMarkerStatus")
        updateCategorySelection(category, selectedIcon)
        LocationProvider.onTaskEnd("updateMarkerStatus")
    }

    private fun inflateCategoryButtons(activity: Activity, categories: FlowLayout, markers: FlowLayout, inflater: LayoutInflater, iconUpdatedCallback: (Int) -> Unit) {
        val categoryListener = View.OnClickListener { v -> onCategoryClick(categories, activity, markers, inflater, iconUpdatedCallback, v) }

        for (i in categoryNames.indices) {
            // Assumes categories starts empty: inflate with a root attaches the new button to it,
            // so child i is read back as the button just added.
            inflater.inflate(R.layout.filter_button, categories)
            val categoryButton = categories.getChildAt(i) as TextView
            val category = activity.getString(categoryNames[i])
            categoryButton.text = category
            categoryButton.setOnClickListener(categoryListener)
        }
    }

    /**
     * Rebuilds the icon grid from markerIcons, giving each button the drawable for its icon index.
     * removeAllViews first keeps child j equal to the button just inflated.
     */
    private fun inflateMarkerButtons(activity: Activity, markers: FlowLayout, markerIcons: IntArray?, selectedRes: Int, inflater: LayoutInflater, iconUpdatedCallback: (Int) -> Unit) {
        val iconListener = View.OnClickListener { v -> onIconClicked(markers, markerIcons, iconUpdatedCallback, v) }

        markers.removeAllViews()
        val markerRes = markerIcons!!.size
        for (j in 0 until markerRes) {
            inflater.inflate(R.layout.marker_button, markers)
            val button = markers.getChildAt(j) as ImageButton
            button.setImageDrawable(ColorHelper.getDrawable(activity, getResourceFor(markerIcons[j])))
            button.setOnClickListener(iconListener)

            // The matching button is marked selected and the callback reports it, so the editor
            // learns the current icon without a click.
            if (selectedRes == markerIcons[j]) {
                button.isSelected = true
                iconUpdatedCallback.invoke(selectedRes)
            }
        }
    }

    /**
     * The tapped button's position in the grid indexes markerIcons, so grid order must match the
     * array order set by inflateMarkerButtons.
     */
    private fun onIconClicked(markers: FlowLayout, markerIcons: IntArray?, iconUpdatedCallback: (Int) -> Unit, given: View) {
        selectOnly(markers, given)

        val index = indexInParent(given)
        if (index >= 0 && index < markerIcons!!.size) {
            selectedIcon = markerIcons[index]
            iconUpdatedCallback.invoke(selectedIcon)
        }
    }

    /**
     * Tapping an already selected tab does nothing. Otherwise the tab's icon group replaces the
     * grid, the tab becomes the only selected one, and the first icon is clicked programmatically,
     * which makes it selectedIcon and fires the callback.
     */
    private fun onCategoryClick(categories: FlowLayout, activity: Activity, markers: FlowLayout, inflater: LayoutInflater, iconUpdatedCallback: (Int) -> Unit, given: View) {
        for (j in 0 until categories.childCount) {
            val category = categories.getChildAt(j)
            if (!given.isSelected && category == given) {
                inflateMarkerButtons(activity, markers, getIconGroup(j), j, inflater, iconUpdatedCallback)
                selectOnly(categories, category)
                if (markers.childCount > 0) {
                    markers.getChildAt(0).performClick()
                }
            }
        }
    }

    /**
     * Compares by identity, not equals; -1 when view is not found, which onIconClicked treats as
     * no change.
     */
    private fun indexInParent(view: View): Int {
        val parent = view.parent as ViewGroup
        for (i in 0 until parent.childCount) {
            if (parent.getChildAt(i) === view) {
                return i
            }
        }
        return -1
    }

    /**
     * Leaves exactly the given child selected in the grid and clears every sibling.
     */
    private fun selectOnly(grid: FlowLayout, categoryOrIcon: View) {
        for (j in 0 until grid.childCount) {
            val siblingCategoryOrIcon = grid.getChildAt(j)
            siblingCategoryOrIcon.isSelected = categoryOrIcon == siblingCategoryOrIcon
        }
    }

    fun getIconGroups(): Array<IntArray> {
        return iconGroups
    }

    /**
     * Maps an icon index to its tab position in categoryNames. Travel indices split between two
     * tabs: 200-201 and 216-220 go to camera (1), 202-215 and 221 upward to travel (4), so 218
     * gives 1 and 225 gives 4. Indices outside every band fall back to 0.
     */
    fun getCategoryIndex(id: Int): Int {
        val general = isGeneral(id)
        val terrain = isTerrain(id)
        val building = isBuilding(id)
        val travel = isTravel(id)
        val nature = isNature(id)

        if (general) {
            return 0
        }

        if (terrain) {
            return 2
        }

        if (travel) {
            if (id <= 201) {
                return 1
            }
            if (id <= 215) {
                return 4
            }
            if (id <= 220) {
                return 1
            }
            return 4
        }

        if (building) {
            return 3
        }

        if (nature) {
            return 5
        }

        return 0
    }

    /**
     * Selects the tab whose group contains markerIcon and clears the rest; categories needs one
     * child per category name.
     */
    private fun updateCategorySelection(categories: FlowLayout, markerIcon: Int) {
        for (i in categoryNames.indices) {
            val markers = getIconGroup(i)
            var selected = false
            for (j in markers) {
                if (j == markerIcon) {
                    selected = true
                    break
                }
            }

            categories.getChildAt(i).isSelected = selected
        }
    }

    /**
     * First group containing markerIcon, or an empty array when none does.
     */
    private fun findGroupOf(markerIcon: Int): IntArray {
        for (i in categoryNames.indices) {
            val markers = getIconGroup(i)
            for (j in markers) {
                if (j == markerIcon) {
                    return getIconGroup(i)
                }
            }
        }
        return intArrayOf()
    }

    private fun getIconGroup(categoryIndex: Int): IntArray {
        return iconGroups[categoryIndex]
    }

    private fun containsValue(value: Int, gvalues: IntArray?): Boolean {
        for (i in gvalues!!) {
            if (i == value) {
                return true
            }
        }
        return false
    }

    /**
     * The value returned is an icon index, not a resource id: "marker_terrain_peak" gives 100. The
     * table is filled from resourceByIconIndex on the first call and reused afterwards; unknown
     * names give 0.
     */
    fun getResourceIdByName(activity: Activity, resourceName: String): Int {
        if (resourceIdByName.size == 0) {
            for (iconIndex in resourceByIconIndex.keys) {
                resourceIdByName[getIconResourceName(activity, iconIndex)] = iconIndex
            }
        }
        return resourceIdByName[resourceName] ?: 0
    }

    /**
     * Android's getResourceName returns package:type/entry, so the text after the last slash is
     * the entry name, such as marker_red for icon 0.
     */
    fun getIconResourceName(activity: Activity, markerIndex: Int): String {
        val resource = activity.resources.getResourceName(getResourceFor(markerIndex))
        val slash = resource.lastIndexOf("/")
        return resource.substring(slash + 1)
    }

    // unknown icons fall back to the first icon of their hundred, anything else to the red marker
    fun getResourceFor(icon: Int): Int {
        val resource = resourceByIconIndex.get(icon)
        if (resource != null) {
            return resource
        }
        // Fallbacks: 117 is unmapped, rounds down to 100 and gives the terrain peak; 50 rounds to
        // 0 and gives the red marker; 750 rounds to 700 and gives red directly; -5 rounds to -100
        // and also gives red. The recursion stops after one step because 0, 100, 200, 300 and 400
        // are all mapped.
        val groupStart = Math.floor(icon / 100.0).toInt() * 100
        if (groupStart != 0 && groupStart != 100 && groupStart != 200
                && groupStart != 300 && groupStart != 400) {
            return R.drawable.marker_red
        }
        return getResourceFor(groupStart)

    }

    fun isGeneral(markerIcon: Int): Boolean {
        return markerIcon in 0..99
    }

    fun isTravel(markerIcon: Int): Boolean {
        return markerIcon in 200..299
    }

    fun isTravelMarker(markerIcon: Int): Boolean {
        return isTravel(markerIcon)
    }

    fun isTerrain(markerIcon: Int): Boolean {
        return markerIcon in 100..199
    }

    fun isBuilding(markerIcon: Int): Boolean {
        return markerIcon in 300..399
    }

    /**
     * Camera spots: travel-band icons listed in the camera group, which holds 200, 201 and
     * 216-220.
     */
    fun isSpecialSpot(markerIcon: Int): Boolean {
        return isTravel(markerIcon) && containsValue(markerIcon, iconGroups[1])
    }

    fun isNature(markerIcon: Int): Boolean {
        return markerIcon in 400..499
    }

    /**
     * Same set as isSpecialSpot, written as explicit values and a range instead of a group lookup.
     */
    fun isCameraRelated(markerIcon: Int): Boolean {
        return markerIcon == 200
                || markerIcon == 201
                || markerIcon in 216..220

    }

    fun isDrone(markerIcon: Int): Boolean {
        return markerIcon == 216
    }

    /**
     * Colour resource for an icon: general icon i uses markerColors[i], so 3 gives green; each
     * other band has one colour; indices outside all bands get the viewfinder-line colour.
     */
    fun getColor(markerIcon: Int): Int {
        return if (isGeneral(markerIcon)) {
            markerColors[markerIcon]
        } else if (isTerrain(markerIcon)) {
            markerColors[5]
        } else if (isTravel(markerIcon)) {
            markerColors[1]
        } else if (isBuilding(markerIcon)) {
            markerColors[4]
        } else if (isNature(markerIcon)) {
            markerColors[3]
        } else {
            R.color.target_viewfinder_line
        }

    }

    /**
     * Display name from the string array of the icon's band, indexed by the offset within the
     * band: 105 is entry 5 of the terrain array. 500-599 all use entry 0 of the number array, 600
     * or more give an empty string, and an offset past the array end or a negative index is caught
     * and gives an empty string too.
     */
    fun getMarkerName(markerIcon: Int, context: Context): String {
        var marker = ""
        try {
            if (markerIcon < 100) {
                marker = context.resources.getStringArray(R.array.markers_general)[markerIcon]
            } else if (markerIcon < 200) {
                marker = context.resources.getStringArray(R.array.markers_terrain)[markerIcon - 100]
            } else if (markerIcon < 300) {
                marker = context.resources.getStringArray(R.array.markers_travel)[markerIcon - 200]
            } else if (markerIcon < 400) {
                marker = context.resources.getStringArray(R.array.markers_building)[markerIcon - 300]
            } else if (markerIcon < 500) {
                marker = context.resources.getStringArray(R.array.markers_nature)[markerIcon - 400]
            } else if (markerIcon < 600) {
                marker = context.resources.getStringArray(R.array.markers_number)[0]
            }
        } catch (e: ArrayIndexOutOfBoundsException) {
        }

        return marker
    }

    fun getCategoryNames(): IntArray {
        return categoryNames
    }

    /**
     * Count label with separate strings for none, one, the plural and the form LabelProvider uses
     * for counts like 2 to 4.
     */
    fun getCountLabel(count: Int): CharSequence {
        return LabelProvider.formatInteger(
                PlanItApp.context, count, R.string.text_marker_no, R.string.text_marker_single, R.string.text_marker_plural, R.string.text_marker_plural_2_3_4)
    }

    fun getAnchorX(markerIcon: Int): Float {
        return 0.5f
    }

    /**
     * Vertical anchor 0.95 only for the view_marker drawable; every other value gives 0.5, the
     * centre.
     */
    fun getAnchorY(marker: Int): Float {
        return if (marker == R.drawable.view_marker) 0.95f else 0.5f
    }

    /**
     * True selects the pending-approval message in onSynced and makes saveMarker skip syncing:
     * false for admins, for moderators only public markers they do not own, for everyone else any
     * public marker.
     */
    fun isUploadable(marker: Marker): Boolean {
        val bulkUpload = ParseUtils.isAdmin()
        val contributorUpload = ParseUtils.isModerator()
        return !bulkUpload && if (contributorUpload) marker.isPublic && !ParseUtils.isOwner(marker) else marker.isPublic
    }

    /**
     * After a Parse sync: shows the pending-approval or synced message, replaces the visible copy
     * only if the marker is already on the map, redraws it, and clears Parse's query cache so
     * later queries fetch fresh results. A failure shows the full stack trace as an error toast.
     */
    private fun onSynced(context: Context, marker: Marker, e: Exception?) {
        if (e == null) {
            val msg = context.getString(
                    (if (isUploadable(marker)) R.string.message_marker_uploaded_pending_approval else R.string.message_marker_synced))
            ToastHelper.showMessage(context, msg)

            if (MainActivity.mVisibleMarkers.containsKey(marker.key)) {
                MainActivity.mVisibleMarkers.put(marker.key, marker)
            }
            MainActivity.map!!.updateMarker(marker)
            ParseQuery.clearAllCachedResults()
        } else {
            ToastHelper.showError(context, Log.getStackTraceString(e))
        }
    }

    /**
     * Private markers are stored locally and refreshed on the map straight away. Public markers
     * are synced to Parse only if they already have an objectId and are not uploadable for this
     * user, as for admins or moderators with their own markers; for any other public marker
     * nothing happens.
     */
    fun saveMarker(context: Context, marker: Marker?) {
        if (!marker!!.isPublic) {
            saveLocalMarker(context, marker)
            if (MainActivity.mVisibleMarkers.containsKey(marker.key)) {
                MainActivity.mVisibleMarkers.put(marker.key, marker)
            }
            MainActivity.map!!.updateMarker(marker)
        } else if (marker.objectId != null && !isUploadable(marker)) {
            ParseUtils.syncMarker(marker) { e -> onSynced(context, marker, e) }
        }
    }

    /**
     * Saves to DataManager and refreshes any selection slot holding this exact instance, compared
     * by identity. Failures become an error toast rather than an exception.
     */
    fun saveLocalMarker(context: Context, marker: Marker) {
        try {
            DataManager.save(marker)
            if (marker === MarkerSelection.firstMarker) {
                MarkerSelection.refreshFirstMarker()
            }
            if (marker === MarkerSelection.secondMarker) {
                MarkerSelection.refreshSecondMarker()
            }
        } catch (e: Exception) {
            ToastHelper.showError(context, Log.getStackTraceString(e))
        }
    }

    /**
     * Per marker: private ones are removed locally at once; public ones with an objectId offer
     * admins a delete-or-deactivate choice and for owners are marked for deletion on Parse. Other
     * public markers are left alone. Each admin marker opens its own dialog.
     */
    fun deleteOrSync(context: Context, savedMarkers: List<Marker?>?) {
        for (m in savedMarkers!!) {
            if (m!!.isPublic) {
                if (m.objectId != null && ParseUtils.isAdmin()) {
                    val items = arrayOf<String>(context.getString(R.string.action_delete), context.getString(R.string.action_deactivate))
                    DialogHelper.showSingleChoice(context, items, R.string.title_delete, { given: Int -> onDeleteChoice(m, context, given) }, R.string.action_cancel)
                } else if (ParseUtils.isOwner(m) && m.objectId != null) {
                    ParseUtils.markForDeletion(m, { given -> onMarkedForDeletionDone(context, m, given) })
                }
            } else {
                MainActivity.removeMarker(m)
            }
        }
    }

    /**
     * Choice 0 deletes on Parse; any other choice marks the marker for deletion instead, and both
     * remove it from the map when they succeed.
     */
    private fun onDeleteChoice(m: Marker, context: Context, which: Int) {
        if (which == 0) {
            ParseUtils.deleteMarker(m, { given -> onDeleteDone(context, m, given) })
        } else {
            ParseUtils.markForDeletion(m, { given -> onMarkedForDeletion(context, m, given) })
        }
    }

    private fun onDeleteDone(context: Context, m: Marker, e: Exception?) {
        if (e == null) {
            val msg = context.getString(R.string.message_marker_deleted)
            ToastHelper.showMessage(context, msg)

            MainActivity.removeMarker(m)
        } else {
            ToastHelper.showError(context, Log.getStackTraceString(e))
        }
    }

    private fun onMarkedForDeletion(context: Context, m: Marker, e: Exception?) {
        if (e == null) {
            val msg = context.getString(R.string.message_marker_marked_for_deletion)
            ToastHelper.showMessage(context, msg)

            MainActivity.removeMarker(m)
        } else {
            ToastHelper.showError(context, Log.getStackTraceString(e))
        }
    }

    private fun onMarkedForDeletionDone(context: Context, m: Marker, e: Exception?) {
        if (e == null) {
            val msg = context.getString(R.string.message_marker_marked_for_deletion)
            ToastHelper.showMessage(context, msg)

            MainActivity.removeMarker(m)
        } else {
            ToastHelper.showError(context, Log.getStackTraceString(e))
        }
    }

    /**
     * Flips isPublic and then normalizes, so a numbered icon also becomes a general one with its
     * number in the name.
     */
    fun toggleDeleted(marker: Marker): Marker {
        marker.isPublic = !marker.isPublic

        normalizeMarker(marker)

        return marker
    }

    fun passThrough(marker: Marker): Marker {
        return marker
    }

    /**
     * Updates the two elevation views from a fetch result. An error shows a toast and leaves the
     * views as they were; data fills both values; no result or no data turns both into
     * tap-to-update prompts that fetch again. When the point is not within 10000 of the current
     * location by MapUtils.isWithinDistance, the gain stays tappable and opens the elevation
     * profile.
     */
    private fun updateElevationViews(activity: Activity, elev: TextView, elevGain: TextView, latLng: LatLng?, marker: Marker?, profile: ElevationResult?) {
        if (profile != null && profile.error != null) {
            val messageId = if (profile.error!!.trim().length != 0) profile.error!! else activity.getString(R.string.error_unknown)
            ToastHelper.showError(activity, messageId)
        } else if (profile != null && profile.elevations != null) {
            // elevations[1] and the difference elevations[1] - elevations[0] are multiplied by
            // 1000 before formatting, so 0.25 and 0.1 pass 250 and 150 to formatHeight.
            elev.text = StringUtils.formatHeight(MainActivity.unitNames, profile.elevations!![1] * 1000)
            elev.setTextColor(ColorHelper.getColor(activity, R.color.info))
            elev.setOnClickListener(null)

            val elevationGain = profile.elevations!![1] - profile.elevations!![0]
            elevGain.text = StringUtils.formatHeight(MainActivity.unitNames, elevationGain * 1000.0f)
            if (MapUtils.isWithinDistance(AppSettings.currentLocation, latLng, 10000)) {
                elevGain.setOnClickListener(null)
                elevGain.setTextColor(ColorHelper.getColor(activity, R.color.info))
            } else {
                elevGain.setTextColor(ColorHelper.getColor(activity, R.color.editable_value))
                elevGain.setOnClickListener { view -> requestElevationGain(latLng, activity, marker, view) }
            }
        } else {
            val touchToUpdate = activity.getString(R.string.text_touch_to_update)
            elev.text = touchToUpdate
            elev.setTextColor(ColorHelper.getColor(activity, R.color.editable_value))
            elev.setOnClickListener { view -> onElevationClick(activity, marker, latLng, elev, elevGain, view) }

            elevGain.text = touchToUpdate
            elevGain.setTextColor(ColorHelper.getColor(activity, R.color.editable_value))
            elevGain.setOnClickListener { view -> onElevationGainClick(activity, marker, latLng, elev, elevGain, view) }
        }
    }

    /**
     * Fetches elevations for the current location and latLng through ElevationManager and hands
     * the result to updateElevationViews when it arrives. googled is forwarded unchanged; both tap
     * handlers pass true.
     */
    fun requestElevation(activity: Activity, marker: Marker?, latLng: LatLng?, googled: Boolean, elev: TextView, elevGain: TextView) {
        ElevationManager.getInstance().fetchTwoElevations(activity, AppSettings.currentLocation, latLng, googled) { profile -> updateElevationViews(activity, elev, elevGain, latLng, marker, profile) }
    }

    private fun onElevationClick(activity: Activity, marker: Marker?, latLng: LatLng?, elev: TextView, elevGain: TextView, v: View) {
        requestElevation(activity, marker, latLng, true, elev, elevGain)
    }

    private fun onElevationGainClick(activity: Activity, marker: Marker?, latLng: LatLng?, elev: TextView, elevGain: TextView, v: View) {
        requestElevation(activity, marker, latLng, true, elev, elevGain)
    }

    private fun requestElevationGain(latLng: LatLng?, activity: Activity, marker: Marker?, v: View) {
        val currentLocation = AppSettings.currentLocation!!
        // both ends have elevation data: no sample count limit
        val inTown = ElevationAvailability.isValidLatLng(currentLocation) && ElevationAvailability.isValidLatLng(latLng!!)

        // -1 lifts the sample limit when both points pass ElevationAvailability.isValidLatLng;
        // otherwise MainActivity.elevationSamples caps it. The current location must be known, as
        // it is dereferenced here.
        ElevationManager.getInstance().requestSamples(AppSettings.currentLocation!!, latLng!!, if (inTown) -1 else MainActivity.elevationSamples, true) { profile -> openElevationEditor(activity, marker, profile) }
    }

    /**
     * Only an ElevationProfile is handled. An error is toasted but processing continues, so
     * samples still open the chart. Non-empty samples are simplified into path, set to forward
     * order and stored in AppSettings.elevationProfile before the activity starts, since the
     * intent carries only the chart type and the optional icon.
     */
    private fun openElevationEditor(activity: Activity, marker: Marker?, profile: ElevationResult?) {
        // open profile editor
        if (profile is ElevationProfile) {
            if (profile.error != null) {
                val messageId = if (profile.error!!.trim().length > 0) profile.error!! else activity.getString(R.string.error_unknown)
                ToastHelper.showError(activity, messageId)
            }

            val locations = profile.samples
            if (!locations.isEmpty()) {
                profile.path = ElevationAvailability.simplify(locations)
                profile.reversed = false
                AppSettings.elevationProfile = profile
                val elevationActivity = Intent(activity, ElevationActivity::class.java)
                elevationActivity.putExtra(ElevationActivity.chartTypeExtra, ElevationChartType.MarkerElevation.ordinal)
                if (marker != null) {
                    elevationActivity.putExtra(ElevationActivity.markerDrawableExtra, selectedIcon)
                }
                activity.startActivityForResult(elevationActivity, 1014)
            }
        }
    }

    /**
     * Opens the marker editor for a new or an existing marker with the matching title; returns
     * true in every case.
     */
    fun openMarkerEditor(activity: Activity, create: Boolean): Boolean {
        val intent = Intent(activity, MarkerActivity::class.java)
        val title = activity.resources.getString(if (create) R.string.title_add_marker else R.string.title_edit_marker)
        intent.putExtra("EXTRA_TITLE", title)
        intent.putExtra("EXTRA_MODE", create)
        activity.startActivityForResult(intent, 1013)
        return true
    }

    /**
     * Editor in multi-marker mode: EXTRA_MARKERS true and EXTRA_MODE false, with the same request
     * code as openMarkerEditor.
     */
    fun openMarkersEditor(activity: Activity): Boolean {
        val intent = Intent(activity, MarkerActivity::class.java)
        intent.putExtra("EXTRA_TITLE", activity.resources.getString(R.string.title_edit_markers))
        intent.putExtra("EXTRA_MODE", false)
        intent.putExtra("EXTRA_MARKERS", true)
        activity.startActivityForResult(intent, 1013)
        return true
    }

    /**
     * Lets the user pick a .obj file from the models folder. Without scoped storage the storage
     * permissions must already be granted, or a denial prompt is shown and false returned. An
     * empty folder gives a message naming the folder and false; otherwise the file picker starts
     * with reference passed through when given, and true is returned.
     */
    fun openModelPicker(activity: Activity, reference: String?): Boolean {
        if (!FileUtils.isScopedStorage()) {
            if (!MainActivity.instance.hasPermissions("android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_EXTERNAL_STORAGE")) {
                MainActivity.instance.promptPermissionDenied(R.string.message_storage_permission_denied)
                return false
            }
        }
        val modelsDir = FileUtils.getFolder(activity, "models")
        val modelsPath = modelsDir.absolutePath
        val models = FileUtils.listFiles(activity, modelsPath, ".obj")!!
        if (models.isEmpty()) {
            val missingMessage = activity.getString(R.string.message_obj_file_missing)
            val message = StringFormatter.format(missingMessage, FileUtils.getDisplayPath(activity, modelsDir.absolutePath)) + activity.getString(R.string.separator_space) + activity.getString(R.string.message_obj_file_missing_suggestion)
            DialogHelper.showMessage(activity, R.string.title_model, message, R.string.action_close)
            return false
        }

        val filesIntent = Intent(activity, DownloadFastAdapterActivity::class.java)
        filesIntent.putExtra("EXTRA_ALL_FILES", true)
        // The title reads reimport when a model is already loaded in the marker editor, load
        // otherwise.
        val isMapMode = MarkerActivity.isModelLoaded
        filesIntent.putExtra("EXTRA_TITLE", activity.getString(if (isMapMode) R.string.title_reimport_model else R.string.title_load_model))
        filesIntent.putExtra("EXTRA_SUB_TITLE", StringFormatter.format(activity.getString(R.string.message_long_press), activity.getString(R.string.title_model)))
        filesIntent.putExtra("EXTRA_FOLDER", modelsPath)
        filesIntent.putExtra("EXTRA_SUFFIX", ".obj")

        if (reference != null) {
            filesIntent.putExtra("EXTRA_REFERENCE", reference)
        }
        // Not 1022: the main screen reads that code as a marker file.
        activity.startActivityForResult(filesIntent, 1023)
        return true
    }

    // numbered markers (500-599) become general markers named after their number
    fun normalizeMarker(marker: Marker) {
        val icon = marker.icon
        if (icon in 500..599) {
            // Icon 500 becomes number 1, so 503 is 4: an empty name becomes "4", the name "Bridge"
            // becomes "4|Bridge", the name is shown, and the icon becomes 0. extractMarkerName
            // later shows just the number on the map.
            val num = marker.icon - 499
            val name = marker.name
            if (name == null || name.isEmpty()) {
                marker.name = "" + num
                marker.showName = true
            } else {
                marker.name = num.toString() + "|" + marker.name
                marker.showName = true
            }
            marker.icon = 0
        }

        // Negative icons are clamped to 0 so getColor and the band checks see a general icon.
        if (marker.icon < 0) {
            marker.icon = 0
        }
    }

    @Throws(IOException::class)
    fun getMtlPath(context: Context?, obj: String): String? {
        // Finds the material file named after mtllib in OBJ text: "mtllib  scene.mtl" yields
        // "scene", passed to FileUtils.findFile with the PFT/models folder and the .mtl suffix.
        // Returns null when there is no mtllib, no .mtl after it, or nothing between them; context
        // must be non-null once a name is found.
        var startPos = obj.indexOf("mtllib")
        if (startPos != -1) {
            val endPos = obj.indexOf(".mtl", startPos)
            if (endPos != -1) {
                startPos += "mtllib".length
                val mtlFile = obj.substring(startPos, endPos).trim()
                if (mtlFile.isNotEmpty()) {
                    return FileUtils.findFile(
                            context!!, "PFT/models", mtlFile, ".mtl")
                }
            }
        }
        return null
    }

    /**
     * Null when storage permissions are missing on devices without scoped storage; otherwise the
     * file FileUtils.getFile chooses in the pictures folder for suffix.
     */
    fun getPicturesFile(activity: Activity?, suffix: String): File? {
        if (!FileUtils.isScopedStorage() && !MainActivity.instance.hasPermissions("android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_EXTERNAL_STORAGE")) {
            return null
        }
        return FileUtils.getFile(FileUtils.getFolder(activity, "pictures"), suffix)
    }

    fun getPicturesDir(context: Context?): File {
        return FileUtils.getFolder(context, "pictures")
    }

    fun getTempDir(context: Context?): File {
        return FileUtils.getFolder(context, "temp")
    }

    /**
     * Same permission gate as getPicturesFile; the result is fileName inside the temp folder and
     * is not created here.
     */
    fun getTempFile(activity: Activity?, fileName: String): File? {
        if (!FileUtils.isScopedStorage() && !MainActivity.instance.hasPermissions("android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_EXTERNAL_STORAGE")) {
            return null
        }
        val folder = FileUtils.getFolder(activity, "temp")
        return File(folder.toString() + File.separator + fileName)
    }

    // drops a leading count from names like "3-name"
    fun parseFileBaseName(fileName: String): String {
        // Splits on every hyphen and drops trailing empty parts. One part is returned trimmed;
        // with more, a numeric first part is dropped and only the second part returned, so
        // "3-trip" gives "trip" and "3-a-b" gives "a". A non-numeric first part returns the whole
        // name, so "a-b" stays "a-b", and an empty name or "-" come back unchanged.
        val nonEmpty = Regex("-").split(fileName, 0).dropLastWhile { it.isEmpty() }

        if (nonEmpty.size == 1) {
            return nonEmpty.get(0).trim()
        }
        if (nonEmpty.size > 1) {
            val count = nonEmpty.get(0).trim()
            try {
                Integer.parseInt(count)
                return nonEmpty[1].trim()
            } catch (e: NumberFormatException) {
            }
        }

        return fileName
    }

    /**
     * Stores marker unless a nearby stored one already covers it. Stored markers within
     * GeoBounds.around are tried in order and the first that is equal, a duplicate or similar
     * wins: equal is returned as is, a duplicate absorbs the new marker through mergeInto, a
     * similar one only through mergeFields, and both are saved. null means the marker was saved as
     * new.
     */
    fun mergeWithExisting(marker: Marker): Marker? {
        val markers = DataManager.getMarkers(GeoBounds.around(marker.latitude, marker.longitude))
        for (another in markers) {
            if (marker == another) {
                return another
            }

            if (DuplicateDetector.isDuplicate(another, marker)) {
                mergeInto(another, marker)
                DataManager.save(another)
                return another
            }
            if (DuplicateDetector.isSimilar(another, marker)) {
                mergeFields(another, marker)
                DataManager.save(another)
                return another
            }
        }

        DataManager.save(marker)
        return null
    }

    /**
     * Reads a shared marker file (a path, or a name in the share folder) into the store, each marker
     * merged with a stored one at the same place, and gives the file's name without its suffix.
     */
    fun loadMarkerFile(file: String): String {
        // A relative name is resolved in the share folder for reading; each marker is normalized
        // before merging, so merging sees the general icon and the numbered name.
        val path = if (File(file).isAbsolute) file else File(FileUtils.getFolder(MainActivity.context, "share"), file).path
        for (marker in MarkerExporter.readFile(path)) {
            normalizeMarker(marker)
            mergeWithExisting(marker)
        }
        // The returned name comes from the argument, not the resolved path, and only a trailing
        // .mrk is removed: "trip.mrk" gives "trip", "trip.json" stays as is.
        return File(file).name.removeSuffix(".mrk")
    }

    @Throws(FileNotFoundException::class, UnsupportedEncodingException::class, JSONException::class)
    fun exportMarkers(context: Context, fileName: String, config: JSONObject) {
        // Writes the JSON indented by 4 spaces with the .mrk suffix under PFT/share and hands the
        // result to ClipboardHelper.shareFile; a null result from FileUtils.writeFile is reported
        // as a failed save. JSON and encoding errors are thrown to the caller, which
        // onSaveShareClick turns into a failed-save toast.
        val markerFileIndex = FileUtils.writeFile(context, "PFT/share", fileName, ".mrk", config.toString(4))
        if (markerFileIndex != null) {
            ClipboardHelper.shareFile(context, markerFileIndex)
        } else {
            ToastHelper.showError(context, context.resources.getString(R.string.toast_save_failed))
        }
    }
}

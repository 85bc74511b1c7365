/*
 * Routes results that come back to MainActivity to handlers chosen by request code. Each handler
 * updates shared state objects such as MainActivity.shared, EclipseState, StarsState,
 * CompassState, OfflineMaps and AirplaneState, then refreshes the time-control fragment, the
 * overlays or the map so the screen shows the new state. onActivityResult is the only public entry
 * point, and every private helper above it is reached only from its branches. Branches that handle
 * result lists read an index from "EXTRA_RESULT_INDEX" and often a type from "EXTRA_RESULT_TYPE",
 * and several of them apply the choice inside runInEphemerisSession or runInOverlaySession.
 * Handlers that read a picked image run directly, or are passed to askPermission as a callback
 * when storage permission can't be skipped.
 */
package com.dorvodor.photographertools.common

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.DocumentsContract
import android.util.Log
import catalog.EventLists
import com.planitphoto.photo.StringUtils
import com.dorvodor.photographertools.common.MarkerHelper as MarkerTypes
import com.dorvodor.photographertools.common.elevation.ElevationActivity
import com.dorvodor.photographertools.common.elevation.ElevationFiles
import com.dorvodor.photographertools.common.elevation.ElevationManager
import com.dorvodor.photographertools.common.list.ListUtils as ElevationProfile
import com.dorvodor.photographertools.common.list.ExposureValueListActivity
import app.location.LocationTracker
import celestial.CelestialEvent
import astro.ResultKeys
import model.DownloadItem
import elevation.ElevationAvailability
import ephemeris.AirplaneState
import app.ephemeris.CatalogStore
import ephemeris.CompassState
import ephemeris.EclipseState
import app.ephemeris.EphemerisFragment
import app.ephemeris.LandmarkStore
import ephemeris.LightMeterState
import app.ephemeris.SkyCache
import app.ephemeris.MapMode
import app.ephemeris.MeteorShowerSelection
import app.ephemeris.OfflineMaps
import app.ephemeris.OverlayController
import app.ephemeris.StarsState
import app.ephemeris.ResultType
import ephemeris.RocketTransitStore
import app.ephemeris.SeekerResults
import ephemeris.SelectionState
import app.ephemeris.SequenceState
import app.ephemeris.TideSearchResult
import app.ephemeris.TideSearchState
import ephemeris.geo.GeoPoint
import plan.PlanLoader
import app.util.CollectionUtils
import text.StringFormatter
import time.TimeUtils
import app.time.FileUtils
import app.time.NetworkUtils
import app.time.ToastHelper
import java.io.File
import java.util.Calendar

/**
 * Object to handle activity results.
 */
object ActivityResults {

    /**
     * Light value used when no value could be read.
     */
    private const val NO_LIGHT_VALUE = -20.0

    /**
     * Returns the file path for a marker file.
     */
    private fun markerFilePath(activity: MainActivity, name: String): String? {
        // Asks FileUtils for a new path named after name, in the "PFT/markers" folder with the
        // ".mrk" extension. Any exception from that call is turned into null, so the caller in the
        // 1008 branch must accept a null path.
        return try {
            FileUtils.getNewFilePath(activity, "PFT/markers", name, ".mrk")
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Imports a picture from a URI.
     */
    private fun importPicture(uri: Uri, activity: MainActivity) {
        // Saves the URI, and the file path resolved from it, in the shared state. When no client
        // name is set, the path is replaced below by one in the app's external "pictures" folder.
        val ms = MainActivity.shared
        ms.setPhotoUri(uri)
        ms.setPicturePath(FileUtils.getFilePath(activity, uri))
        if (ms.getClientName() == null) {
            val picturesDir = FileUtils.getExternalDir(activity.applicationContext, "pictures")
            // The file name is the document id of ms.getShareUri(), not of the uri argument. It is
            // joined to the pictures folder with the platform file separator.
            ms.setPicturePath(picturesDir.path + File.separator + DocumentsContract.getDocumentId(ms.getShareUri()))
        }
        // The title mode is closed only after the photo URI and path are stored, so whatever runs
        // next sees the new picture.
        activity.closeTitleMode()
    }

    /**
     * Applies an eclipse result selection.
     */
    private fun applyEclipseResult(intent: Intent, activity: MainActivity) {
        // Both extras default to -1 when missing. An index of -1 is not checked here before it is
        // used on the result list.
        val index = intent.getIntExtra("EXTRA_RESULT_INDEX", -1)
        val resultType = intent.getIntExtra("EXTRA_RESULT_TYPE", -1)
        // Only eclipse-type results are handled, and only when a cached result list exists. Any
        // other result type leaves all state as it was.
        if (resultType == ResultType.Eclipses.ordinal && EclipseState.getResults() != null) {
            val items = EclipseState.getResults()!!
            val item = items[index]
            val idxContainer = item[ResultKeys.indexKey()]
            val eclipseClz = item[ResultKeys.valueKey()]
            // The date may be missing. In that case the eclipse index is still applied, but the
            // current date is left unchanged.
            val eclipseDate = item[ResultKeys.dateKey()] as Calendar?
            if (idxContainer !is Int || eclipseClz !is Int)
                return
            // Class 0 selects a solar eclipse and resets the lunar index to -1, and class 1 does
            // the reverse. For example, the entry {index 3, class 1} gives solar -1 and lunar 3.
            // Any other Int class changes neither index, but the refreshes below still run.
            when (eclipseClz) {
                0 -> {
                    EclipseState.setSolarIndex(idxContainer)
                    EclipseState.setLunarIndex(-1)
                }
                1 -> {
                    EclipseState.setSolarIndex(-1)
                    EclipseState.setLunarIndex(idxContainer)
                }
            }
            // The fragment and the eclipse overlay are refreshed before the date is applied. The
            // date change then happens with the new selection already in place.
            val fragment = activity.getTimeControl()!!
            fragment.refreshAll()
            activity.showEclipseOverlay()
            activity.updateOverlayState()
            if (eclipseDate != null) {
                // The date is set inside an overlay session. Only its year, month and day are
                // copied, through applyCalendarDate.
                activity.runInOverlaySession {
                    applyCalendarDate(eclipseDate)
                }
            }
            // The time control is fetched again and its view updated after the date change, so the
            // shown date matches the one just set.
            val fragment2 = activity.getTimeControl()!!
            fragment2.updateView()
        }
    }

    /**
     * Applies a calendar date to the time model.
     */
    private fun applyCalendarDate(date: Calendar) {
        // Only the year, month and day fields are passed, so the time of day in the time model is
        // not changed. The month is passed as Calendar stores it, counting from zero.
        TimeUtils.setDate(
            date[Calendar.YEAR], date[Calendar.MONTH], date[Calendar.DAY_OF_MONTH])
    }

    /**
     * Applies a caption selection.
     */
    private fun applyCaption(caption: String, activity: MainActivity, gravity: String) {
        // In the 1008 branch the caption passed here is the temporary file path string. The
        // gravity value comes from the import callback and is handed to showMarkerFile.
        MainActivity.shared.setSelectedName(caption)
        activity.showMarkerFile(gravity)
    }

    /**
     * Reads a light meter from a URI.
     */
    private fun readLightMeterFromUri(activity: MainActivity, uri: Uri) {
        // readLightMeter is called with true. A return of NO_LIGHT_VALUE (-20.0) means no value
        // could be read. Only that failure case writes LightMeterState in this helper, and then a
        // warning toast is shown. A success shows an info toast only.
        val lightValue = activity.readLightMeter(uri, true)
        if (lightValue == NO_LIGHT_VALUE) {
            LightMeterState.setLightValue(NO_LIGHT_VALUE)
            val message = activity.getResources().getString(R.string.toast_light_meter_no_attributes)
            ToastHelper.showWarning(activity, message)
        } else {
            val message = activity.getResources().getString(R.string.toast_light_meter_reflected_success)
            ToastHelper.showInfo(activity, message)
        }
    }

    /**
     * Applies a finder result selection.
     */
    private fun selectFinderResult(index: Int, finderResult: SeekerResults) {
        // The index is stored even when the entry carries no time. The time key, when present,
        // holds a Long time and becomes the current time.
        CompassState.setSelectedIndex(index)
        // The result list and its entry are asserted non-null, and the caller has already checked
        // that the index is in bounds. A time value that is not a Long would make the cast throw.
        val container = finderResult.results()!![index]!!
        val version = container[ResultKeys.timeKey()]
        if (version != null)
            TimeUtils.setTime(version as Long, false)
    }

    /**
     * Applies a sequence result selection.
     */
    private fun selectSequenceResult(index: Int) {
        // Works like selectFinderResult, but the index goes into SequenceState and the entries
        // come from SequenceState.list, which the caller has checked for null and bounds.
        SequenceState.setIndex(index)
        val container = SequenceState.list!![index]
        val version = container[ResultKeys.timeKey()]
        if (version != null)
            TimeUtils.setTime(version as Long, false)
    }

    /**
     * Applies a Milky Way seeker result selection.
     */
    private fun selectMilkyWayResult(index: Int, milkyWaySeekerResult: SeekerResults) {
        // Works the same way for the Milky Way seeker. The index is stored in
        // SkyCache.selectedIndex before the entry is read.
        SkyCache.selectedIndex = index
        val container = milkyWaySeekerResult.results()!![index]!!
        val version = container[ResultKeys.timeKey()]
        if (version != null)
            TimeUtils.setTime(version as Long, false)
    }

    /**
     * Applies a tide result selection.
     */
    private fun selectTideResult(index: Int, tideSearchResult: TideSearchResult) {
        // Works the same way for tides. The results field is the summarized list that the 1012
        // branch builds from the tides just before this runs.
        TideSearchState.selectedIndex = index
        val container = tideSearchResult.results!![index]!!
        val version = container[ResultKeys.timeKey()]
        if (version != null)
            TimeUtils.setTime(version as Long, false)
    }

    /**
     * Applies a stars result selection.
     */
    private fun applyStarsResult(intent: Intent, activity: MainActivity) {
        // Both extras default to -1 when missing. The index is checked against the matching list
        // in each branch below.
        val index = intent.getIntExtra("EXTRA_RESULT_INDEX", -1)
        val resultType = intent.getIntExtra("EXTRA_RESULT_TYPE", -1)
        if (resultType == ResultType.Stars.ordinal) {
            var catalog = StarsState.getCatalog()
            // When no catalog is cached, the stars are loaded from the application context. The
            // loaded catalog is used only within this call.
            if (catalog == null) {
                catalog = EphemerisFragment.loadStars(PlanItApp.getContext())
            }
            val eventList = EventLists.toList(catalog)
            // An index out of range leaves the selected event as it was. The star update and the
            // visibility flags below still run.
            if (eventList != null && index >= 0 && index < eventList.size) {
                val defaultEvents = StarsState.defaultEvents()
                StarsState.setSelectedEvent(eventList[index][ResultKeys.starKey()] as CelestialEvent?)
                if (StarsState.isAutoMode()) {
                    // In auto mode the bright flag is true only when the selected event is the
                    // very same object (===) as the first or second default event, not just an
                    // equal one. This needs defaultEvents to hold at least two entries.
                    StarsState.setBright(StarsState.getSelectedEvent() === defaultEvents[0] || StarsState.getSelectedEvent() === defaultEvents[1])
                }
            }
            // Stars are recomputed for the current location and time, and then the activity's
            // show-stars and label flags are set from StarsState.
            StarsState.update(LocationTracker.currentLocation, TimeUtils.getCalendar())
            activity.setStarsVisible(StarsState.getShowStars())
            activity.setShowLabelsAlt(StarsState.getShowLabels())
        } else if (resultType == ResultType.MeteorShower.ordinal) {
            // A meteor shower is selected only for an index inside the catalog list. The ephemeris
            // is refreshed only in that case.
            val meteorShowerList = CatalogStore.getInstance().getMeteorShowers()
            if (index >= 0 && index < meteorShowerList.size) {
                MeteorShowerSelection.setSelectedShower(meteorShowerList[index])
                MeteorShowerSelection.setSelectedIndex(index)
                val fragment = activity.getTimeControl()!!
                fragment.refreshEphemeris()
            }
        }
    }

    /**
     * Handles activity results for the activity.
     */
    fun onActivityResult(activity: MainActivity, requestCode: Int, resultCode: Int, intent: Intent?) {
        // Following is switched off for every result, before any branch runs.
        activity.setFollowing(false)

        // Every request code except 1003 reapplies the language from the default preferences. Code
        // 1003 calls applyPreferences instead.
        if (requestCode != 1003) {
            activity.applyLanguage(activity.getDefaultPreferences())
        }

        when (requestCode) {
            1003 -> {
                activity.applyPreferences()
            }
            1004 -> {
                // The grid flag and camera mode are cleared whatever the result code. On RESULT_OK
                // with a picture that loads, the field of view is updated, a picture is created
                // for the client name and stored as pictureZ, labels are hidden and the viewfinder
                // is shown. Otherwise routes are hidden and pictureZ is cleared, the same as on
                // cancel.
                val ms = MainActivity.shared
                ms.setShowGridFlag(false)
                activity.setCameraMode(false)
                if (resultCode == Activity.RESULT_OK) {
                    if (!activity.loadPicture(true)) {
                        ms.setShowRoutes(false)
                        ms.setPictureZ(null)
                    } else {
                        activity.updateFieldOfView()
                        val ps = activity.createPicture(ms.getClientName())
                        ms.setPictureZ(ps)
                        ms.setShowLabels(false)
                        activity.setViewfinderShown(true)
                        activity.updateTitle(true)
                    }
                } else {
                    ms.setShowRoutes(false)
                    ms.setPictureZ(null)
                }
            }
            1005 -> {
                if (resultCode == Activity.RESULT_OK) {
                    // A result with no data URI does nothing.
                    val uri = intent?.data
                    uri?.let {
                        // The import is wrapped in a lambda so it can run now, or later as the
                        // askPermission callback with code 2000.
                        val fun_import_picture = { importPicture(it, activity) }
                        // The import runs at once when the storage permission can be skipped.
                        // Otherwise it asks for READ_EXTERNAL_STORAGE below API level TIRAMISU,
                        // and for READ_MEDIA_IMAGES from TIRAMISU on.
                        if (NetworkUtils.canSkipStoragePermission(activity)) {
                            fun_import_picture()
                        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU && !NetworkUtils.canSkipStoragePermission(activity)) {
                            activity.askPermission(2000, fun_import_picture, Manifest.permission.READ_EXTERNAL_STORAGE)
                        } else {
                            activity.askPermission(2000, fun_import_picture, Manifest.permission.READ_MEDIA_IMAGES)
                        }
                    }
                }
            }
            1007 -> {
                if (resultCode == Activity.RESULT_OK && intent != null) {
                    // The plan id defaults to -1. A plan is loaded and opened only when its id
                    // differs from the current plan's id, so picking the open plan again does
                    // nothing.
                    val importedPlanId = intent.getLongExtra("EXTRA_PLAN_ID", -1L)
                    if (importedPlanId != -1L && importedPlanId != PlanManager.currentPlan.getId()) {
                        val importedPlan = PlanLoader.loadPlan(importedPlanId)
                        activity.openPlan(importedPlan)
                    }
                }
            }
            1008 -> {
                if (resultCode == Activity.RESULT_OK && intent != null) {
                    val tempfile = intent.getStringExtra("EXTRA_FILE")
                    if (tempfile != null) {
                        // importFile receives two callbacks. The first turns a name into a marker
                        // path through markerFilePath and may yield null. The second takes a
                        // gravity string and passes the temporary file path to applyCaption.
                        FileUtils.importFile(
                            tempfile,
                            { name -> markerFilePath(activity, name) },
                            { gravity -> applyCaption(tempfile, activity, gravity) }
                        )
                    }
                }
            }
            1022 -> {
                if (resultCode == Activity.RESULT_OK && intent != null) {
                    val file = intent.getStringExtra("EXTRA_FILE")
                    if (file != null) {
                        // The name returned by loadMarkerFile is used both as the selected name
                        // and as the argument to showMarkerFile.
                        val markerName = MarkerTypes.loadMarkerFile(file)
                        MainActivity.shared.setSelectedName(markerName)
                        activity.showMarkerFile(markerName)
                    }
                }
            }
            // The permission choice works as in 1005, with the API level test reversed but the
            // same outcome. A cancel stores NO_LIGHT_VALUE. The ephemeris refresh below runs in
            // every case, right after askPermission returns, whether or not the callback has run
            // yet.
            1011 -> {
                if (resultCode == Activity.RESULT_OK) {
                    val uri = intent?.data
                    uri?.let {
                        val fun_read_light_meter = { readLightMeterFromUri(activity, it) }
                        if (NetworkUtils.canSkipStoragePermission(activity)) {
                            fun_read_light_meter()
                        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                            activity.askPermission(2000, fun_read_light_meter, Manifest.permission.READ_MEDIA_IMAGES)
                        } else {
                            activity.askPermission(2000, fun_read_light_meter, Manifest.permission.READ_EXTERNAL_STORAGE)
                        }
                    }
                } else {
                    LightMeterState.setLightValue(NO_LIGHT_VALUE)
                }
                val fragment = activity.getTimeControl()!!

                fragment.refreshEphemeris()
            }
            1010 -> {
                // The value starts as the NO_LIGHT_VALUE marker, so a cancel stores -20.0. On
                // RESULT_OK the value read from the data URI is stored, which may be null, and the
                // info toast appears only when a real value was read.
                var lightValue = NO_LIGHT_VALUE
                if (resultCode == Activity.RESULT_OK) {
                    lightValue = activity.readLightMeter(intent?.data, false)
                    if (lightValue != NO_LIGHT_VALUE) {
                        val message = activity.getResources().getString(R.string.toast_light_meter_reflected_success)
                        ToastHelper.showInfo(activity, message)
                    }
                    LightMeterState.setLightValue(lightValue)
                } else {
                    LightMeterState.setLightValue(lightValue)
                }

                val ms = MainActivity.shared
                // When a picture path is set, that file is deleted if it exists, the target
                // picture path is cleared and the ephemeris is refreshed. The picture path itself
                // is left as it was.
                if (ms.getPicturePath() != null) {
                    val f = File(ms.getPicturePath()!!)
                    if (f.exists()) {
                        f.delete()
                    }
                    ms.setTargetPicturePath(null)
                    val fragment = activity.getTimeControl()!!

                    fragment.refreshEphemeris()
                }
            }
            1024 -> {
                if (resultCode == Activity.RESULT_OK && intent != null) {
                    // The exposure list is rebuilt through getExposureValues and toItems so the
                    // returned index points into the same list that was shown. The "ev_value"
                    // string is applied only when present.
                    val item = intent.getIntExtra("EXTRA_RESULT_INDEX", -1)
                    val evs = ExposureValueListActivity.getExposureValues(activity)
                    val map = ExposureValueListActivity.toItems(evs, null)
                    val params = map[item]
                    val ev = params["ev_value"] as String?
                    ev?.let {
                        CameraSettingsDialogs.applyKnownExposureValue(activity, it)
                    }
                }
            }
            1028 -> {
                // Clears the selection and refreshes the views whatever the result code.
                SelectionState.setSelection(null)
                activity.updateSelection()
                val fragment = activity.getTimeControl()!!
                fragment.refreshEphemeris()
                val fragment2 = activity.getTimeControl()!!
                fragment2.updateView()
            }
            7000 -> {
                // The index is -1 when the extra or the intent is missing. getOrNull turns -1 or
                // any index out of range into null, so nothing changes in those cases.
                val index = intent?.getIntExtra("EXTRA_RESULT_INDEX", -1) ?: -1
                if (AirplaneState.getSearchResult() != null) {
                    // The filtered result is rebuilt from the current search result before the
                    // aircraft list is read. The index is used against that list.
                    AirplaneState.setFilteredResult(AirplaneState.filter(AirplaneState.getSearchResult()))
                    val aircraftList = AirplaneState.getAircraftList()!!
                    val aircraft = aircraftList.getOrNull(index)
                    if (aircraft != null) {
                        AirplaneState.setSelectedHex(aircraft.hex)
                        AirplaneState.setTracking(false)
                        // Moves the camera on the shared instance, not on the activity parameter.
                        // Latitude and longitude are asserted non-null, then the airplane
                        // overlay's overlays and views are refreshed in that order.
                        val mainActivity = MainActivity.shared.getInstance()
                        val latitude = aircraft.latitude!!
                        val longitude = aircraft.longitude!!
                        mainActivity.moveCamera(GeoPoint(latitude, longitude))
                        MainActivity.shared.getInstance().getTimeControl()!!.getAirplaneOverlay().refreshOverlays()
                        MainActivity.shared.getInstance().getTimeControl()!!.getAirplaneOverlay().refreshViews()
                    }
                }
            }
            1050, 1051 -> {
                // Both request codes only refresh the info panel.
                val fragment = activity.getTimeControl()!!
                fragment.getInfoPanel().refresh()
            }
            4001 -> {
                if (resultCode == Activity.RESULT_OK && intent != null) {
                    intent.data?.let { uri ->
                        try {
                            // The whole stream is read as text and passed to importFromUri
                            // together with the URI. When openInputStream returns null, nothing
                            // happens. Any exception shows its localized message as an error
                            // toast, if it has one, and is logged with the tag "Rocket".
                            activity.contentResolver.openInputStream(uri)?.use { inputStream ->
                                val text = inputStream.bufferedReader().use { it.readText() }
                                activity.importFromUri(uri, text)
                            }
                        } catch (e: Exception) {
                            e.localizedMessage?.let { message ->
                                ToastHelper.showError(activity, message)
                            }
                            Log.e("Rocket", Log.getStackTraceString(e))
                        }
                    }
                }
            }
            4002 -> {
                if (resultCode == Activity.RESULT_OK && intent != null) {
                    intent.data?.let { uri ->
                        try {
                            // Same as 4001, except that the text is passed to importFromUri2.
                            activity.contentResolver.openInputStream(uri)?.use { inputStream ->
                                val text = inputStream.bufferedReader().use { it.readText() }
                                activity.importFromUri2(uri, text)
                            }
                        } catch (e: Exception) {
                            e.localizedMessage?.let { message ->
                                ToastHelper.showError(activity, message)
                            }
                            Log.e("Rocket", Log.getStackTraceString(e))
                        }
                    }
                }
            }
            1009 -> {
                // Markers and the location marker are removed first. The result code is then
                // passed to handleMenuItem as a menu item id.
                activity.clearMarkers()
                activity.removeLocationMarker()
                activity.handleMenuItem(resultCode)
            }
            1013 -> {
                // The menu item runs before the title is updated, so the title shows its effect.
                activity.handleMenuItem(resultCode)
                activity.updateTitle(true)
            }
            6001 -> {
                if (resultCode == Activity.RESULT_OK) {
                    // The tags string comes from "EXTRA_TAGS" and is split by
                    // StringUtils.splitList. A missing or empty string does nothing.
                    val jsonTags = intent?.getStringExtra("EXTRA_TAGS")
                    if (!jsonTags.isNullOrEmpty()) {
                        val tags = StringUtils.splitList(jsonTags)
                        val nonEmptyTags = ArrayList<String>()
                        for (tag in tags) {
                            // Each tag is removed before it is added, so it appears once, at the
                            // place of its last occurrence. For example, [a, b, a] becomes [b, a].
                            nonEmptyTags.remove(tag)
                            nonEmptyTags.add(tag)
                        }

                        val allMarkers = MainActivity.shared.getSelectedMarkers()
                        // Every selected marker gets the full tag list and is saved on its own.
                        allMarkers.forEach {
                            it.addTags(nonEmptyTags)
                            MarkerTypes.saveMarker(activity, it)
                        }

                        val messageTemplate = activity.getString(R.string.message_tags_added)
                        // The counts are passed as strings. For example, 2 tags on 5 markers fills
                        // the template with "2" and "5".
                        val message = StringFormatter.format(messageTemplate, "" + nonEmptyTags.size, "" + allMarkers.size)
                        ToastHelper.showInfo(activity, message)
                    }
                }
            }
            6000 -> {
                // Does the same as 1009, then runs the telephony hook when the module is present.
                // Finally it refreshes marker visibility on the map, which is asserted non-null.
                activity.clearMarkers()
                activity.removeLocationMarker()
                activity.handleMenuItem(resultCode)
                if (MainActivity.shared.hasTelephonyModule()) {
                    activity.onTelephonyChanged()
                }
                MarkerVisibilityHelper.refreshMarkerVisibility(MainActivity.shared.getMap()!!)
            }
            1014 -> {
                // Any nonzero result code with an intent redraws the overlay. A marker is added
                // only for ElevationActivity.resultCode with both coordinates different from -1.0,
                // because -1.0 is the default for a missing extra.
                if (resultCode != 0 && intent != null) {
                    val supportOverlay = activity.overlayView!!
                    supportOverlay.invalidate()
                    if (resultCode == ElevationActivity.resultCode) {
                        val latitude = intent.getDoubleExtra(ElevationActivity.latExtra, -1.0)
                        val longitude = intent.getDoubleExtra(ElevationActivity.lngExtra, -1.0)
                        if (latitude != -1.0 && longitude != -1.0) {
                            activity.addMarker(latitude, longitude, null, true)
                        }
                    }
                }
            }
            1015 -> {
                // The stars or meteor-shower choice is applied inside an ephemeris session.
                if (resultCode == Activity.RESULT_OK && intent != null) {
                    activity.runInEphemerisSession {
                        applyStarsResult(intent, activity)
                    }
                }
            }
            1016 -> {
                // The eclipse choice is applied inside an ephemeris session, and
                // applyEclipseResult opens its own overlay session for the date.
                if (resultCode == Activity.RESULT_OK && intent != null) {
                    activity.runInEphemerisSession {
                        applyEclipseResult(intent, activity)
                    }
                }
            }
            1017 -> if (resultCode == Activity.RESULT_OK) {
                // The map sources are stored in groups of three. Index i uses entries 3i, 3i+1 and
                // 3i+2; for example, index 2 uses entries 6, 7 and 8. The first of the three
                // becomes the selected source, and all three are stored in that order as the
                // source parts.
                val index = intent?.getIntExtra("EXTRA_RESULT_INDEX", -1) ?: -1
                val offlineMaps = OfflineMaps.getMapSources()
                if (offlineMaps.isNotEmpty()) {
                    val offlineMap3 = offlineMaps[index * 3]
                    OfflineMaps.setSelectedSource(offlineMap3)
                    val offlineMap2 = offlineMaps[index * 3 + 1]
                    val offlineMap1 = offlineMaps[index * 3 + 2]
                    OfflineMaps.setSourceParts(arrayOf(offlineMap3, offlineMap2, offlineMap1))
                    // The overlay source is cleared before the map layers are updated and the
                    // ephemeris refreshed.
                    OfflineMaps.setOverlaySource(null)
                    activity.updateMapLayers()
                    val fragment = activity.getTimeControl()!!

                    fragment.refreshEphemeris()
                }
            }
            1018 -> if ((resultCode == Activity.RESULT_OK) && (intent != null)) {
                val index = intent.getIntExtra("EXTRA_RESULT_INDEX", -1)
                val resultType = intent.getIntExtra("EXTRA_RESULT_TYPE", -1)
                // The type is compared with MapMode.getAltitudeResultType() rather than a
                // ResultType ordinal. The name key holds an ElevationAvailability whose time()
                // updates the quota, and the ephemeris is refreshed even when that value is null.
                if (resultType == MapMode.getAltitudeResultType() && OfflineMaps.getAltitudeResults() != null) {
                    val results = OfflineMaps.getAltitudeResults()!!
                    val result = results[index]
                    val a = result[ResultKeys.nameKey()] as ElevationAvailability?
                    if (a != null) {
                        activity.refreshElevationQuota(a.time())
                    }
                    val fragment = activity.getTimeControl()!!
                    fragment.refreshEphemeris()
                }
            }
            1012 -> {
                // The summaries for finder, Milky Way, tide and landmark results are rebuilt for
                // every result code, before the selection is checked. A cancel still leaves them
                // up to date. The tide results field is replaced with a summary of the tides.
                val finderResult = CompassState.getFinderResult()
                finderResult.setSummary(ElevationProfile.summarize(finderResult.transits()))
                val eventResult = SkyCache.transits
                eventResult.setSummary(ElevationProfile.summarize(eventResult.transits()))
                val tideResult = TideSearchState.result
                tideResult.results = ElevationProfile.summarize(tideResult.tides)
                val landmarkResult = LandmarkStore.result
                if (landmarkResult != null) {
                    landmarkResult.setSummary(ElevationProfile.summarize(landmarkResult.transits()))
                }
                if (resultCode == Activity.RESULT_OK && intent != null) {
                    val index = intent.getIntExtra("EXTRA_RESULT_INDEX", -1)
                    val resultType = intent.getIntExtra("EXTRA_RESULT_TYPE", -1)
                    // For Finder, the lock only blocks the time change, and clearSelection still
                    // runs when the activity is locked. For Sequence, Milky Way and Tide, the lock
                    // is part of the outer condition, so a locked activity leaves both the
                    // selection and the time untouched.
                    if (resultType == ResultType.Finder.ordinal) {
                        if (finderResult.results() != null && index >= 0 && index < finderResult.results()!!.size) {
                            if (!activity.isLocked()) {
                                activity.runInEphemerisSession {
                                    selectFinderResult(index, finderResult)
                                }
                            }
                            EphemerisFragment.clearSelection()
                        }
                    } else if (resultType == ResultType.Sequence.ordinal) {
                        if (SequenceState.list != null && index >= 0 && index < SequenceState.list!!.size && !activity.isLocked()) {
                            activity.runInEphemerisSession {
                                selectSequenceResult(index)
                            }
                            EphemerisFragment.clearSelection()
                        }
                    } else if (resultType == ResultType.MilkyWaySeeker.ordinal) {
                        if ((eventResult.results() != null) && (index >= 0) && (index < eventResult.results()!!.size) && !activity.isLocked()) {
                            activity.runInEphemerisSession {
                                selectMilkyWayResult(index, eventResult)
                            }
                            EphemerisFragment.clearSelection()
                        }
                    } else if (resultType == ResultType.TideSearch.ordinal) {
                        if ((tideResult.results != null) && (index >= 0) && (index < tideResult.results!!.size) && !activity.isLocked()) {
                            activity.runInEphemerisSession {
                                selectTideResult(index, tideResult)
                            }
                            EphemerisFragment.clearSelection()
                        }
                    } else if (resultType == ResultType.Alignment.ordinal) {
                        val transitResult = RocketTransitStore.getResult()
                        // Alignment and landmark results are handed to
                        // RocketTransitStore.selectResult and OverlayController.selectLandmark.
                        // Neither of them calls clearSelection here.
                        if (transitResult != null && index >= 0 && index < transitResult.getItems()!!.size && !activity.isLocked()) {
                            val fragment = activity.getTimeControl()!!
                            RocketTransitStore.selectResult(index, fragment)
                        }
                    } else if (resultType == MapMode.getLandmarkResultType()) {
                        val currentLandmarkResult = LandmarkStore.result
                        if (currentLandmarkResult != null && index >= 0 && index < currentLandmarkResult.results()!!.size && !activity.isLocked()) {
                            OverlayController.selectLandmark(MainActivity.shared.getInstance(), index)
                        }
                    }
                }
            }
            1021 -> {
                // With "EXTRA_FILES", each file name is turned into a grid point, and names
                // without a point are skipped. The point's x is the longitude index and y the
                // latitude index, and computeKey builds the item key from them. The downloaded
                // items are then registered in a single call.
                val fileNames = intent?.getStringArrayExtra("EXTRA_FILES")
                if (fileNames != null) {
                    val downloadedItems = ArrayList<DownloadItem>()
                    for (fileName in fileNames) {
                        val gridPoint = ElevationManager.getInstance().getPoint(fileName)
                        if (gridPoint != null) {
                            val lonIndex = gridPoint.x
                            val latIndex = gridPoint.y
                            val i = ElevationManager.getInstance().computeKey(gridPoint.x.toDouble(), gridPoint.y.toDouble())
                            downloadedItems.add(DownloadItem(fileName, "", lonIndex, latIndex, i))
                        }
                    }
                    ElevationFiles.addDownloaded(activity, downloadedItems)
                }
                else {
                    // "EXTRA_FILE" selects the fallback. Null, which includes a null intent,
                    // resets the state and shows the elevation info. An empty string shows and
                    // refreshes the map. Any other value shows the map and moves to the elevation
                    // point it names.
                    val placeTarget = intent?.getStringExtra("EXTRA_FILE")
                    if (placeTarget == null) {
                        activity.resetState()
                        activity.showElevationInfo(MainActivity.shared.isSettingT5())
                    } else if (placeTarget.isEmpty()) {
                        activity.showMap()
                        activity.refreshMap()
                    } else {
                        activity.showMap()
                        MainActivity.shared.moveToElevationPoint(placeTarget)
                    }
                }
            }
        }
    }
}

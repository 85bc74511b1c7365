package com.dorvodor.photographertools.common

import com.dorvodor.photographertools.common.elevation.ElevationDownloader
import com.dorvodor.photographertools.common.elevation.ElevationManager
import com.dorvodor.photographertools.common.elevation.GoogleElevationProvider
import terrain.ElevationProvider
import map.MapFragment
import android.app.Activity
import androidx.appcompat.widget.Toolbar
import app.drawer.DrawerController
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Bundle
import android.preference.PreferenceManager
import android.view.View
import android.view.inputmethod.InputMethodManager
import app.ephemeris.EphemerisFragment
import astro.TiltCalculator
import app.location.BaseMapLayer
import app.location.CameraController
import app.time.DialogHelper
import app.ephemeris.LayerSettings
import app.admin.ModelImportTask
import app.time.FileUtils
import app.time.ToastHelper
import app.time.NetworkUtils
import com.planitphoto.photo.entity.Plan
import data.DataManager
import app.admin.ParseUtils
import com.dorvodor.photographertools.common.elevation.NetworkSwitch
import app.location.LocationTracker
import app.location.MapController
import app.time.AppStoreHelper
import app.location.MarkerNavigator
import app.location.OfflineMapProvider
import app.ephemeris.StarsState
import com.dorvodor.photographertools.common.simulate.StarsLayer
import com.dorvodor.photographertools.common.simulate.StreetViewViewFinder
import settings.AppSettings
import com.planitphoto.photo.entity.Marker
import com.planitphoto.photo.StringUtils
import constants.GeoConstants
import ephemeris.ExposureSettings
import ephemeris.LightMeterState
import purchase.ProductInfo
import ephemeris.geo.GeoPoint
import java.io.File
import java.util.Calendar
import java.util.Collections
import java.util.concurrent.CopyOnWriteArrayList
import java.util.Locale
import text.StringFormatter
import time.TimeUtils
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The main screen: the map under a toolbar, with the navigation drawer. An edition subclasses it
 * and supplies its map engines, privacy notice, payment channel and names.
 *
 * The companion holds the state shared with the rest of the app. Callers reach it as
 * MainActivity.X, MainActivity.shared.X and MainActivity.Companion.X, and reach the running
 * activity and some settings under several names.
 */
abstract class MainActivity : BaseActivity(), app.ephemeris.LookoutContainer {
    // What runs once the privacy notice is answered; set while the notice is shown.
    private var privacyAction: (() -> Unit)? = null

    /** True once the map engine reports its map loaded. */
    var isMapInitialized = false
        private set

    @get:JvmName("defaultPreferencesValue")
    val defaultPreferences: SharedPreferences
        get() = PreferenceManager.getDefaultSharedPreferences(this)

    fun getDefaultPreferences(): SharedPreferences = defaultPreferences

    /** Hands the answer to the privacy notice to the edition's map engines. */
    abstract fun setPrivacyAgreed(agreed: Boolean)

    abstract fun getFileProviderAuthority(): String

    /** The activity that shows the privacy notice; it answers RESULT_OK when the user agrees. */
    abstract fun getPrivacyActivityClazz(): Class<*>

    abstract fun isProviderAllowed(map: String): Boolean

    abstract fun getAppNameRes(): Int

    /** The map engine of the given provider name. */
    abstract fun createMapProvider(map: String): MapController

    abstract fun createPlaceProvider(map: String): CameraController

    abstract fun isMapProviderMatch(controller: MapController?, map: String): Boolean

    /** Buys the upgrade through the edition's payment channel. */
    abstract fun onUpgradeResult(context: Context, upgrade: ProductInfo)

    abstract fun clearDownloadedData(context: Context?)

    abstract fun getPurchaseTitle(): Int

    abstract fun getPayChannel(): String

    abstract fun getMapProviders(): List<String>

    abstract fun getMapTypeLimit(): Int

    abstract fun getViewMode2(): Int

    abstract fun getSecondaryName(): String

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        instance = this
        LocationTracker.addLocationListener(followListener)
        startLicenceCheck(savedInstanceState)
    }

    /** Writes the default value of every setting that has none yet. */
    open fun initDefaultPreferences() {
        for (settings in SETTINGS) {
            PreferenceManager.setDefaultValues(this, settings, true)
        }
    }

    /** Reads the stored settings into the shared state. */
    fun loadPreferences() {
        val preferences = defaultPreferences
        preferences.getString("mapProvider3", null)?.let { mapConfig.setMapProvider(it) }
        if (preferences.contains("googleTiles")) {
            mapConfig.setGoogleTiles(preferences.getBoolean("googleTiles", true))
        }
        if (preferences.contains("geovisearthTiles")) {
            mapConfig.setGeovisearthTiles(preferences.getBoolean("geovisearthTiles", false))
        }
        preferences.getString("preferredServerLocation2", null)?.toIntOrNull()?.let { preferredServerLocation = it }
        mapConfig.setMapType(preferences.getInt("mapType", 0))
        StringUtils.setImperialUnits(preferences.getBoolean("unit", false))
        app.ephemeris.AppPreferences.showSunMoonTrack = preferences.getBoolean("showSunMoonTrack", true)
        app.ephemeris.AppPreferences.showSunMoonTrackOnMap = preferences.getBoolean("showSunMoonTrackOnMap", true)
    }

    /**
     * Records the answer to the privacy notice and hands it to the map engines. An agreement
     * stores the notice's revision; a refusal clears it, so the notice shows again next time.
     */
    fun markPrivacyShown(agreed: Boolean) {
        defaultPreferences.edit().putInt("showPrivacy", if (agreed) PRIVACY_REVISION else 0).apply()
        setPrivacyAgreed(agreed)
    }

    private fun showPrivacyNotice() {
        startActivityForResult(Intent(this, getPrivacyActivityClazz()), REQUEST_PRIVACY)
    }

    private fun onPrivacyAnswered(agreed: Boolean) {
        markPrivacyShown(agreed)
        val action = privacyAction
        privacyAction = null
        action?.invoke()
    }

    /** Forgets the signed-in user on this device. */
    fun clearSession(activity: MainActivity) {
        ParseUtils.setCurrentUser(null)
    }

    /** Starts the map engine chosen in the settings, in the map container; the new map shows no markers yet. */
    private fun initMap(bundle: Bundle?) {
        mVisibleMarkers.clear()
        val controller = createMapProvider(mapConfig.getMapProvider() ?: "")
        map = controller
        controller.initialize(this, bundle, { isMapInitialized = true; overlayView?.invalidate(); controller.setPadding(null, { onMapIdle() }, null, null); applyMapType(controller); setMapTouches(controller) },
            null, { MarkerHelper.saveMarker(this, it) })
    }

    /** The base map chosen last (its index, setting "mapType") shows again once the map has loaded. */
    private fun applyMapType(controller: MapController) {
        if (controller.getBaseMap() == null) controller.getMapProviders().getOrNull(mapConfig.getMapType())?.let { controller.setInfoWindow(it) }
    }

    /** The menu's map types: the engine's base maps by name; the chosen one shows and its index is kept for the next start. */
    fun chooseMapType() {
        val layers = map?.getMapProviders() ?: return
        DialogHelper.showChoiceDialog(this, layers.map { it.name }.toTypedArray(), R.string.menu_map_type, { which ->
            map?.setInfoWindow(layers[which])
            mapConfig.setMapType(which)
            defaultPreferences.edit().putInt("mapType", which).apply()
        }, R.string.action_close)
    }

    /**
     * The map's touches: a tap, or a tap on one of the map's places, makes that point the location
     * the panels use; a tap on a marker selects it; a long press opens a new marker there in the
     * marker editor.
     */
    private fun setMapTouches(controller: MapController) {
        controller.setCallbacks({ LocationTracker.updateLocation(it, app.location.TargetType.Map) }, { LocationTracker.updateLocation(it.position, app.location.TargetType.POI) })
        controller.setOnCameraChangeListener { marker ->
            if (marker != null && marker.key == currentMarker?.key) MarkerHelper.openMarkerEditor(this, false) else marker?.let { selectMarker(it) }
        }
        controller.setOnMapLongPressListener { point ->
            MarkerActivity.newMarkerPoint = point
            MarkerHelper.openMarkerEditor(this, true)
        }
    }

    /**
     * A marker tapped on the map (a tap on the selected one opens it in the marker editor) or chosen
     * in the markers list becomes the selected one, the one selected before it the second
     * (MarkerSelection).
     */
    fun selectMarker(marker: Marker) {
        if (marker.key != currentMarker?.key) MarkerSelection.secondMarker = MarkerSelection.firstMarker
        MarkerSelection.firstMarker = marker
        currentMarker = marker
        MarkerSelection.refreshFirstMarker()
        MarkerSelection.refreshSecondMarker()
    }

    /** Shows the map (the drawer's map row). */
    fun showMap() {
        findViewById<View>(R.id.map).visibility = View.VISIBLE
        map?.onShow(this)
    }

    /**
     * The light meter's EV (at ISO 100) read from the EXIF exposure of a photo: one picked from
     * the gallery (uri), whose value the light meter takes here, or one just taken (uri, else the
     * picture path it was written to), whose value the caller stores; LightMeterState.NO_VALUE
     * when it has none.
     */
    fun readLightMeter(uri: Uri?, fromPicker: Boolean): Double {
        val value = LightMeterState.readLightValue(this, uri, getPicturePath())
        if (fromPicker) {
            LightMeterState.setLightValue(value)
        }
        return value
    }

    /** Puts an ND filter of [stops] stops (0 for none) in front of the lens. */
    fun applyCameraMode(stops: Int) {
        ExposureSettings.nd = stops.toDouble()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == REQUEST_PRIVACY) {
            onPrivacyAnswered(resultCode == Activity.RESULT_OK)
        }
        ActivityResults.onActivityResult(this, requestCode, resultCode, data)
    }

    // The ephemeris panel host and the state changes the panels make.

    /** The ephemeris panel host; there from the start (the camera dialogs update its exposure). */
    val ephemerisFragment by lazy { EphemerisFragment(this) }

    fun getEphemerisPanel(): EphemerisFragment = ephemerisFragment

    /** The time control: the ephemeris host, which follows the app clock. */
    @get:JvmName("timeControlValue")
    val timeControl: EphemerisFragment
        get() = getEphemerisPanel()

    fun getTimeControl(): EphemerisFragment = getEphemerisPanel()

    /** Runs a change of the ephemeris state, then shows the open pages recomputed. */
    fun runInEphemerisSession(block: () -> Unit) {
        block()
        ephemerisFragment?.takeIf { it.isShown() }?.refreshAll()
    }

    /** Runs a change of what the map and the pages show (the clock, a selection), then refreshes. */
    fun runInOverlaySession(block: () -> Unit) = runInEphemerisSession(block)

    /** True while the clock is locked (toggleClockLock): the pages then leave the clock alone. */
    fun checkClockLocked(): Boolean = isClockLocked()

    fun toggleClockLock() {
        clockLocked = !clockLocked
    }

    /** Stops the clock's playback; the clock has none running in this build. */
    fun cancelAnimation() {
    }

    /** Moves the app clock to time (the pages' "go to this time"). */
    fun refreshElevationQuota(time: Long) {
        TimeUtils.setTime(time, true)
    }

    /** Moves the app clock to a time the user tracks, such as a sequence's end. */
    fun setTracking(time: Long) {
        TimeUtils.setTime(time, true)
    }

    fun preferences(): SharedPreferences = defaultPreferences

    /** What the calendar's date changes refresh: the ephemeris pages, while they are open. */
    val calendarHelper: EphemerisFragment
        get() = getEphemerisPanel()

    /** Runs a change of the clock, then refreshes what follows it. */
    fun performTimeChange(block: () -> Unit) = runInOverlaySession(block)

    /** Whether the view is locked: the clock's lock (toggleClockLock). */
    @get:JvmName("lockedValue")
    val isLocked: Boolean
        get() = isClockLocked()

    fun isLocked(): Boolean = isLocked

    /** The place the panels compute for: the app's location. */
    val center: GeoPoint
        get() = LocationTracker.currentLocation

    override fun onStart() {
        super.onStart()
        map?.onStart()
    }

    override fun onResume() {
        super.onResume()
        map?.onResume()
        startLocation()
    }

    override fun onPause() {
        AppSettings.saveMapSettings(this)
        map?.onPause()
        super.onPause()
    }

    override fun onStop() {
        map?.onStop()
        super.onStop()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        map?.onSaveInstanceState(outState)
    }

    override fun onLowMemory() {
        super.onLowMemory()
        map?.onLowMemory()
    }

    override fun onDestroy() {
        LocationTracker.removeLocationListener(followListener)
        map?.onDestroy()
        map = null
        super.onDestroy()
    }

    // Start, purchases and licence.

    /** Downloads and installs the edition's own update: a build not from Google Play updates itself. */
    abstract fun downloadUpdate()

    /** Where the outcome of a payment is shown: the map container. */
    val paymentAnchor: View?
        get() = findViewById(R.id.map)

    /** What shows the paid features' state; null until the drawer sets it. */
    var featureController: FeatureController? = null

    // The UI timer's tick, once startUiTimer has run.
    private var uiTimer: Runnable? = null

    /**
     * Starts the start-up licence check: the layout, the privacy notice, then the checker's answer
     * (LicenseCheckHandler). No key is given: the check never passes by anything the app holds.
     * The layout's toolbar, titled with the edition's name, is the action bar.
     */
    protected fun startLicenceCheck(savedInstanceState: Bundle?) {
        LicenseCheckHandler(this, 0, "", false).start(savedInstanceState)
        if (supportActionBar == null) {
            findViewById<androidx.appcompat.widget.Toolbar>(R.id.toolbar)?.let { setSupportActionBar(it) }
        }
        setTitle(getAppNameRes())
    }

    /** The purchase of the feature key changed (bought, verified or cleared): what shows it follows. */
    fun onSkuChanged(context: Context, key: String) {
        featureController?.refresh()
    }

    /** Says which paid features are unlocked. */
    fun showUnlockedInfo() {
        val unlocked = listOf(
            "ephemeris" to R.string.text_feature_ephemeris,
            "model" to R.string.text_feature_3d_model,
            "explorer" to R.string.text_feature_explorer
        ).filter { purchase.PreferenceStore.isPurchased(it.first) }.joinToString(", ") { getString(it.second) }
        android.app.AlertDialog.Builder(this)
            .setMessage(text.StringFormatter.format(getString(R.string.menu_upgraded), unlocked))
            .setPositiveButton(android.R.string.ok, null)
            .show()
    }

    /** Whether position lies in the map's visible region; false while the map shows none. */
    fun isInMapView(position: GeoPoint): Boolean = map?.getVisibleRegion()?.contains(position) ?: false

    /**
     * Starts the UI timer (once): every minute a live app clock moves to the real time and the open
     * ephemeris pages follow it. It stops when the activity is destroyed.
     */
    fun startUiTimer() {
        if (uiTimer != null) {
            return
        }
        val handler = android.os.Handler(android.os.Looper.getMainLooper())
        val tick = object : Runnable {
            override fun run() {
                if (isDestroyed) {
                    return
                }
                runInEphemerisSession { TimeUtils.refresh() }
                handler.postDelayed(this, UI_TIMER_MILLIS)
            }
        }
        uiTimer = tick
        handler.postDelayed(tick, UI_TIMER_MILLIS)
    }

    // Map engines and Street View.

    // Whether the device's fixes become the app's location: from the start; a return from another screen stops it, the menu's My location starts it again.
    private var following = true

    private val followListener = android.location.LocationListener { fix ->
        if (following) LocationTracker.updateLocation(GeoPoint(fix.latitude, fix.longitude), app.location.TargetType.GPS)
    }

    fun setFollowing(following: Boolean) {
        this.following = following
    }

    /** Moves the map to a place (an aircraft chosen from the list). */
    fun moveCamera(point: GeoPoint) {
        moveTo(point.latitude, point.longitude, true)
    }

    /**
     * Whether a marker is drawn highlighted (MarkerHelper.createMarkerBitmap's bounceOnly): it is
     * the selected marker. The Google, Tencent and Baidu engines ask under three names.
     */
    fun getMarkerStyle(marker: Marker): Boolean = currentMarker != null && currentMarker!!.key == marker.key

    fun getMarkerLabel(marker: Marker): Boolean = getMarkerStyle(marker)

    fun hasDuplicateMarker(marker: Marker): Boolean = getMarkerStyle(marker)

    /** The list that steps through the route's markers, while one is shown; a tap on a route marker shows it. */
    @get:JvmName("markerNavigatorValue")
    var markerNavigator: MarkerNavigator? = null

    fun getMarkerNavigator(): MarkerNavigator? = markerNavigator

    fun getOverlayController(): MarkerNavigator? = markerNavigator

    /** Street View's camera while it is open (showStreetView), else null. */
    var placeProvider: CameraController? = null
        private set

    /**
     * Opens Street View at the centre of the map with the viewfinder over it; the viewfinder
     * follows the panorama's camera. Where no panorama is found within a few seconds it closes
     * again.
     */
    fun showStreetView() {
        val controller = createPlaceProvider(mapConfig.getMapProvider() ?: "")
        placeProvider = controller
        val finder = getStreetViewFinder(this)
        finder?.mMainActivity = this
        finder?.mStreetViewController = controller
        finder?.setOnTouchListener(StreetViewTouchListener(this))
        findViewById<View>(R.id.street_view).visibility = View.VISIBLE
        finder?.visibility = View.VISIBLE
        controller.start(this) { ready ->
            if (ready && placeProvider === controller) {
                controller.bindActivity(this)
                controller.removeListener {
                    finder?.updateFromController()
                    finder?.invalidate()
                }
                val target = map?.getCenter() ?: center
                controller.moveTo(target.latitude, target.longitude, -1f, -1f, -1f)
                finder?.updateButtons()
                controller.setBounds({}, { hideStreetView() })
            }
        }
    }

    /** Closes Street View and its viewfinder. */
    fun hideStreetView() {
        val controller = placeProvider ?: return
        placeProvider = null
        controller.pause(this)
        // resume takes the panorama down (StreetViewMap).
        controller.resume(this)
        findViewById<View>(R.id.street_view).visibility = View.GONE
        getStreetViewFinder(this)?.visibility = View.GONE
    }

    /** Whether the main screen is ready for the viewfinder: the map has loaded. */
    val isAnimating: Boolean
        get() = isMapInitialized

    /** Starts the chosen time range over: the clock goes to its start (the viewfinder's play button). */
    fun updateTimeRange() {
        TimeUtils.setTime(StarsState.selectedTime() ?: StarsState.currentTime() ?: return, true)
    }

    fun toggleFocalLengthGuides() {
        isFocalLengthGuidesShown = !isFocalLengthGuidesShown
    }

    fun toggleContour() {
        contourShown = !contourShown
    }

    // Offline maps, search and accounts.

    /**
     * Follows the device's location while the activity shows: the tracker and the map's
     * my-location layer take the one provider, connected here; the map's onPause stops it.
     */
    private fun startLocation() {
        locationProvider.connect(this)
        LocationTracker.setLocationProvider(this, locationProvider)
        map?.setLocationProvider(locationProvider)
        map?.setMyLocationEnabled(true)
        locationProvider.start()
    }

    /** Lists the videos in the panel over the map; a tap on one opens it, the button closes the list. */
    fun showVideoItems(panel: android.widget.FrameLayout, items: List<app.admin.LocationEntry>) {
        val list = android.widget.ListView(this)
        list.adapter = android.widget.ArrayAdapter(this, android.R.layout.simple_list_item_1, items.map { it.title ?: it.key })
        list.setOnItemClickListener { _, _, position, _ ->
            items[position].url?.let { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(it))) }
        }
        panel.removeAllViews()
        panel.addView(list)
        panel.visibility = View.VISIBLE
        val button = findViewById<View>(R.id.video_button)
        button.visibility = View.VISIBLE
        button.setOnClickListener {
            panel.visibility = View.GONE
            button.visibility = View.GONE
        }
    }

    /** Ends the request with this id (createRequestId): the loading indicator goes when no other is under way. */
    fun hideProgress(uuid: java.util.UUID) {
        requests.remove(uuid)
        if (requests.isEmpty()) setLoading(false)
    }

    /** The offline map source changed (OfflineMaps): the map draws its layers anew. */
    fun updateMapLayers() {
        refreshMap()
    }

    private var mapDownloader: OfflineMapController? = null

    /** The offline-map download panel (the drawer's download button shows it), made on first use. */
    fun getMapDownloader(): OfflineMapController =
        mapDownloader ?: OfflineMapController(this).also { mapDownloader = it }

    /** The drawer's offline map row: the .mbtiles files in storage, one of them to show as the offline map. */
    fun showMapDownloads() {
        val layer = map?.getMapProviders()?.firstOrNull { it is OfflineMapProvider } ?: return
        MbtilesScanTask(this, layer).execute()
    }

    /** The offline maps downloaded (the .mbtiles files under PFT/mbtiles), for the drawer's row. */
    fun getMapDownloadCount(): Int =
        File(FileUtils.getStorageFolder(this, storageOption), "PFT/mbtiles").walk().count { it.isFile && it.name.endsWith(".mbtiles") }

    /** The account screen: register, log in, or the profile once logged in. */
    fun showProfile() {
        startActivity(Intent(this, ParseRegisterActivity::class.java))
    }

    /**
     * Offers the .mbtiles files the storage scan found (MbtilesScanTask); the chosen one becomes the
     * offline map and the map shows it through layer.
     */
    fun chooseMbtiles(layer: BaseMapLayer, files: Array<String>) {
        if (files.isEmpty()) {
            ToastHelper.showWarning(this, getString(R.string.map_offline_mbtiles) + ": 0")
            return
        }
        DialogHelper.showChoiceDialog(this, files.map { File(it).name }.toTypedArray(), R.string.map_offline_mbtiles, { which ->
            offlineMapFile = files[which]
            map?.setInfoWindow(layer)
        }, R.string.action_close)
    }

    /** After a logout the map drops what belonged to the signed-in user. */
    fun onUserLoggedOut(activity: Activity) {
        fetchVisibleRegionData()
    }

    /** The language of the app's texts ("en"), which the offline tiles are asked in. */
    val languageCode: String
        get() = resources.configuration.locales[0].language

    /** Where the offline maps are stored (FileUtils.getStorageFolder): the companion's storageOption. */
    val storageOption: Int
        get() = Companion.storageOption

    /** Applies the settings again after they changed (the settings screen, a settings download). */
    fun applyPreferences() {
        loadPreferences()
    }

    // Drawer, settings and help.

    /** The navigation drawer, built once the main layout with its toolbar is set. */
    var drawerController: DrawerController? = null
        private set

    /** The heights, then the drawer around the main layout. */
    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        GeoConstants.loadHeights(defaultPreferences)
        val toolbar = findViewById<Toolbar?>(R.id.toolbar)
        if (toolbar != null && drawerController == null) {
            if (supportActionBar == null) {
                setSupportActionBar(toolbar)
            }
            val controller = DrawerController(this, toolbar)
            controller.initDrawer()
            drawerController = controller
            featureController = FeatureController { controller.refreshDrawerItems() }
        }
    }

    /** Back closes the drawer first. */
    override fun onBackPressed() {
        val controller = drawerController
        if (controller != null && controller.isDrawerOpen()) {
            controller.closeDrawer()
        } else {
            super.onBackPressed()
        }
    }

    /** The drawer moved: its rows mark the panel that is open. */
    fun onDrawerMoved() {
        drawerController?.updateSelectedItems()
    }

    /** The stored plans (the drawer's plans row); the chosen one opens. */
    fun showPlans() = choosePlan(DataManager.loadPlans().filter { !it.isTask }, R.string.menu_plans)

    /** The tasks saved for a plan (the drawer's task row); the chosen one opens. */
    fun showTasks(activity: MainActivity, plan: Plan?) = choosePlan(plan?.let { DataManager.getTasksFor(it) }.orEmpty(), R.string.menu_task)

    private fun choosePlan(plans: List<Plan>, titleRes: Int) =
        DialogHelper.showChoiceDialog(this, plans.map { it.name }.toTypedArray(), titleRes, { openPlan(plans[it]) }, R.string.action_close)

    /**
     * The stored markers (the drawer's markers row): the chosen one is selected, the map goes to it
     * and it opens in the marker editor. Import offers the shared marker files (request 1022); with
     * two markers selected, Edit markers opens both in the editor.
     */
    fun showMarkers() {
        val markers = DataManager.queryMarkers(null, null)
        val builder = android.app.AlertDialog.Builder(this).setTitle(R.string.menu_markers)
            .setItems(markers.map { it.name }.toTypedArray()) { _, which ->
                moveTo(markers[which].latitude, markers[which].longitude, true)
                selectMarker(markers[which])
                MarkerHelper.openMarkerEditor(this, false)
            }
            .setNeutralButton(R.string.action_import) { _, _ -> importMarkers() }
            .setNegativeButton(R.string.action_close, null)
        if (getSelectedMarkers().size > 1) builder.setPositiveButton(R.string.title_edit_markers) { _, _ -> MarkerHelper.openMarkersEditor(this) }
        builder.show()
    }

    /** The marker files in the folder shareMarkers writes to; the one long-pressed is loaded (request 1022). */
    private fun importMarkers() {
        val intent = Intent(this, com.dorvodor.photographertools.common.downloadlib.DownloadFastAdapterActivity::class.java)
        intent.putExtra("EXTRA_ALL_FILES", true)
        intent.putExtra("EXTRA_TITLE", getString(R.string.action_import))
        intent.putExtra("EXTRA_SUB_TITLE", StringFormatter.format(getString(R.string.message_long_press), ".mrk"))
        intent.putExtra("EXTRA_FOLDER", FileUtils.getFolder(this, "share").path)
        intent.putExtra("EXTRA_SUFFIX", ".mrk")
        startActivityForResult(intent, 1022)
    }

    /** Shares markers as a .mrk file: the selected ones, or all the stored ones. */
    fun shareMarkers(selectedOnly: Boolean) =
        MarkerHelper.showShareDialog(this, if (selectedOnly) getSelectedMarkers() else DataManager.queryMarkers(null, null))

    /** The markers' tags (the drawer's tags row): the map shows only the markers carrying one of the checked ones. */
    fun showTags() {
        val tags = DataManager.markerTags().sorted().toTypedArray()
        val filter = DataManager.getMarkerFilter().tags
        android.app.AlertDialog.Builder(this).setTitle(R.string.text_tags)
            .setMultiChoiceItems(tags, BooleanArray(tags.size) { tags[it] in filter }) { _, which, checked ->
                if (checked) filter.add(tags[which]) else filter.remove(tags[which])
            }
            .setPositiveButton(android.R.string.ok) { _, _ -> refreshMarkers(this) }
            .show()
    }

    /** Adds tags, separated by commas, to the selected markers. */
    fun addTags() {
        val input = android.widget.EditText(this)
        android.app.AlertDialog.Builder(this).setTitle(R.string.title_add_tags).setView(input)
            .setPositiveButton(android.R.string.ok) { _, _ ->
                val tags = StringUtils.splitTags(input.text.toString()).distinct()
                val markers = getSelectedMarkers()
                markers.forEach {
                    it.addTags(tags)
                    MarkerHelper.saveMarker(this, it)
                }
                ToastHelper.showInfo(this, StringFormatter.format(getString(R.string.message_tags_added), "" + tags.size, "" + markers.size))
            }
            .show()
    }

    /** A reminder in the device's calendar, at the app clock's time, named after the plan. */
    fun addReminder(activity: MainActivity, plan: Plan?) {
        val intent = Intent(Intent.ACTION_INSERT, android.provider.CalendarContract.Events.CONTENT_URI)
            .putExtra(android.provider.CalendarContract.EXTRA_EVENT_BEGIN_TIME, TimeUtils.nowMillis())
            .putExtra(android.provider.CalendarContract.Events.TITLE, plan?.name ?: getString(getAppNameRes()))
        try {
            startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            ToastHelper.showWarning(this, e.localizedMessage ?: e.toString())
        }
    }

    /** The selected marker, else the scene, else the location, in a map app to be led there. */
    fun navigate() {
        val target = currentMarker?.location ?: settings.AppSettings.getSceneLocation() ?: center
        NetworkUtils.showLocation(this, target, java.util.Date(TimeUtils.nowMillis()), currentMarker?.name ?: getString(R.string.action_navigate))
    }

    /** The tools list (the drawer's tools row); the chosen tool becomes the main screen's. */
    fun getToolsPanel(): android.app.AlertDialog.Builder? =
        android.app.AlertDialog.Builder(this).setTitle(R.string.menu_tools).setItems(R.array.tools) { _, which -> setToolMode(which) }

    // The events panel (the drawer's events row), made on first use.
    private var eventsPanel: EventsPanel? = null

    fun getEventsPanel(): EventsPanel? = eventsPanel

    fun showEvents() {
        (eventsPanel ?: EventsPanel(this).also { eventsPanel = it }).show()
    }

    /** Puts the app's texts in the language of setting "language" (the device's when empty). */
    fun applyLanguage(preferences: SharedPreferences) {
        app.time.NetworkUtils.applyLanguage(this, preferences, "language")
    }

    /** Clears the stored settings, so the app comes back with every setting at its default. */
    fun clearCachedKeys() {
        defaultPreferences.edit().clear().commit()
    }

    /** Starts the app anew from its main screen, closing this one. */
    fun restartApp() {
        val intent = packageManager.getLaunchIntentForPackage(packageName) ?: Intent(this, javaClass)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        startActivity(intent)
        finish()
    }

    /** Opens a web page in the browser; false when the device has no browser. */
    private fun openPage(urlRes: Int): Boolean =
        try {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(getString(urlRes))))
            true
        } catch (e: ActivityNotFoundException) {
            false
        }

    /** The help and about screen (the drawer's About row). */
    fun showAbout(): Boolean {
        startActivity(Intent(this, Help::class.java))
        return true
    }

    fun showPrivacyPolicy(): Boolean = openPage(R.string.url_privacy_policy)

    fun showVersionHistory(): Boolean = openPage(R.string.url_version_history)

    /** The tutorial videos in the device's language, from the server, listed over the map. */
    fun showTutorials() {
        val id = createRequestId()
        lifecycleScope.launch {
            val items = withContext(kotlinx.coroutines.Dispatchers.IO) { app.admin.loadVideos(Locale.getDefault()) }
            videoLoadContinuation(this@MainActivity, id, items, findViewById(R.id.video_panel), findViewById(R.id.video_button))
        }
    }

    /** Recommends the app: its name and store page, through the share sheet. */
    fun shareApp() {
        val text = StringFormatter.format(getString(R.string.message_share_app), getString(getAppNameRes()),
            "https://play.google.com/store/apps/details?id=$packageName")
        val send = Intent(Intent.ACTION_SEND)
        send.type = "text/plain"
        send.putExtra(Intent.EXTRA_SUBJECT, getString(getAppNameRes()))
        send.putExtra(Intent.EXTRA_TEXT, text)
        startActivity(Intent.createChooser(send, getString(R.string.action_share)))
    }

    /** The app's page in the store, where it can be rated. */
    fun rateApp() {
        AppStoreHelper.openStorePage(this, packageName)
    }

    /** Whether the map turns with the compass (the drawer's sensor row); setting "compass". */
    fun isSensorEnabled(): Boolean = defaultPreferences.getBoolean("compass", false)

    fun setSensorEnabled(enabled: Boolean) {
        defaultPreferences.edit().putBoolean("compass", enabled).apply()
    }

    /** Hands the compass setting to the map. */
    fun applySensorSetting() {
        map?.setCompassEnabled(isSensorEnabled())
    }

    /** The drawer starts to show: the keyboard goes, so it doesn't cover the drawer. */
    fun onDrawerShowing() {
        val focus = currentFocus ?: return
        (getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).hideSoftInputFromWindow(focus.windowToken, 0)
    }

    /** The drawer is closed: the toolbar's items show again. */
    fun onDrawerHidden() {
        invalidateOptionsMenu()
    }

    // Plans and markers.
    /** The requests under way (createRequestId), each with the plan open when it started. */
    private val requests = HashMap<java.util.UUID, com.planitphoto.photo.entity.Plan>()

    /** Starts a request (a lookup that ends on the main thread): its id; the loading indicator shows until it ends. */
    fun createRequestId(): java.util.UUID {
        val id = java.util.UUID.randomUUID()
        requests[id] = PlanManager.currentPlan
        setLoading(true)
        return id
    }

    /** Ends the request with this id: the plan open when it started is the open plan again. */
    fun openPlanByUuid(uuid: java.util.UUID?) {
        val plan = requests[uuid] ?: return
        hideProgress(uuid!!)
        if (plan !== PlanManager.currentPlan) openPlan(plan)
    }


    /**
     * Opens a plan (one imported, request 1007): it becomes the current plan, the app takes back its
     * location (the camera), scene, time and page, and the map shows its region.
     */
    fun openPlan(plan: com.planitphoto.photo.entity.Plan?) {
        if (plan == null) return
        PlanManager.currentPlan = plan
        plan.cameraLocation()?.let { applyPhotoPosition(it) }
        AppSettings.setSceneLocation(plan.sceneLocation())
        if (plan.isCurrentTime) TimeUtils.setTimeLocked(true) else TimeUtils.showTime(plan.time())
        EphemerisFragment.setMode(plan.ephemerisPage())
        (plan.cameraLocation() ?: plan.sceneLocation())?.let { moveTo(it.latitude, it.longitude, false) }
        mode = Mode.Plan
        updateTitle(true)
        fetchVisibleRegionData()
    }

    /** Shows the markers of the marker file name, reading it from PFT/markers when it lies there. */
    fun showMarkerFile(name: String) {
        val file = File(app.time.FileUtils.resolveFile(this, "PFT/markers"), "$name.mrk")
        if (file.isFile) MarkerHelper.loadMarkerFile(file.path)
        fetchVisibleRegionData()
    }

    /** Takes the markers shown off the map. */
    fun clearMarkers() {
        for (marker in mVisibleMarkers.values) {
            map?.setMarkerVisible(marker, false)
        }
        mVisibleMarkers.clear()
    }

    /** What the marker editor did (its menu item, the result code): after a save or a delete no marker stays selected and the map shows the markers anew. */
    fun handleMenuItem(itemId: Int) {
        if (itemId == R.id.menu_save_marker || itemId == R.id.menu_delete) {
            clearSelectedMarkers()
            fetchVisibleRegionData()
        }
    }

    /** The telephony state changed: the map shows the markers anew. */
    fun onTelephonyChanged() {
        fetchVisibleRegionData()
    }

    /** Adds a marker at a place (a point of the elevation chart), saved and shown; select makes it the selected marker. */
    fun addMarker(latitude: Double, longitude: Double, name: String?, select: Boolean) {
        val marker = Marker().setLocation(latitude, longitude).setName(name)
        data.DataManager.addMarker(marker)
        mVisibleMarkers[marker.key] = marker
        map?.addMarker(marker)
        if (select) currentMarker = marker
    }

    /** The pages' selection changed: the map draws it anew. */
    fun updateSelection() {
        refreshMap()
    }
    private var simulateState: MapFragment? = null

    /** The simulation state over the map (MapFragment), made at first use. */
    fun getSimulateState(): MapFragment? {
        if (simulateState == null) simulateState = MapFragment(this)
        return simulateState
    }

    /** Tells the user why a feature stops: a permission it needs was refused. */
    fun promptPermissionDenied(messageId: Int) {
        app.time.ToastHelper.showToast(this, getString(messageId))
    }

    /** Redraws the map with its markers and layers (map.onRefresh would take the aurora layer off). */
    fun refreshMap() {
        overlayView?.invalidate()
    }

    /** Whether the ephemeris and the view need recomputing at the next tick (setPendingUpdate). */
    private var pendingUpdate = false

    fun setPendingUpdate(pending: Boolean) {
        pendingUpdate = pending
    }

    /** The title bar shows the app's name. */
    fun updateTitle(refresh: Boolean) {
        title = getString(getAppNameRes())
    }

    /** Switches the main screen to a tool (a ToolType id) and redraws the map. */
    fun setToolMode(toolId: Int) {
        settings.AppSettings.toolMode = toolId
        refreshMap()
    }

    override fun onCreateOptionsMenu(menu: android.view.Menu): Boolean {
        menuInflater.inflate(R.menu.main, menu)
        // The Search item is a search field: coordinates open the latitude and longitude dialog with them, other text is searched as a place.
        (menu.findItem(R.id.menu_search).actionView as androidx.appcompat.widget.SearchView).setOnQueryTextListener(object : androidx.appcompat.widget.SearchView.OnQueryTextListener {
            override fun onQueryTextChange(newText: String?) = false

            override fun onQueryTextSubmit(query: String): Boolean {
                val point = coordinatesOf(query)
                if (point == null) searchText(query) else CameraSettingsDialogs.showLatLonInputDialog(this@MainActivity, point[0], point[1], "", query)
                return true
            }
        })
        return true
    }

    /** The main screen's options menu starts the jobs that no drawer row or page starts. */
    override fun onOptionsItemSelected(item: android.view.MenuItem): Boolean {
        when (item.itemId) {
            R.id.menu_map_type -> chooseMapType()
            R.id.menu_my_location -> { setFollowing(true); LocationTracker.lastLocation()?.let { moveTo(it.latitude, it.longitude, true) } }
            R.id.menu_light_pollution -> {
                item.isChecked = !item.isChecked
                LayerSettings.setLayerName(if (item.isChecked) "LPA" else null)
                if (item.isChecked) map?.setUrlOverlay("") else map?.onDetach()
            }
            R.id.menu_street_view -> if (placeProvider == null) showStreetView() else hideStreetView()
            R.id.menu_rename_plan -> PlanManager.showRenamePlanDialog(this, PlanManager.currentPlan) { updateTitle(true) }
            R.id.menu_rename_plan_save_as -> PlanManager.showRenamePlanWithSaveAsDialog(this, PlanManager.currentPlan)
            R.id.menu_share_plan -> {
                PlanManager.saveCurrentPlan(this)
                PlanManager.sharePlan(this, PlanManager.currentPlan)
            }
            R.id.menu_update_plan -> PlanManager.updatePlan(this, PlanManager.currentPlan)
            R.id.menu_import_locations -> importLocations()
            R.id.menu_import_models -> if (isModelEnabled) ModelImportTask(this) { fetchVisibleRegionData() }.execute(*DataManager.queryMarkers(null, null).toTypedArray()) else showUpgrade(this, "model")
            R.id.action_elevation -> showElevation()
            R.id.action_download_elevation -> android.app.AlertDialog.Builder(this).setTitle(R.string.menu_offline_elevation).setItems(R.array.elevation_download_places) { _, which ->
                when (which) {
                    0 -> ElevationDownloader.downloadCameraElevation(this, true)
                    1 -> ElevationDownloader.downloadCurrentElevation(this, true)
                    2 -> ElevationDownloader.downloadSceneElevation(this, true)
                    else -> ElevationDownloader.downloadMapElevation(this, true)
                }
            }.show()
            R.id.action_compare_elevations -> selectedPlace().let { ElevationLoader(ElevationManager.getInstance().getElevation(it), it).loadElevations() }
            R.id.action_lookout -> app.ephemeris.LookoutLoadTask(this).execute()
            R.id.action_camera -> android.app.AlertDialog.Builder(this).setTitle(R.string.menu_settings_camera).setItems(R.array.camera_dialogs) { _, which -> showCameraDialog(which) }.show()
            R.id.action_clear_purchases -> clearDownloadedData(this)
            R.id.action_author_ranking -> app.admin.loadRanking(this)
            else -> return super.onOptionsItemSelected(item)
        }
        return true
    }

    /** The locations files (GPX, CSV) in PFT/import; the chosen one is imported as markers (ImportLocationsTask). */
    fun importLocations() {
        val files = FileUtils.getFolder(this, "import").listFiles().orEmpty().sorted()
        DialogHelper.showChoiceDialog(this, files.map { it.name }.toTypedArray(), R.string.title_import_locations, { ImportLocationsTask().execute(files[it].path) }, R.string.action_close)
    }

    /** The selected marker, else the scene, else the location. */
    private fun selectedPlace(): GeoPoint = currentMarker?.location ?: AppSettings.getSceneLocation() ?: center

    /** The elevation of the selected place and its gain over the location ("Touch to update" until known); a tap on the gain opens the elevation screen (1014). */
    private fun showElevation() {
        val views = android.widget.LinearLayout(this)
        views.orientation = android.widget.LinearLayout.VERTICAL
        val elevation = android.widget.TextView(this).also { it.setPadding(48, 16, 48, 16); views.addView(it) }
        val gain = android.widget.TextView(this).also { it.setPadding(48, 16, 48, 16); views.addView(it) }
        android.app.AlertDialog.Builder(this).setTitle(R.string.label_elevation).setView(views).setPositiveButton(R.string.button_ok, null).show()
        MarkerHelper.requestElevation(this, currentMarker, selectedPlace(), false, elevation, gain)
    }

    /** The camera list's dialogs, in the order of R.array.camera_dialogs; the last two give the light meter a photo taken (1010) or chosen (1011). */
    private fun showCameraDialog(which: Int) {
        when (which) {
            0 -> CameraSettingsDialogs.showSceneDistanceDialog(this)
            1 -> CameraSettingsDialogs.showEquivalentExposureDialog(this)
            2 -> CameraSettingsDialogs.showIsoSlider(this, { AppSettings.iso }, AppSettings::setRangeValue)
            3 -> CameraSettingsDialogs.showNdFilterDialog(this)
            4 -> CameraSettingsDialogs.showShutterSpeedWheel(this, { AppSettings.shutterSpeed }, AppSettings::setPresetValue)
            5 -> CameraSettingsDialogs.showSceneAzimuthInput(this)
            6 -> CameraSettingsDialogs.showDofOptions(this)
            7 -> CameraSettingsDialogs.showFocusDistanceInput(this)
            8 -> CameraSettingsDialogs.showDroneTypes(this)
            9 -> CameraSettingsDialogs.showFlyingHeightSlider(this)
            10 -> askPermission(2000, {
                MarkerHelper.getPicturesFile(this, ".jpg")?.let {
                    setTargetPicturePath(it.path)
                    startActivityForResult(Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE)
                        .putExtra(android.provider.MediaStore.EXTRA_OUTPUT, androidx.core.content.FileProvider.getUriForFile(this, getFileProviderAuthority(), it)), 1010)
                }
            }, android.Manifest.permission.CAMERA)
            else -> startActivityForResult(Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), 1011)
        }
    }

    /** Closes the open menus: true when the toolbar's menu was open. */
    fun closeMenus(): Boolean {
        val open = findViewById<androidx.appcompat.widget.Toolbar>(R.id.toolbar)?.isOverflowMenuShowing == true
        closeOptionsMenu()
        return open
    }

    /**
     * Loads what the visible region shows: its markers and plans, and the server's markers and
     * landmarks of its 1° tiles (LandmarkSync's caches), put on the map as they come back.
     */
    fun fetchVisibleRegionData() {
        refreshMarkers(this)
        val bounds = map?.getVisibleRegion() ?: return
        // Below city zoom, as the hotspot page, no server tiles are asked: a country's view holds hundreds.
        if (!isShowExternalMarkers || isBelowCityZoom) return
        app.ephemeris.LandmarkSync.markers.requestRegion(bounds) { showServerItems(it) }
        app.ephemeris.LandmarkSync.landmarks.requestRegion(bounds) { showServerItems(it) }
    }

    /** Puts a tile's server markers, and its landmarks as markers, on the map (null: still loading). */
    private fun showServerItems(items: List<Any?>?) {
        val controller = map ?: return
        val markers = items.orEmpty().map {
            if (it !is com.planitphoto.photo.entity.Landmark) it as Marker
            else Marker().setLocation(it.latitude, it.longitude).setName(it.name).apply { objectId = it.objectId; key = it.objectId }
        }
        MarkerVisibilityHelper.updateVisibleMarkers(controller, markers.toMutableList(), 50)
    }

    /** Takes the markers of a searched place off the map. */
    fun removeLocationMarker() {
        for (marker in markerList) {
            map?.setMarkerVisible(marker, false)
        }
        markerList.clear()
    }

    /** No marker stays selected. */
    fun clearSelectedMarkers() {
        MarkerSelection.firstMarker = null
        MarkerSelection.secondMarker = null
        currentMarker = null
    }

    /** Forgets the searched place and the scene's place. */
    fun clearLocation() {
        removeLocationMarker()
        settings.AppSettings.setSceneLocation(null)
    }

    // Ephemeris panels.

    /** After the map settled on a new view: its centre is saved (the offline-map panel's area), it shows the view's markers, the hotspot page searches it, while the pages are open; the overlay follows the map. */
    fun onMapIdle() {
        AppSettings.saveMapSettings(this)
        refreshMarkers(this)
        ephemerisFragment?.takeIf { it.isShown() }?.refreshHotspots()
        overlayView?.invalidate()
    }

    /** Shows the eclipse chosen from the eclipse list: the ephemeris pages open. */
    fun showEclipseOverlay() {
        getEphemerisPanel().show()
    }

    /** The map draws what the pages chose anew. */
    fun updateOverlayState() {
        refreshMap()
    }

    /**
     * Shows or hides the stars layer of the viewfinder (a star chosen, StarsState.getShowStars);
     * it gets the stars page's catalogue where they stand now.
     */
    fun setStarsVisible(visible: Boolean) {
        val layer = findViewById<View>(R.id.layer_stars) ?: return
        layer.visibility = if (visible) View.VISIBLE else View.GONE
        val location = LocationTracker.currentLocation
        val now = TimeUtils.getCalendar().timeInMillis
        (layer as? StarsLayer)?.stars = (StarsState.getCatalog() ?: EphemerisFragment.loadStars(this)).map {
            val position = TiltCalculator.targetPosition(it, location.latitude, location.longitude, now)
            StarsLayer.StarEntry(position[0], position[1], it.magnitude)
        }
    }

    /** The stars layer draws its labels anew (StarsState.getShowLabels). */
    fun setShowLabelsAlt(shown: Boolean) {
        invalidateLayers(R.id.layer_stars)
    }

    /** A rocket trajectory CSV picked for the rocket transit page (request 4002): loaded and shown. */
    fun importFromUri2(uri: Uri?, text: String) {
        val name = uri?.lastPathSegment?.substringAfterLast('/')?.substringBeforeLast('.')
        var loaded = false
        runInEphemerisSession { loaded = app.ephemeris.RocketStore.importCsv(name, text) }
        if (!loaded) {
            ToastHelper.showError(this, getString(R.string.help_rocket_csv))
            return
        }
        getEphemerisPanel().onRocketLoaded()
    }
    /** Redraws what the main screen shows over the map after a page's result changed. */
    fun refreshUI() = refreshMap()

    /** What shows the clock and its slider, where toasts about the clock are anchored: the ephemeris host. */
    fun getSearchHelper(): EphemerisFragment = getEphemerisPanel()

    /** Centres the map on a place, keeping its zoom. */
    fun moveTo(latitude: Double, longitude: Double, animate: Boolean) {
        val map = getMap() ?: return
        if (animate) map.easeTo(latitude, longitude, map.bearing, map.zoom, -1f) else map.jumpTo(latitude, longitude, map.bearing, map.zoom, -1f)
    }

    /** Runs a change of the camera (where the photo is taken from), then shows the pages recomputed. */
    fun runInCameraSession(block: () -> Unit) = runInEphemerisSession(block)

    /** Puts the camera at a place: the location the pages compute for. */
    fun applyPhotoPosition(point: GeoPoint) {
        LocationTracker.updateLocation(GeoPoint(point.latitude, point.longitude), app.location.TargetType.Camera)
    }

    /** The camera's altitude above sea level in kilometres, set with the camera's position (NaN: on the ground). */
    var cameraAltitude = Double.NaN
        private set

    fun applyAltitude(altitude: Double) {
        cameraAltitude = altitude
    }

    /** A flight KML picked for the flight planning page (request 4001): loaded, shown and drawn on the map. */
    fun importFromUri(uri: Uri?, text: String) {
        if (!app.flight.FlightPlanState.importKml(text)) {
            app.time.ToastHelper.showError(this, getString(R.string.help_airplane_kml_format))
            return
        }
        getEphemerisPanel().onFlightLoaded()
    }

    /** The chosen tide station's marker on the map, while the tide layer is shown. */
    private var tideMarker: com.planitphoto.photo.entity.Marker? = null

    /** The tide layer on the map: the chosen tide station's marker, while tides are shown (AppPreferences.tideEnabled). */
    @Suppress("UNUSED_PARAMETER")
    fun updateTideLayer(animate: Boolean) {
        val map = getMap() ?: return
        tideMarker?.let { map.setMarkerVisible(it, false) }
        tideMarker = null
        val station = app.ephemeris.TideSearchState.station
        if (!app.ephemeris.AppPreferences.tideEnabled || station == null) return
        tideMarker = map.addMarker(com.planitphoto.photo.entity.Marker().setLocation(station.latitude, station.longitude).setName(station.mShortName))
    }

    // Stars, camera settings, aurora and calendar.

    /** Shows the camera view (true) or the map (false) on the main screen. */
    fun setCameraMode(cameraMode: Boolean) {
        Companion.cameraMode = cameraMode
    }

    /** Reads the picture just taken (getPicturePath): false when there is none or it is no image. */
    fun loadPicture(rotate: Boolean): Boolean {
        val path = getPicturePath() ?: return false
        val options = android.graphics.BitmapFactory.Options()
        options.inJustDecodeBounds = true
        android.graphics.BitmapFactory.decodeFile(path, options)
        return options.outWidth > 0 && options.outHeight > 0
    }

    /** The viewfinder draws its field of view anew. */
    fun updateFieldOfView() {
        getStreetViewFinder(this)?.invalidate()
    }

    /** The picture just taken with the camera pose stored beside it (PictureMetaData); null without a picture. */
    fun createPicture(clientName: String?): PictureMetaData? =
        getPicturePath()?.let { path -> PictureMetaData(path).also { it.readMetaFile() } }

    fun setViewfinderShown(shown: Boolean) {
        getStreetViewFinder(this)?.visibility = if (shown) View.VISIBLE else View.GONE
    }

    /** The title shows the app's name again after a picture was chosen. */
    fun closeTitleMode() {
        updateTitle(true)
    }

    /** The depth of field over the map, which the camera settings redraw. */
    val mapFragment2: camera.DepthOfFieldRenderer? by lazy { camera.DepthOfFieldRenderer(this) }

    /** The view over the map that draws the ephemeris and the camera's tools, which the camera settings redraw. */
    val overlayView: OverlayView?
        get() = findViewById<OverlayView>(R.id.overlay_view)?.also {
            if (it.mToolsOverlay == null) {
                it.mEphemerisOverlay = app.ephemeris.EphemerisOverlay(this)
                it.mToolsOverlay = app.tools.ToolsOverlay(this)
            }
        }

    /** The latitude and longitude the query ends with (after any prefix), as typed; null when its last two numbers are not one. */
    fun coordinatesOf(query: String): List<String>? {
        val numbers = Regex("-?\\d+(\\.\\d+)?").findAll(query).map { it.value }.toList()
        return if (numbers.size >= 2 && Math.abs(numbers[numbers.size - 2].toDouble()) <= 90 && Math.abs(numbers.last().toDouble()) <= 180) numbers.takeLast(2) else null
    }

    /** Makes "latitude, longitude" in the query (after any prefix) the location; other text is searched as a place. */
    fun searchCoordinates(query: String) {
        val point = coordinatesOf(query)
        if (point != null) {
            moveToFound(point[0].toDouble(), point[1].toDouble())
        } else {
            searchText(query)
        }
    }

    /** Searches the place named by query (GeocodeRouter); the first one found becomes the location. */
    fun searchText(query: String?) {
        if (query.isNullOrBlank()) return
        app.location.GeocodeRouter().geocoding(this, query) { addresses, error ->
            val address = addresses?.firstOrNull()
            if (address != null) {
                moveToFound(address.latitude, address.longitude)
            } else {
                ToastHelper.showWarning(this, error?.message ?: query)
            }
        }
    }

    /** A searched place becomes the location, as a map tap makes it, and the map moves there. */
    private fun moveToFound(latitude: Double, longitude: Double) {
        LocationTracker.updateLocation(GeoPoint(latitude, longitude), app.location.TargetType.Search)
        moveTo(latitude, longitude, true)
    }

    /** Redraws the viewfinder's layers with these ids (the stars page changes what they show). */
    fun invalidateLayers(vararg ids: Int) {
        for (id in ids) findViewById<View>(id)?.invalidate()
    }

    /** Closes what lies over the main screen (the calendar, the aurora viewer) before a sheet opens. */
    fun dismissPopups() {
        hideCalendar()
        findViewById<View>(R.id.aurora_container)?.visibility = View.GONE
    }

    // The calendar panel (the drawer's calendar row).

    private var calendarPanel: CalendarPanel? = null
    private var calendarRoot: View? = null

    fun getCalendarPanel(): CalendarPanel? = calendarPanel

    /** Opens the calendar over the main screen, made on first use. */
    fun showCalendar() {
        val root = calendarRoot ?: buildCalendarView().also { root ->
            findViewById<android.view.ViewGroup>(android.R.id.content).addView(root)
            calendarRoot = root
            calendarPanel = CalendarPanel(this).also { it.bind(root) }
        }
        root.visibility = View.VISIBLE
    }

    fun hideCalendar() {
        calendarRoot?.visibility = View.GONE
    }

    // The calendar's views, with the ids CalendarPanel binds: title, tab buttons, legend, month
    // calendar, date and details.
    private fun buildCalendarView(): View {
        val root = android.widget.LinearLayout(this)
        root.orientation = android.widget.LinearLayout.VERTICAL
        root.setBackgroundColor(android.graphics.Color.WHITE)
        root.isClickable = true
        fun text(id: Int): android.widget.TextView = android.widget.TextView(this).also { it.id = id; it.setPadding(16, 8, 16, 8) }
        root.addView(text(R.id.title))
        val buttons = android.widget.LinearLayout(this)
        buttons.id = R.id.calendar_buttons
        val tabs = listOf(
            R.id.button_calendar to R.string.text_calendar_monthly, R.id.button_moon to R.string.text_calendar_moon_phase,
            R.id.button_dark_sky to R.string.text_calendar_moonless_night, R.id.button_milky_way to R.string.text_calendar_milky_way,
            R.id.button_aurora to R.string.text_calendar_aurora
        )
        for ((id, title) in tabs) {
            buttons.addView(text(id).also { it.setText(title) }, android.widget.LinearLayout.LayoutParams(0, android.widget.LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
        }
        // Copies the month of the selected tab (CalendarPanel.shareSelectedRange).
        buttons.addView(text(R.id.copy_clipboard).also { it.setText(R.string.button_copy_text); it.setOnClickListener { calendarPanel?.shareSelectedRange() } })
        root.addView(buttons)
        val legends = android.widget.LinearLayout(this)
        legends.id = R.id.legends
        repeat(6) { legends.addView(android.widget.TextView(this).also { it.compoundDrawablePadding = 4 }) }
        root.addView(legends)
        root.addView(com.prolificinteractive.materialcalendarview.MaterialCalendarView(this).also { it.id = R.id.calendar_view })
        root.addView(text(R.id.date))
        root.addView(text(R.id.details))
        return root
    }

    // Elevation.

    /** The lookout sweep's panel (progress row and search view) over the map. */
    override fun getView(): View? = findViewById(R.id.lookout)

    /** A lookout sweep ended: the map and its layers show the state anew. */
    override fun updateViews() = refreshUI()

    override fun redraw() {
        overlayView?.invalidate()
    }

    /** A lookout sweep found ridges: the map shows, centred on the lookout they surround. */
    override fun showResults() {
        showMap()
        app.ephemeris.ElevationSettings.getLocation()?.let { map?.let { m -> m.jumpTo(it.latitude, it.longitude, -1f, m.zoom, -1f) } }
    }

    /** The download screen closed without a tile: the pins go back to their start and the map shows it. */
    fun resetState() {
        AppSettings.resetState()
        refreshMap()
    }

    /** Tells how many offline elevation tiles there are, when shown. */
    fun showElevationInfo(shown: Boolean) {
        if (shown) {
            ToastHelper.showInfo(this, getString(R.string.menu_offline_elevation) + ": " + getElevationDownloadCount())
        }
    }

    /** The drawer's offline elevation row: the downloaded tiles; a long press on one moves the map to it (1021). */
    fun showElevationDownloads() {
        ElevationManager.getInstance().attachActivity(this) {}
        startActivityForResult(Intent(this, com.dorvodor.photographertools.common.downloadlib.DownloadFastAdapterActivity::class.java).putExtra("EXTRA_ALL_FILES", true)
            .putExtra("EXTRA_TITLE", getString(R.string.menu_offline_elevation)).putExtra("EXTRA_SUFFIX", ".hgt")
            .putExtra("EXTRA_FOLDER", ElevationManager.getInstance().getCacheFile()?.path), 1021)
    }

    /** The number of offline elevation tiles present, for the drawer's row. */
    fun getElevationDownloadCount(): Int = ElevationManager.getInstance().getAllPoints()?.size ?: 0

    /** The drawer's download button: offers the tiles around the camera still missing. */
    fun downloadElevation() {
        ElevationDownloader.downloadCameraElevation(this, true)
    }

    /**
     * Runs action once the app may write the offline elevation folder, asking for the storage
     * permission first when needed; a refusal drops it.
     */
    fun requestStoragePermission(action: () -> Unit) {
        askPermission(REQUEST_STORAGE, action, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
    }

    /** Shows on the map the point of the profile the elevation chart selected. */
    fun showElevationProfile(point: GeoPoint) {
        map?.let { it.jumpTo(point.latitude, point.longitude, -1f, it.zoom, -1f) }
    }

    companion object {
        /** Request code of the privacy notice. */
        const val REQUEST_PRIVACY = 3000

        /** Revision of the privacy notice; a lower stored revision shows it again. */
        const val PRIVACY_REVISION = 353

        // The settings pages whose defaults initDefaultPreferences writes.
        private val SETTINGS = intArrayOf(
            R.xml.settings_general,
            R.xml.settings_services,
            R.xml.settings_elevation,
            R.xml.settings_tools_no_pano,
            R.xml.settings_ephemeris,
            R.xml.settings_viewfinder,
            R.xml.settings_camera,
            R.xml.settings_aircraft
        )

        private var clockLocked = false

        /** Whether the clock is locked against changes from the pages. */
        fun isClockLocked(): Boolean = clockLocked

        /** Whether the main screen shows the camera view rather than the map (setCameraMode). */
        fun isCameraMode(): Boolean = cameraMode

        /** The calendar panel's tab: 0 events, 1 moon, 2 moonless night, 3 Milky Way, 4 aurora. */
        var calendarTab = 0

        /** The first day of the week of the calendars, the locale's. */
        var firstDayOfWeek: Int = Calendar.getInstance().firstDayOfWeek

        private var live: MainActivity? = null
        private var edition = 0
        private var googlePlayBuild = false
        private var startupPage = -1

        /** The companion itself, for callers that reach the shared state as MainActivity.shared. */
        val shared: Companion
            get() = this

        /** The running main activity; the edition sets it first thing in onCreate. */
        @get:JvmName("instanceValue")
        var instance: MainActivity
            get() = live!!
            set(value) {
                live = value
            }

        fun instance(): MainActivity = instance

        fun getInstance(): MainActivity = instance

        val current: MainActivity
            get() = instance

        fun current(): MainActivity = instance

        val currentActivity: MainActivity
            get() = instance

        fun currentActivity(): MainActivity = instance

        @get:JvmName("activityValue")
        val activity: MainActivity
            get() = instance

        fun activity(): MainActivity = instance

        fun getActivity(): MainActivity = instance

        fun mainActivity(): MainActivity = instance

        /** The application context. */
        val context: Context
            get() = PlanItApp.getAppContext()

        val appContext: Context
            get() = PlanItApp.getAppContext()

        /** The map engine of the main screen, null before the map starts. */
        @get:JvmName("mapValue")
        var map: MapController? = null

        fun getMap(): MapController? = map

        val mapController: MapController?
            get() = map

        /** The map settings. */
        val mapConfig = MapConfig()

        fun setEdition(edition: Int) {
            this.edition = edition
        }

        /** Edition 1 is the China edition. */
        fun isChinaEdition(): Boolean = edition == 1

        fun setGooglePlayBuild(googlePlayBuild: Boolean) {
            this.googlePlayBuild = googlePlayBuild
        }

        /** The page shown at start; -1 for the map. */
        fun setStartupPage(startupPage: Int) {
            this.startupPage = startupPage
        }

        /** The full version: the ephemeris is bought (as TimeLimit follows it). */
        val isProVersion: Boolean
            get() = getEphemerisState() == purchase.PurchaseState.ephemerisUnlocked()

        /** Whether the device is set to China. */
        @get:JvmName("chinaRegionValue")
        val isChinaRegion: Boolean
            get() = Locale.getDefault().country == "CN"

        fun isChinaRegion(): Boolean = isChinaRegion

        /** The preferred server location, stored as setting preferredServerLocation2. */
        var preferredServerLocation = 0

        // The names of the length units handed to the StringUtils formatters, under the callers'
        // names; metric or imperial is the setting "unit" (loadPreferences).
        private val units = StringUtils.UnitNames()

        @get:JvmName("unitNamesValue")
        val unitNames: StringUtils.UnitNames
            get() = units

        fun getUnitNames(): StringUtils.UnitNames = units

        val distanceUnits: StringUtils.UnitNames
            get() = units

        fun distanceUnits(): StringUtils.UnitNames = units

        @get:JvmName("distanceUnitValue")
        val distanceUnit: StringUtils.UnitNames
            get() = units

        fun distanceUnit(): StringUtils.UnitNames = units

        fun getDistanceUnit(): StringUtils.UnitNames = units

        fun formatContext(): StringUtils.UnitNames = units

        val searchQuery: StringUtils.UnitNames
            get() = units

        /** Whether a consumed long click is confirmed by a vibration; isSettingM5 reads the same. */
        var isLongClickFeedbackEnabled = true

        fun isSettingM5(): Boolean = isLongClickFeedbackEnabled

        /** Whether this edition shows the privacy notice at start. */
        fun needsPrivacyNotice(): Boolean = isChinaEdition()

        /** Shows the privacy notice; onAnswered runs once the user has answered it. */
        fun restoreInstanceState(activity: MainActivity, bundle: Bundle?, onAnswered: () -> Unit) {
            activity.privacyAction = onAnswered
            activity.showPrivacyNotice()
        }

        /** Starts the main screen's map from the saved state; true when the start goes on. */
        fun restoreFromBundle(activity: MainActivity, bundle: Bundle?): Boolean {
            if (activity.isFinishing) {
                return false
            }
            activity.initMap(bundle)
            return true
        }

        /** Shows or hides the loading indicator of the main screen. */
        fun setLoading(loading: Boolean) {
            live?.findViewById<View>(R.id.loading_progress_bar)?.visibility = if (loading) View.VISIBLE else View.GONE
        }

        // Start, purchases and licence.

        /** Google Play updates its builds; any other build downloads its update itself. */
        fun isGooglePlayBuild(): Boolean = googlePlayBuild

        /** The UI timer's period. */
        const val UI_TIMER_MILLIS = 60_000L

        /** The ephemeris is unlocked, by a purchase on this device or the account's. */
        fun getEphemerisState(): purchase.PurchaseState = purchase.PurchaseState.of("ephemeris")

        /** The ephemeris purchase recorded on this device. */
        fun getEphemerisPurchaseState(): purchase.PurchaseState =
            if (purchase.ElevationProfile(context).getPurchaseStatus("ephemeris") == purchase.ElevationManager.PURCHASED) {
                purchase.PurchaseState.ephemerisUnlocked()
            } else {
                purchase.PurchaseState.LOCKED
            }

        fun getModelState(): purchase.PurchaseState = purchase.PurchaseState.of("model")

        fun getExplorerState(): purchase.PurchaseState = purchase.PurchaseState.of("explorer")

        /**
         * Offers the upgrade of the feature key ("ephemeris", "model", "explorer"): its button buys it
         * through the edition's payment channel (onUpgradeResult).
         */
        fun showUpgrade(activity: MainActivity, key: String) {
            val product = ProductInfo.of(activity, key)
            val feature = activity.getString(
                when (key) {
                    "model" -> R.string.text_feature_3d_model
                    "explorer" -> R.string.text_feature_explorer
                    else -> R.string.text_feature_ephemeris
                }
            )
            android.app.AlertDialog.Builder(activity)
                .setTitle(feature)
                .setMessage(activity.getString(if (product.isSubscription) R.string.action_subscribe else R.string.action_upgrade))
                .setNegativeButton(R.string.action_later, null)
                .setPositiveButton(activity.getPurchaseTitle()) { _, _ -> activity.onUpgradeResult(activity, product) }
                .show()
        }

        /** Buys the subscription sku through the edition's payment channel. */
        fun subscribe(activity: MainActivity, sku: String) {
            activity.onUpgradeResult(activity, ProductInfo.of(activity, sku))
        }

        /** What the main screen works on: the map, or an open plan. */
        enum class Mode {
            Map,
            Plan;

            val isPlanMode: Boolean
                get() = this == Plan
        }

        var mode = Mode.Map

        /** Whether the markers are shown on the map. */
        var markersEnabled = true

        fun isMarkersEnabled(): Boolean = markersEnabled

        /** Whether the plans are shown on the map as placemarks. */
        class PlacemarkOptions {
            var visible = true

            fun isVisible(): Boolean = visible
        }

        private val placemarkOptions = PlacemarkOptions()

        fun getPlacemarkOptions(): PlacemarkOptions = placemarkOptions

        /** Whether the user's own markers are shown. */
        var isShowOwnMarkers = true

        /** Whether markers from the server are shown: setting showMarkersFromServer. */
        val isShowExternalMarkers: Boolean
            get() = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("showMarkersFromServer", true)

        /** Whether the layer of server markers is on. */
        var isExternalLayerVisible = true

        /** 1 hides the markers flagged on the server (ParseUtils.isMarkerFlag). */
        var markerFilterMode = 0

        /**
         * Shows the markers and placemarks in the map's visible region (RefreshMarkersTask), after
         * dropping those that left it (MarkerVisibilityHelper); nothing while the map shows no
         * region. The task starts the UI timer once the markers are shown.
         */
        fun refreshMarkers(activity: MainActivity) {
            val controller = map ?: return
            if (activity.isFinishing) {
                return
            }
            val bounds = controller.getVisibleRegion() ?: return
            MarkerVisibilityHelper.refreshMarkerVisibility(controller)
            RefreshMarkersTask().execute(bounds)
        }

        // Map engines and Street View.

        /** The markers shown on the map, by key. */
        val mVisibleMarkers: MutableMap<String?, Marker> = Collections.synchronizedMap(LinkedHashMap())

        fun getMarkerMap(): MutableMap<String?, Marker> = mVisibleMarkers

        /** Markers on the map besides the visible ones by key, such as a search result's. */
        @get:JvmName("markerListValue")
        val markerList: MutableList<Marker> = CopyOnWriteArrayList()

        fun getMarkerList(): MutableList<Marker> = markerList

        fun getTemporaryMarkers(): MutableList<Marker> = markerList

        /** The selected marker, null when none is. */
        @get:JvmName("currentMarkerValue")
        var currentMarker: Marker? = null

        fun getCurrentMarker(): Marker? = currentMarker

        fun getSelectedMarker(): Marker? = currentMarker

        /** The last offline map file opened, offered again to an offline map without a file. */
        @get:JvmName("offlineMapFileValue")
        var offlineMapFile: String? = null

        fun getOfflineMapFile(): String? = offlineMapFile

        /** Whether camera moves are animated; when off the engines jump. */
        var animationEnabled = true

        fun isAnimationEnabled(): Boolean = animationEnabled

        /** The map settings (mapConfig) under the engines' names. */
        fun getMapSettings(): MapConfig = mapConfig

        fun getSettings(): MapConfig = mapConfig

        fun getPreferences(): MapConfig = mapConfig

        /**
         * The tile server the hidden layer URLs are decoded for: the preferred server location
         * (1 the second server). The engines ask under three names.
         */
        fun getTileServerIndex(): Int = preferredServerLocation

        fun getMapWorld(): Int = getTileServerIndex()

        fun getDarkSkyMode(): Int = getTileServerIndex()

        /**
         * The custom tile server of setting "customMapServer": a URL template with {x} {y} {z}
         * (a tile layer of its own), or a host name that serves Google's tile paths; null when unset.
         */
        fun getCustomMapServer(): String? =
            PreferenceManager.getDefaultSharedPreferences(context).getString("customMapServer", null)

        /** Where Google's tiles come from, setting googleTileServer: 1 the mirror hosts (MirrorHosts). */
        fun getGoogleMapsMode(): Int =
            PreferenceManager.getDefaultSharedPreferences(context).getString("googleTileServer", null)?.toIntOrNull() ?: 0

        /**
         * Whether searches and reverse look-ups in China may go to the China region's geocoder
         * (ChinaSearchProvider): in the China edition. GeocodeRouter asks under two names.
         */
        val isHelpShown: Boolean
            get() = isChinaEdition()

        val isCompassMode: Boolean
            get() = isHelpShown

        /** The viewfinder over Street View, in the main layout. */
        fun getStreetViewFinder(activity: MainActivity): StreetViewViewFinder? = activity.findViewById(R.id.view_finder_streetview)

        /** Whether the viewfinder's sky follows the ephemeris: while the ephemeris panel shows. */
        val isSkySimulation: Boolean
            get() = live?.ephemerisFragment?.isShown() == true

        /** Whether the sky layer leaves the scene's own sky showing. */
        var isSkyHidden = false

        /** Whether the viewfinder shows the focal length guides (its focal button). */
        var isFocalLengthGuidesShown = false

        private var contourShown = false

        /** Whether the viewfinder shows the terrain contour (its contour button). */
        fun isContourShown(): Boolean = contourShown

        /** The viewfinder's guide buttons show while its overlays do. */
        fun isGuideButtonsVisible(): Boolean = AppSettings.isOverlayEnabled()

        // Offline maps, search and accounts.

        /** The device's location: the app's one provider, which the tracker and the map share. */
        val locationProvider = app.location.SmartLocationProvider()

        /** A message for the user: beside anchor, or at the bottom of the screen when there is none. */
        fun showMessage(activity: Activity, message: CharSequence?, anchor: View?) {
            if (anchor != null) ToastHelper.show(activity, anchor, message) else ToastHelper.showMessage(activity, message)
        }

        /** The landmark tiles loaded from the server (LandmarkSync's cache), under both callers' names. */
        fun getCameraSettings(): app.admin.PointCache = app.ephemeris.LandmarkSync.landmarks

        fun cameraSettings(): app.admin.PointCache = getCameraSettings()

        /** Where the offline maps are stored: 0 the app's storage, 1 its folder on a second volume (setting "storageOption"). */
        val storageOption: Int
            get() = PreferenceManager.getDefaultSharedPreferences(context).getString("storageOption", "0")?.toIntOrNull() ?: 0

        /** Puts the .mbtiles paths a storage scan found in order (MbtilesScanTask's name for it). */
        fun firstDayOfWeek(files: Array<String>) {
            files.sort()
        }

        /** Whether the main screen's map has loaded. */
        fun isMapReady(): Boolean = live?.isMapInitialized == true

        // Drawer, settings and help.

        /** Forgets which one-time hints were shown (their "hints..." keys), so each shows again. */
        fun clearCoachHints(activity: Activity) {
            val preferences = PreferenceManager.getDefaultSharedPreferences(activity)
            val editor = preferences.edit()
            for (key in preferences.all.keys) {
                if (key.startsWith("hints")) {
                    editor.remove(key)
                }
            }
            editor.apply()
        }

        /** Whether this build has the ephemeris side, with its time settings and eclipse files: it has. */
        fun isMapModeA(): Boolean = true

        /** Whether this build has the 3D models from the server, with their cache: it has. */
        fun isMapModeC(): Boolean = true

        /**
         * Whether the services page leaves out the providers that can't be reached from China
         * (Google, Bing, Thunderforest, IGN, Mapbox): in the China edition.
         */
        fun G42(): Boolean = isChinaEdition()

        /** Whether the viewfinder can show the markers from the server: it can. */
        fun displayEnabled(): Boolean = true

        // Plans and markers.
        /** The marker file last loaded (request 1022) or imported (1008). */
        private var selectedMarkerFile: String? = null

        fun setSelectedName(name: String?) {
            selectedMarkerFile = name
        }

        /** The markers selected on the map (MarkerSelection's pair). */
        fun getSelectedMarkers(): List<com.planitphoto.photo.entity.Marker> =
            listOfNotNull(MarkerSelection.firstMarker, MarkerSelection.secondMarker).distinct()

        /** Whether the device has telephony. */
        fun hasTelephonyModule(): Boolean =
            context.packageManager.hasSystemFeature(android.content.pm.PackageManager.FEATURE_TELEPHONY)

        /** The markers on the map (mVisibleMarkers), by key. */
        fun getMarkers(): Map<String?, com.planitphoto.photo.entity.Marker> = mVisibleMarkers

        /** Takes a local marker off the map and out of the store. */
        fun removeMarker(marker: com.planitphoto.photo.entity.Marker) {
            // The shown marker holds the pin; the caller's may be a stored copy.
            val shown = mVisibleMarkers.remove(marker.key) ?: marker
            map?.setMarkerVisible(shown, false)
            data.DataManager.deleteMarker(marker)
        }

        /** Whether 3D models are unlocked (the model subscription). */
        val isModelEnabled: Boolean
            get() = purchase.PurchaseState.of("model") == purchase.PurchaseState.modelUnlocked()

        /** How the user's own markers show: 1 faded, otherwise like the others. */
        var markerVisibility = 0

        /** The number of samples of an elevation profile. */
        var elevationSamples = 100

        /** The running main activity, or null before one starts. */
        fun liveInstance(): MainActivity? = live

        /** Whether a redraw of the map is already due (setPendingUpdate). */
        val isRedrawPending: Boolean
            get() = live?.pendingUpdate == true

        // Tasks (plan copies) changed since they were opened, by id; saving one clears it.
        private val pendingTasks = HashSet<Long>()

        fun clearTaskPending(plan: com.planitphoto.photo.entity.Plan) {
            plan.id?.let { pendingTasks.remove(it) }
        }

        /** What is fetched for the visible region: setting autoFetch, fetch on every task save. */
        class FetchOptions {
            fun isAutoFetch(): Boolean = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("autoFetch", false)
        }

        private val fetchOptions = FetchOptions()

        fun getFetchOptions(): FetchOptions = fetchOptions

        /** The temperature last fetched for the plan's place, °C; null when unknown. */
        private var cachedTemperature: Double? = null

        fun setCachedTemperature(temperature: Double?) {
            cachedTemperature = temperature
        }

        /** The picture being captured for the viewfinder; null when none is. */
        private var imageCapture: String? = null

        fun setImageCaptureActive(capture: String?) {
            imageCapture = capture
        }

        // Ephemeris panels.

        /** Whether the ephemeris shows (its panel is open), so the map shows the sun's and moon's directions. */
        val isEphemerisEnabled: Boolean
            get() = live?.ephemerisFragment?.isShown() == true

        /** What draws the pages' results on the main map (showAll takes them off): the map. */
        fun panelManager(): MapController? = map
        /** What the main map shows (OfflineMode): the map itself, or the grid of offline map tiles. */
        val mapMode: map.MapMode
            get() = OfflineMode.mode

        /**
         * The map is zoomed out more than two levels under a city's zoom, the zoom the hotspot
         * page's "zoom in" brings it to: its search waits for that.
         */
        val isBelowCityZoom: Boolean
            get() = map?.let { it.zoom < it.getSpeed(MapController.ScaleLevel.City) - 2 } ?: false

        // Stars, camera settings, aurora and calendar.

        /** Whether the main screen shows the camera view (setCameraMode). */
        private var cameraMode = false

        /**
         * The viewfinder's picture: its content URI, the file it is read from (where a capture is
         * written, cleared once read), and the picture with its pose.
         */
        private var photoUri: Uri? = null
        private var picturePath: String? = null
        private var picture: PictureMetaData? = null

        fun setPhotoUri(uri: Uri?) {
            photoUri = uri
        }

        /** The URI the picture was shared or picked under. */
        fun getShareUri(): Uri? = photoUri

        fun getPicturePath(): String? = picturePath

        fun setPicturePath(path: String?) {
            picturePath = path
        }

        fun setTargetPicturePath(path: String?) {
            picturePath = path
        }

        /** The app that shared the picture; null, as no app shares pictures into this build. */
        fun getClientName(): String? = null

        fun setPictureZ(picture: PictureMetaData?) {
            this.picture = picture
        }

        // What the viewfinder draws over the picture: its grid, the routes and the labels.
        private var showGrid = false
        private var showRoutes = false
        private var showLabels = true

        fun setShowGridFlag(show: Boolean) {
            showGrid = show
        }

        fun setShowRoutes(show: Boolean) {
            showRoutes = show
        }

        fun setShowLabels(show: Boolean) {
            showLabels = show
        }

        /** The camera rides a drone held in place (its focal length is the drone's, not chosen). */
        var isDroneFixed = false

        /** The camera rides a drone flying freely. */
        var isDroneFree = false

        /** The drone's flights are shown (a free drone's camera then follows them). */
        var showFlights = false

        /** The ephemeris host of the running activity, whose calendar slider the aurora page uses. */
        val searchHelper: EphemerisFragment?
            get() = live?.ephemerisFragment

        // Elevation.

        /** Whether the offline elevation tiles are told after the download screen closes: when there are some. */
        fun isSettingT5(): Boolean = ElevationManager.getInstance().getAllPoints()?.isNotEmpty() == true

        /** Moves the map to the middle of the offline elevation tile name ("N46E007.hgt"). */
        fun moveToElevationPoint(name: String) {
            val point = ElevationManager.getInstance().getPoint(name) ?: return
            live?.moveTo(point.x + 0.5, point.y + 0.5, true)
        }

        /**
         * The current elevation service, which the lookups go to: the app's own service unless
         * another is chosen (ElevationLoader).
         */
        var upgradeHelper: ElevationProvider = GoogleElevationProvider()

        /** The current elevation service under the name the caches use. */
        val elevationService2: ElevationProvider
            get() = upgradeHelper

        fun getElevationService(): ElevationProvider = upgradeHelper

        fun setElevationService(service: ElevationProvider) {
            upgradeHelper = service
        }

        /** Request code of the storage permission for the offline elevation folder. */
        const val REQUEST_STORAGE = 3001

        // the row of the current service in the compare-providers dialog: 0 Google, 1 Bing,
        // 2 the app's own service, 3 GPXZ
        private var elevationProvider = 2

        fun getElevationProvider(): Int = elevationProvider

        fun setElevationProvider(position: Int) {
            elevationProvider = position
        }

        private fun keySetting(key: String): String? =
            PreferenceManager.getDefaultSharedPreferences(appContext).getString(key, null)

        private fun setKeySetting(key: String, value: String?) {
            PreferenceManager.getDefaultSharedPreferences(appContext).edit().putString(key, value).apply()
        }

        /** The user's API keys of the elevation services, as the services settings store them. */
        var googleApiKey: String?
            get() = keySetting("googleMapsKey")
            set(value) = setKeySetting("googleMapsKey", value)

        fun getGoogleKey(): String? = googleApiKey

        var gpxzApiKey: String?
            get() = keySetting("gpxzMapsKey")
            set(value) = setKeySetting("gpxzMapsKey", value)

        fun getGpxzKey(): String? = gpxzApiKey

        @get:JvmName("bingKeyValue")
        var bingKey: String?
            get() = keySetting("bingMapsKey")
            set(value) = setKeySetting("bingMapsKey", value)

        fun getBingKey(): String? = bingKey

        private val network = NetworkSwitch()

        /** The app's switch for network lookups (ElevationManager.pauseNetwork/resumeNetwork). */
        fun getNetwork(): NetworkSwitch = network

        /** While the app works offline, heights come from the offline elevation tiles. */
        val useOfflineElevation: Boolean
            get() = network.isOffline()

        /** Whether the offline tiles answer only for points outside urban areas. */
        var restrictToRegion = false

        /** Whether the user has the paid version, which looks heights up on demand. */
        fun isPremium(): Boolean = isProVersion
    }
}

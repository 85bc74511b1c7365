package settings

import com.dorvodor.photographertools.common.elevation.ElevationManager
import com.dorvodor.photographertools.common.elevation.ElevationProfile
import android.app.Activity
import android.content.SharedPreferences
import android.preference.PreferenceManager
import app.ephemeris.AppPreferences
import app.location.LocationTracker
import app.location.TargetType
import com.dorvodor.photographertools.common.MainActivity
import com.dorvodor.photographertools.common.PlanItApp
import com.planitphoto.photo.StringUtils
import constants.GeoConstants
import ephemeris.geo.GeoPoint
import geomath.GeoMath

/**
 * The main screen's plan settings: the camera's place (the app's current location, which
 * LocationTracker holds) and the scene's, the map position last saved (kept in the default
 * preferences), and the camera and exposure values the dialogs set, which live while the app runs.
 *
 * Callers name one value under several names (currentLocation, getLocation, getObserverLocation,
 * isPortrait and useVerticalIcons...). Distances from the dialogs are in metres; getSceneDistance
 * and the focus distance are in millimetres, as their callers show them.
 */
object AppSettings {
    /** Depth-of-field display; the order follows the options list of the depth-of-field dialog. */
    enum class FocusMode {
        DepthOfField,
        FocusStacking
    }

    private var scene: GeoPoint? = null

    var aperture = 8.0
    var equivalentAperture = 8.0

    /** The shutter speed in seconds. */
    var shutterSpeed = 1 / 125.0
    var iso = 100
    var isoOverride = -1
    var latitude = -1.0
    var longitude = -1.0

    /** The focal length in mm. */
    var focalLength = 50.0

    /** Whether a teleconverter is fitted. */
    var extender = false

    /** Whether the camera is held upright. */
    @get:JvmName("isPortraitValue")
    var isPortrait = false
    var focusMode = FocusMode.DepthOfField
    private var focusDistance = -1.0
    private var focalIndex = 0
    private var distanceFromCamera = 0.0

    private fun preferences(): SharedPreferences = PreferenceManager.getDefaultSharedPreferences(PlanItApp.getAppContext())

    private fun point(latitudeKey: String, longitudeKey: String): GeoPoint? {
        val preferences = preferences()
        val latitude = preferences.getString(latitudeKey, null)?.toDoubleOrNull() ?: return null
        val longitude = preferences.getString(longitudeKey, null)?.toDoubleOrNull() ?: return null
        return GeoPoint(latitude, longitude)
    }

    private fun putPoint(editor: SharedPreferences.Editor, latitudeKey: String, longitudeKey: String, point: GeoPoint?) {
        if (point == null) {
            editor.remove(latitudeKey).remove(longitudeKey)
        } else {
            editor.putString(latitudeKey, point.latitude.toString()).putString(longitudeKey, point.longitude.toString())
        }
    }

    /** The camera's place: the app's current location. */
    fun currentLocation(): GeoPoint? = LocationTracker.currentLocation

    fun getCurrentLocation(): GeoPoint? = currentLocation()

    val currentLocation: GeoPoint?
        @JvmName("currentLocationValue") get() = currentLocation()

    fun getLocation(): GeoPoint? = currentLocation()

    /** The observer of the sight lines: the camera. */
    fun getObserverLocation(): GeoPoint? = currentLocation()

    /** The scene's place; null until one is set. */
    fun getSceneLocation(): GeoPoint? = scene

    fun setSceneLocation(location: GeoPoint?) {
        scene = location
    }

    /** The main screen's tool, a ToolType id (0 depth of field). */
    var toolMode = 0

    fun toolMode(): Int = toolMode

    /** The pins back at their start: no scene pin, focus at the default distance. */
    fun resetState() {
        scene = null
        focusDistance = -1.0
        distanceFromCamera = 0.0
    }

    /** The centre of the main map; null before the map starts. */
    fun getMapCenter(): GeoPoint? = MainActivity.map?.getCenter()

    /** The map centre saveMapSettings stored last. */
    val lastLatLng: GeoPoint?
        get() = point("mapLatitude", "mapLongitude")

    /** Stores the main map's centre and zoom. */
    @Suppress("UNUSED_PARAMETER")
    fun saveMapSettings(activity: Activity) {
        val map = MainActivity.map ?: return
        val editor = preferences().edit()
        putPoint(editor, "mapLatitude", "mapLongitude", map.getCenter())
        editor.putFloat("mapZoom", map.getZoom())
        editor.apply()
    }

    fun isMetricUnits(): Boolean = !StringUtils.isImperial()

    fun aperture(): Double = aperture

    /** The focal length, under the name the stars page reads it by. */
    fun durationSeconds(): Double = focalLength

    fun isPortrait(): Boolean = isPortrait

    fun useVerticalIcons(): Boolean = isPortrait

    /** The equivalent-exposure wheels: shutter speed, aperture and ISO. */
    fun setPresetValue(shutterSpeed: Double) {
        this.shutterSpeed = shutterSpeed
    }

    fun setListValue(aperture: Double) {
        equivalentAperture = aperture
    }

    fun setRangeValue(iso: Double) {
        this.iso = iso.toInt()
    }

    /** The scene's height over the ground in km. */
    fun getSceneHeight(): Double = GeoConstants.getTargetHeight()

    /** Camera to scene, in mm; 0 while either place is unset. */
    fun getSceneDistance(): Double {
        val camera = currentLocation() ?: return 0.0
        val target = getSceneLocation() ?: return 0.0
        return GeoMath.distance(camera, target) * 1000000
    }

    /** Puts the scene at the map centre when there is a camera but no scene yet. */
    fun checkSceneDistance() {
        if (currentLocation() != null && getSceneLocation() == null) {
            getMapCenter()?.let { setSceneLocation(it) }
        }
    }

    /** Moves the scene to meters from the camera, on the same bearing. */
    fun setSceneDistance(meters: Double) {
        val camera = currentLocation() ?: return
        setSceneLocation(destination(camera, meters, getSceneAzimuth()))
    }

    /** Moves the camera to meters from the scene, which stays. */
    fun setSceneDistanceAnchor(meters: Double) {
        val target = getSceneLocation() ?: return
        LocationTracker.updateLocation(destination(target, meters, getSceneAzimuth() + 180), TargetType.Camera)
    }

    /** The bearing from the camera to the scene in degrees; 0 while either place is unset. */
    fun getSceneAzimuth(): Double {
        val camera = currentLocation() ?: return 0.0
        val target = getSceneLocation() ?: return 0.0
        return GeoMath.distanceBetween(camera, target)[1]
    }

    /** Turns the scene around the camera to this bearing. */
    fun setSceneAzimuth(azimuth: Double) {
        val camera = currentLocation() ?: return
        setSceneLocation(destination(camera, getSceneDistance() / 1000, azimuth))
    }

    /** Moves the camera around the scene, which stays, so that the scene lies on this bearing. */
    fun setSceneAzimuthAnchor(azimuth: Double) {
        val target = getSceneLocation() ?: return
        LocationTracker.updateLocation(destination(target, getSceneDistance() / 1000, azimuth + 180), TargetType.Camera)
    }

    private fun destination(start: GeoPoint, meters: Double, bearing: Double): GeoPoint {
        val point = GeoMath.destination(start, meters / 1000, bearing)
        return GeoPoint(point[0], point[1])
    }

    /** The focus distance in mm, or -1 scene, -2 hyperfocal, -3 infinity. */
    fun getFocusDistance(): Double = focusDistance

    fun setFocusDistance(distance: Double) {
        focusDistance = distance
    }

    /** The drone camera: its index in the drone list's focal lengths. */
    fun setFocalIndex(index: Int) {
        focalIndex = index
    }

    /** The drone's distance from the camera in metres. */
    fun setMyDistanceFromCamera(meters: Double) {
        distanceFromCamera = meters
    }

    /** The range of the elevation circles: the profile reach, in km. */
    fun getMetricRange(): Double = AppPreferences.getMaxDistance(true) / 1000.0

    /** The same range in miles. */
    fun getImperialRange(): Double = getMetricRange() / 1.609344

    /** Whether the main map is up (the plan reset pauses it). */
    fun hasPrimaryMap(): Boolean = MainActivity.map != null

    /** Whether the main map is there to resume once the plan reset paused it. */
    fun hasSecondaryMap(): Boolean = MainActivity.map != null

    /** Whether a viewfinder draws its layers (sky, stars, guides) over the scene. */
    var overlayEnabled = true

    fun isOverlayEnabled(): Boolean = overlayEnabled

    /** The profile of the last marker whose elevation gain was asked for. */
    var elevationProfile: ElevationProfile? = null

    fun markerElevationResult(): ElevationProfile? = elevationProfile

    /**
     * The profile from the camera to the scene as far as the caches and the offline tiles hold
     * it; null without both places or while points are missing.
     */
    fun elevationResult(): ElevationProfile? {
        val camera = currentLocation() ?: return null
        val target = getSceneLocation() ?: return null
        return ElevationManager.getInstance().requestSamples(camera, target, -1, false) {}
    }
}

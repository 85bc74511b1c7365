/*
 * Supplies terrain elevations for single points, point pairs and camera-to-scene lines, checking
 * local values first and falling back to network lookups. A concrete subclass supplies the cache
 * and download primitives, and the companion object always builds an `ElevationCache` as the
 * shared instance. Network paths follow the same order: answer from local data if possible, refuse
 * free users without premium where that gate exists, refuse when offline, then start an
 * `AsyncTask` on the shared thread pool. Results always reach the caller through its callback,
 * with null meaning no answer. Line profiles and sampled routes are kept in lazily created
 * in-memory LRU caches keyed by the endpoint strings.
 */
package com.dorvodor.photographertools.common.elevation

import android.app.Activity
import android.content.Context
import android.graphics.Point
import android.os.AsyncTask
import android.util.LruCache
import app.time.NetworkUtils
import settings.AppSettings
import com.dorvodor.photographertools.common.MainActivity
import com.dorvodor.photographertools.common.PlanItApp
import ephemeris.geo.GeoPoint
import tasks.ElevationRequest
import terrain.ElevationResult
import tasks.MultiPointTask
import tasks.ProfileTask
import tasks.SampleTask
import storage.ElevationDatabase
import java.io.File
import java.util.concurrent.RejectedExecutionException
import kotlin.jvm.Transient

abstract class ElevationManager protected constructor() {

    // Database for all cached data
    private var database: ElevationDatabase = ElevationDatabase()

    // Cache for current profile data
    private var sampleCache: LruCache<String, ElevationProfile>? = null

    /**
     * Holds up to 10 samplers. The key gets a trailing "+" for full profiles, so full and partial
     * profiles for the same endpoints are stored separately.
     */
    private var profileCache: LruCache<String, CircleElevationSampler>? = null

    @Transient
    private val valueMap = HashMap<String, Any>()

    /**
     * A new sampler is stored before it has any data, so later calls for the same key get the same
     * instance while a `ProfileTask` fills it, as long as the entry is not evicted.
     */
    private fun getOrCreateProfile(d1: GeoPoint, d2: GeoPoint, fullProfile: Boolean): CircleElevationSampler {
        if (this.profileCache == null) {
            this.profileCache = LruCache(10)
        }
        val key = "$d1-$d2${if (fullProfile) "+" else ""}"
        val elevationProfile = profileCache!!.get(key)
        if (elevationProfile == null) {
            val newProfile = CircleElevationSampler(d1, d2)
            profileCache!!.put(key, newProfile)
            return newProfile
        }
        return elevationProfile
    }

    /**
     * Uses a 360-entry cache keyed only by the two endpoints, so each endpoint pair maps to one
     * `ElevationProfile`.
     */
    private fun getOrCreateSamples(d1: GeoPoint, d2: GeoPoint): ElevationProfile {
        if (this.sampleCache == null) {
            this.sampleCache = LruCache(360)
        }
        val key = "$d1-$d2"
        val elevationProfile = sampleCache!!.get(key)
        if (elevationProfile == null) {
            val newProfile = ElevationProfile(d1, d2)
            sampleCache!!.put(key, newProfile)
            return newProfile
        }
        return elevationProfile
    }

    /**
     * Both arguments are dereferenced with `!!`, so passing null for either throws
     * `NullPointerException`.
     */
    fun attachActivity(activity: Activity?, callback: ((Any?) -> Unit)?) {
        database.attachActivity(activity!!, callback!!)
    }

    abstract fun initialize(activity: Activity? = null)

    /**
     * Only the in-memory caches are emptied; the database is untouched. A cache that was never
     * created is skipped by the safe call.
     */
    fun clearCaches() {
        this.sampleCache?.evictAll()
        this.profileCache?.evictAll()
    }

    abstract fun removeEntry(key: String)

    abstract fun getCachedElevation(context: Context, p: GeoPoint?, key: Int? = null): Double?

    abstract fun putCachedElevation(p: GeoPoint, average: Double, key: Int? = null)

    abstract fun getEntryTime(key: String): Long

    abstract fun downloadElevation(context: Context, p: GeoPoint, showAnaglyph: Boolean): Double?

    fun getElevation(p: GeoPoint?): Double {
        val context = PlanItApp.appContext
        return getCachedElevation(context, p) ?: Double.NaN
    }

    /**
     * Only after `downloadElevation` returns null do the premium and offline gates apply. If the
     * thread pool rejects the task, the callback gets a result carrying the error message instead
     * of null.
     */
    fun fetchElevationAsync(param: GeoPoint, paid: Boolean, callback: (ElevationResult?) -> Unit) {
        val value = downloadElevation(PlanItApp.appContext, param, false)
        if (value != null) {
            callback.invoke(ElevationResult(doubleArrayOf(value)))
            return
        }
        if (!paid && !MainActivity.shared.isPremium()) {
            callback.invoke(null)
            return
        }
        if (MainActivity.shared.getNetwork().isOffline()) {
	        callback.invoke(null)
            return
        }
        val task = MultiPointTask(callback)
        try {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, param)
        } catch (e: RejectedExecutionException) {
            callback.invoke(ElevationResult(e.localizedMessage))
        }
    }

    /**
     * Returns the profile directly only when it has no unresolved points. Otherwise it returns
     * null, and the callback fires later from `ProfileTask`, or never if `shallLookup` is false.
     */
    fun requestProfile(cameraLatLng: GeoPoint, sceneLatLng: GeoPoint, fullProfile: Boolean, x: Float, y: Float, shallLookup: Boolean, extendTiles: Boolean, callback: (CircleElevationSampler?) -> Unit): CircleElevationSampler? {
        val profile = getOrCreateProfile(cameraLatLng, sceneLatLng, fullProfile)
        val scale = if (AppSettings.isMetricUnits()) AppSettings.getMetricRange() else AppSettings.getImperialRange()
        // The display range picks the sampling scale. For example, 15 gives 5, 30 gives 2, 5 gives
        // 10 and 100 gives 1, so shorter ranges get a larger scale.
        profile.scale = (
            when {
                scale < 10.0 -> 10
                scale < 20.0 -> 5
                scale < 50.0 -> 2
                else -> 1
            }
        )
        val unresolved = profile.collectUnresolvedPoints(x, y, extendTiles)
        if (unresolved.isNotEmpty()) {
            if (shallLookup) {
                if (MainActivity.shared.getNetwork().isOffline()) {
	                callback.invoke(null)
	                return null
                }

                val task = ProfileTask(profile, unresolved, callback)
                try {
                    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, *unresolved.toTypedArray())
                } catch (ignored: RejectedExecutionException) {
                    callback.invoke(null)
                }

            }
            return null
        }
        return profile
    }

    /**
     * If both points are cached, the callback fires at once without any network or premium check.
     * `context` is only dereferenced on the network path, and there it must be non-null.
     */
    fun fetchTwoElevations(context: Context?, p1: GeoPoint?, p2: GeoPoint?, paid: Boolean, callback: (ElevationResult?) -> Unit) {
	val e1Cached = getCachedElevation(PlanItApp.appContext, p1)
	val e2Cached = getCachedElevation(PlanItApp.appContext, p2)
        if (e1Cached != null && e2Cached != null) {
            callback.invoke(ElevationResult(doubleArrayOf(e1Cached, e2Cached)))
        } else if (!paid && !MainActivity.shared.isPremium()) {
            callback.invoke(null)
        } else {
	        if (MainActivity.shared.getNetwork().isOffline()) {
		        callback.invoke(null)
		        return
	        }

	        // Besides the app's own offline flag, actual connectivity is checked. Without a
	        // connection the callback gets null.
	        if (NetworkUtils.isConnected(context!!)) {
		        val task = MultiPointTask(callback)
		        try {
			        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, p1, p2)
		        } catch (e: RejectedExecutionException) {
			        callback.invoke(ElevationResult(e.localizedMessage))
		        }
	        } else {
		        callback.invoke(null)
	        }
        }
    }

    /**
     * A profile with `enabled` set is returned at once. The flag is set just before a `SampleTask`
     * starts and cleared if the pool rejects it, so a repeated request during a lookup does not
     * start a second task.
     */
    fun requestSamples(cameraLatLng: GeoPoint, sceneLatLng: GeoPoint, pointsCount: Int, shallLookup: Boolean, callback: (ElevationProfile?) -> Unit): ElevationProfile? {
        val routeProfile = getOrCreateSamples(cameraLatLng, sceneLatLng)
        if (routeProfile.enabled) {
            routeProfile.fraction = null
            callback.invoke(routeProfile)
            return routeProfile
        }
        // Each index already has a point, so the profile is treated as complete.
        if (routeProfile.pointMap.size == routeProfile.latLngByIndex.size && routeProfile.pointMap.isNotEmpty()) {
	        routeProfile.fraction = null
	        callback.invoke(routeProfile)
	        return routeProfile
        }
        // A lookup is attempted only when requested or when `ElevationAvailability` accepts the
        // camera position. Otherwise the callback gets null.
        if (shallLookup || ElevationAvailability.isValidLatLng(cameraLatLng)) {
            val unresolved = routeProfile.sampleElevations(pointsCount)
            if (unresolved.isNotEmpty()) {
                if (shallLookup) {
                    if (MainActivity.shared.getNetwork().isOffline()) {
	                    callback.invoke(null)
	                    return null
                    }

                    routeProfile.enabled = true
                    val task = SampleTask(routeProfile, unresolved, callback)
                    try {
                        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, *unresolved.toTypedArray())
                    } catch (ignored: RejectedExecutionException) {
                        routeProfile.enabled = false
                        callback.invoke(null)
                    }

                    return null
                } else {
                    callback.invoke(null)
                    return null
                }
            }
            // Nothing is left to fetch, so the profile is completed locally and handed back
            // synchronously as well as through the callback.
            SampleTask.complete(routeProfile)
            routeProfile.fraction = null
            callback.invoke(routeProfile)
            return routeProfile
        } else {
            callback.invoke(null)
            return null
        }
    }

    /**
     * Skips the cache and premium checks and only refuses when offline.
     */
    fun fetchElevations(params: Array<GeoPoint>, callback: (ElevationResult?) -> Unit) {
	    if (MainActivity.shared.getNetwork().isOffline()) {
		    callback.invoke(null)
		    return
	    }

        val task = MultiPointTask(callback)
        try {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, *params)
        } catch (e: RejectedExecutionException) {
            callback.invoke(ElevationResult(e.localizedMessage))
        }
    }

    fun computeKey(d1: Double, d2: Double): Long {
        return database.keyFor(d1, d2)
    }

    fun getDatabase(): ElevationDatabase {
        return database
    }

    /**
     * Goes through the shared instance rather than `this`. When that returns nothing, it falls
     * back to the database lookup with the same `paid` flag.
     */
    fun getElevationOrFetch(latLng: GeoPoint, paid: Boolean): Double? {
        val value = getInstance().downloadElevation(PlanItApp.appContext, latLng, paid)
        return value ?: getCachedValue(latLng, paid)
    }

    fun getCacheFile(): File? {
        return database.getFile()
    }

    fun getPoint(key: String?): Point? {
        return database.parsePoint(key!!)
    }

    fun getAllPoints(): List<*>? {
        return database.getPoints()
    }

    companion object {

        @Volatile
        private var instance: ElevationManager? = null

        /**
         * The next `getInstance` call builds and initializes a fresh provider with empty caches.
         */
        fun clearInstance() {
            instance = null
        }

        fun getInstance(): ElevationManager {
            if (instance == null) {
                synchronized(this) {
                    if (instance == null) {
                        val provider = ElevationCache()
                        provider.initialize()
                        instance = provider
                    }
                }
            }
            return instance!!
        }

        /**
         * Synchronized on the companion object, so database lookups from different threads run one
         * at a time.
         */
        @Synchronized
        fun getCachedValue(latLng: GeoPoint, paid: Boolean): Double? {
            return getInstance().getDatabase().findElevation(latLng.latitude, latLng.longitude, paid)
        }

        @Synchronized
        fun lookupRoute(request: ElevationRequest?): Double? {
            return getInstance().getDatabase().findRoute(request!!)
        }

        @Synchronized
        fun pauseNetwork() {
            MainActivity.shared.getNetwork().pause()
        }

        @Synchronized
        fun resumeNetwork() {
            MainActivity.shared.getNetwork().resume()
        }
    }
}

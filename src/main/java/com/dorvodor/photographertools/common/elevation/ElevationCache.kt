/*
 * Keeps six in-memory LRU maps of heights, one per slot, keyed by the string form of a GeoPoint,
 * with a last-write time per slot in entryTimes. Reads take an explicit slot or fall back to the
 * batchLimit of elevationService2, and putCachedElevation uses the same fallback so reads and
 * writes land in the same slot. On a miss, the height comes from the database only when offline
 * elevation is on or usesCache holds. initialize restores stored maps through DataManager and
 * saveCache writes them back, so initialize should run before the first lookup.
 */
package com.dorvodor.photographertools.common.elevation

import android.app.Activity
import android.content.Context
import androidx.collection.LruCache
import com.dorvodor.photographertools.common.MainActivity
import data.DataManager
import ephemeris.geo.GeoPoint
import maps.ElevationUtils

class ElevationCache: ElevationManager() {
    /**
     * Only six maps are created, so every slot index, explicit or from batchLimit, must stay
     * within 0..5.
     */
    private val caches = ArrayList<LruCache<String, Double>>()

    // per slot, when a height last entered it
    private val entryTimes = LongArray(6)

    init {
        for (i in 0..5) {
            // Each map keeps at most 5000 entries, and LruCache drops the least recently used key
            // once a put goes past that.
            caches.add(LruCache(5000))
        }
    }

    // each service's id is also the index of its cache
    private fun indexForName(name: String): Int {
        // An unrecognised name falls to slot 0, so removeEntry and getEntryTime then act on slot
        // 0.
        return when (name) {
            GoogleElevation.name -> GoogleElevation.limit
            BingElevationService.sProviderName -> BingElevationService.sProviderId
            GoogleElevationProvider.tag -> GoogleElevationProvider.limit
            ElevationProviderBase.tag -> ElevationProviderBase.limit
            IgnElevation.name -> IgnElevation.limit
            GpxzElevation.name -> GpxzElevation.limit
            else -> 0
        }
    }

    /**
     * True only when upgradeHelper is a GoogleElevationProvider and either region restriction is
     * off or ElevationUtils does not mark the point as urban.
     */
    private fun usesCache(location: GeoPoint): Boolean {
        return MainActivity.shared.upgradeHelper is GoogleElevationProvider &&
                (!MainActivity.shared.restrictToRegion || !ElevationUtils.Instance.isUrban(location.latitude, location.longitude))
    }

    fun getCached(location: GeoPoint?, index: Int? = null): Double? {
        if (location == null) {
            return null
        } else {
            val key = location.toString()
            // Two points whose toString forms match share one entry, and a null index reads the
            // slot of the current elevationService2.
            return caches[index ?: MainActivity.shared.elevationService2.batchLimit][key]
        }
    }

    fun saveCache() {
        DataManager.saveCaches(caches)
    }

    override fun removeEntry(name: String) {
        val index = indexForName(name)
        // Empties only the slot the name maps to, then clearCaches also runs.
        caches[index].evictAll()
        clearCaches()
    }

    override fun getCachedElevation(context: Context, location: GeoPoint?, index: Int?): Double? {
        if (location == null) {
            return null
        }
        else {
            val cached = getCached(location, index)
            return if (cached != null) {
                cached
            } else if (MainActivity.shared.useOfflineElevation || usesCache(location)) {
                getDatabase().downloadElevation(location.latitude, location.longitude)
            } else null
        }
    }

    override fun downloadElevation(context: Context, latLng: GeoPoint, useCache: Boolean): Double? {
        // Always reads the default slot with no explicit index, unlike getCachedElevation, and
        // hands useCache on to the database call.
        val cached = getCached(latLng)
        if (cached != null) {
            return cached
        } else if (MainActivity.shared.useOfflineElevation || usesCache(latLng)) {
            return getDatabase().downloadElevation(latLng.latitude, latLng.longitude, useCache)
        } else {
            return null
        }
    }

    override fun getEntryTime(name: String): Long {
        val index = indexForName(name)
        // An empty slot reports 0 even if a time was stored earlier, for example after removeEntry
        // evicted it.
        return if (caches[index].size() > 0) entryTimes[index] else 0L
    }

    override fun putCachedElevation(latLng: GeoPoint, elevation: Double, index: Int?) {
        val key = latLng.toString()
        val slot = index ?: MainActivity.shared.elevationService2.batchLimit
        caches[slot].put(key, elevation)
        // The time is stamped on every put, so it records the latest write to the slot, not the
        // first.
        entryTimes[slot] = System.currentTimeMillis()
    }

    override fun initialize(activity: Activity?) {
        DataManager.restoreCaches(caches)
        // Restored non-empty slots are stamped with the restore time, not with when their heights
        // were first stored.
        caches.forEachIndexed { slot, cache -> if (cache.size() > 0) entryTimes[slot] = System.currentTimeMillis() }
    }
}

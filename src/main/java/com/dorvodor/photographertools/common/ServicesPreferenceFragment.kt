/*
 * Builds the services settings screen: it loads the preference XML, binds list and text
 * preferences, and prompts the user for an API key when they pick a provider that needs one and
 * none is saved. Each elevation, model and eclipse cache entry shows its current state in its
 * summary. Clicking one asks for confirmation, clears the cache and refreshes the summary. Some
 * entries and groups are removed depending on MainActivity mode checks. Links for getting keys
 * open in a browser. All wiring happens once in onCreate, and the private helpers run either there
 * or later from the listeners it installs.
 */
package com.dorvodor.photographertools.common

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.preference.EditTextPreference
import android.preference.ListPreference
import android.preference.Preference
import android.preference.PreferenceFragment
import android.preference.PreferenceGroup
import app.time.DialogHelper
import app.time.ListPreferenceHelper
import app.time.ToastHelper
import com.parse.ParseQuery
import com.dorvodor.photographertools.common.elevation.BingElevationService
import com.dorvodor.photographertools.common.elevation.ElevationManager
import com.dorvodor.photographertools.common.elevation.GoogleElevation
import com.dorvodor.photographertools.common.elevation.GoogleElevationProvider
import com.dorvodor.photographertools.common.elevation.GpxzElevation
import com.dorvodor.photographertools.common.elevation.IgnElevation
import data.DataManager
import java.net.URL
import text.StringFormatter

/**
 * Settings fragment for map, search, timezone and elevation services and their caches, using the
 * framework PreferenceFragment API.
 */
class ServicesPreferenceFragment : PreferenceFragment() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Captured once so the same Activity reference is handed to every cache setup and kept by
        // the click listeners it installs.
        val activity = activity
        // Must run before any findPreference call below, since the lookups only find preferences
        // defined in this inflated resource.
        addPreferencesFromResource(R.xml.settings_services)

        PreferenceBinder.initListPreference(this, "mapProvider3")
        PreferenceBinder.initListPreference(this, "locationProvider3")
        // The search provider checks for a key only when the user changes it, so opening the
        // screen never pops a dialog.
        findPreference("searchProvider3")?.let { pref ->
            if (pref is ListPreference) {
                pref.onPreferenceChangeListener = Preference.OnPreferenceChangeListener { preference, newValue ->
                    ListPreferenceHelper.updateListSummary(pref, newValue)
                    updateSearchProviderKey(pref, newValue.toString(), true)
                    // Returning true accepts the change, so the new value is saved after the
                    // summary and key checks run.
                    true
                }
                // Shows the currently selected entry at startup, since the change listener only
                // runs on later edits.
                pref.summary = pref.entry
            }
        }
        findPreference("timezoneProvider")?.let { listPref ->
            if (listPref is ListPreference) {
                listPref.onPreferenceChangeListener = Preference.OnPreferenceChangeListener { preference, newValue ->
                    ListPreferenceHelper.updateListSummary(listPref, newValue)
                    updateTimezoneProviderKey(listPref, newValue.toString(), true)
                    true
                }
                listPref.summary = listPref.entry
            }
        }
        // This list gets a usage summary instead of its entry name, so its listener calls
        // updateElevationSummary rather than updating the list summary.
        findPreference("elevationServiceProvider2")?.let { listPref ->
            if (listPref is ListPreference) {
                listPref.onPreferenceChangeListener = Preference.OnPreferenceChangeListener { preference, newValue ->
                    updateElevationSummary(listPref, newValue.toString(), true)
                    true
                }
                val value = listPref.value
                // Passes alert as false so the initial summary is filled in without prompting for
                // a missing key.
                updateElevationSummary(listPref, value, false)
            }
        }
        PreferenceBinder.initListPreference(this, "preferredServerLocation2")
        PreferenceBinder.initListPreference(this, "useGCJGoogle")
        PreferenceBinder.initEditTextPreference(this, "googleMapsKey")
        PreferenceBinder.initEditTextPreference(this, "bingMapsKey")
        PreferenceBinder.initEditTextPreference(this, "tiandituMapsKey")
        PreferenceBinder.initEditTextPreference(this, "geovisearthMapsKey")
        PreferenceBinder.initEditTextPreference(this, "thunderforestMapsKey")
        PreferenceBinder.initEditTextPreference(this, "mapboxMapsKey")
        PreferenceBinder.initEditTextPreference(this, "gpxzMapsKey")
        PreferenceBinder.initListPreference(this, "googleTileServer")

        // Each cache preference is tied to the name its elevation source uses as a cache key, so
        // clearing one removes only that source's entry.
        setupElevationCache(activity, "googleElevationCache", GoogleElevation.name)
        setupElevationCache(activity, "bingElevationCache", BingElevationService.sProviderName)
        setupElevationCache(activity, "planitElevationCache", GoogleElevationProvider.tag)
        setupElevationCache(activity, "ignElevationCache", IgnElevation.name)
        setupElevationCache(activity, "gpxzElevationCache", GpxzElevation.name)
        if (MainActivity.isMapModeC()) {
            setupModelCache(activity, "planitModelCache")
        } else {
            // Outside this mode the model cache entry is taken out of its group, so it never
            // appears and setupModelCache is skipped.
            val categoryPreference = findPreference("planitServices") as PreferenceGroup
            categoryPreference.removePreference(findPreference("planitModelCache"))
        }
        if (MainActivity.isMapModeA()) {
            setupEclipseFileCache(activity, "eclipseFileCache")
        } else {
            val categoryPreference = findPreference("planitServices") as PreferenceGroup
            categoryPreference.removePreference(findPreference("eclipseFileCache"))
        }
        if (MainActivity.G42()) {
            // drop the per-service groups from the elevation section in this mode
            val elevationCategoryPref = findPreference("elevation") as PreferenceGroup
            elevationCategoryPref.removePreference(
                    findPreference("googleServices") as PreferenceGroup)
            elevationCategoryPref.removePreference(
                    findPreference("bingServices") as PreferenceGroup)
            elevationCategoryPref.removePreference(
                    findPreference("thunderforestServices") as PreferenceGroup)
            elevationCategoryPref.removePreference(
                    findPreference("ignServices") as PreferenceGroup)
            elevationCategoryPref.removePreference(
                    findPreference("mapboxServices") as PreferenceGroup)
        }

        setApplyLink("googleApplyKey", R.string.url_google_maps_key)
        setApplyLink("bingApplyKey", R.string.url_bing_maps_key)
        setApplyLink("tiandituApplyKey", R.string.url_tianditu_maps_key)
        setApplyLink("geovisearthApplyKey", R.string.url_geovisearth_maps_key)
        setApplyLink("thunderforestApplyKey", R.string.url_thunderforest_maps_key)
        setApplyLink("mapboxApplyKey", R.string.url_mapbox_maps_key)
        setApplyLink("gpxzApplyKey", R.string.url_gpxz_key)

        // Receives the elevation group after any removals above, so it sees the group in its final
        // form.
        PreferenceBinder.setupAircraftPreferences(this, findPreference("elevation") as PreferenceGroup)
    }

    /**
     * Maps the stored provider value to a display name and request counter. For example, "0" uses
     * elevationProviders[0], "1" uses index 1, "3" uses index 2 and "5" uses index 3. Any other
     * value leaves the summary unchanged. With alert true, Google, Bing or GPXZ choices show a key
     * dialog if that service's key text is null or blank. The "3" choice never prompts.
     */
    private fun updateElevationSummary(preference: Preference, value: String, alert: Boolean) {
        val elevationProviders = resources.getStringArray(R.array.elevation_providers)
        val summaryFormat = getString(R.string.hint_elevation_usage)
        if ("0" == value) {
            val summary = StringFormatter.format(summaryFormat, elevationProviders[0], GoogleElevation.requestCount)
            preference.summary = summary
            findPreference("googleMapsKey")?.let {
                if (alert) {
                    // Reads the key from the EditTextPreference that holds it, so the preference
                    // under this key must be an EditTextPreference.
                    val googleKey = (it as EditTextPreference).text
                    if (googleKey.isNullOrBlank()) {
                        MapUtils.showGoogleKeyDialog(activity, elevationProviders[0])
                    }
                }
            }
        } else if ("1" == value) {
            val summary = StringFormatter.format(summaryFormat, elevationProviders[1], BingElevationService.requestCount)
            preference.summary = summary
            findPreference("bingMapsKey")?.let {
                if (alert) {
                    val bingKey = (it as EditTextPreference).text
                    if (bingKey.isNullOrBlank()) {
                        MapUtils.showBingKeyDialog(activity, elevationProviders[1])
                    }
                }
            }
        } else if ("3" == value) {
            val summary = StringFormatter.format(summaryFormat, elevationProviders[2], GoogleElevationProvider.requestCount)
            preference.summary = summary
        } else if ("5" == value) {
            val s = elevationProviders[3]
            val summary = StringFormatter.format(summaryFormat, s, GpxzElevation.requestCount)
            preference.summary = summary
            findPreference("gpxzMapsKey")?.let {
                if (alert) {
                    val gpxzKey = (it as EditTextPreference).text
                    if (gpxzKey.isNullOrBlank()) {
                        MapUtils.showGpxzKeyDialog(activity, s)
                    }
                }
            }
        }
    }

    /**
     * Only search values "3" and "4" need a key: "3" checks the Google key and "4" the Bing key.
     * Each uses the matching label from search_provider_choices in the dialog. Other values do
     * nothing. The preference argument is not read.
     */
    private fun updateSearchProviderKey(preference: Preference, value: String, alert: Boolean) {
        if ("3" == value) {
            val s = resources.getStringArray(R.array.search_provider_choices)[3]
            findPreference("googleMapsKey")?.let {
                if (alert) {
                    val googleKey = (it as EditTextPreference).text
                    if (googleKey.isNullOrBlank()) {
                        MapUtils.showGoogleKeyDialog(activity, s)
                    }
                }
            }
        } else if ("4" == value) {
            val s = resources.getStringArray(R.array.search_provider_choices)[4]
            findPreference("bingMapsKey")?.let {
                if (alert) {
                    val bingKey = (it as EditTextPreference).text
                    if (bingKey.isNullOrBlank()) {
                        MapUtils.showBingKeyDialog(activity, s)
                    }
                }
            }
        }
    }

    /**
     * Same pattern as the search check, applied to timezone values: "0" needs the Google key and
     * "1" the Bing key. Each uses its label from timezone_providers.
     */
    private fun updateTimezoneProviderKey(preference: Preference, value: String, alert: Boolean) {
        if ("0" == value) {
            val s = resources.getStringArray(R.array.timezone_providers)[0]
            findPreference("googleMapsKey")?.let {
                if (alert) {
                    val googleKey = (it as EditTextPreference).text
                    if (googleKey.isNullOrBlank()) {
                        MapUtils.showGoogleKeyDialog(activity, s)
                    }
                }
            }
        } else if ("1" == value) {
            val s = resources.getStringArray(R.array.timezone_providers)[1]
            findPreference("bingMapsKey")?.let {
                if (alert) {
                    val bingKey = (it as EditTextPreference).text
                    if (bingKey.isNullOrBlank()) {
                        MapUtils.showBingKeyDialog(activity, s)
                    }
                }
            }
        }
    }

    /**
     * The summary shows only the host part of the URL resource, not its path. Clicking opens the
     * full URL through an ACTION_VIEW intent. A string that java.net.URL cannot parse throws here,
     * during onCreate.
     */
    private fun setApplyLink(prefKey: String, url: Int) {
        findPreference(prefKey)?.let {
            val u = getString(url)
            val host = URL(u).host
            it.summary = host
            it.onPreferenceClickListener = Preference.OnPreferenceClickListener {
                val browserIntent = Intent(Intent.ACTION_VIEW)
                browserIntent.data = Uri.parse(u)
                startActivity(browserIntent)
                true
            }
        }
    }

    /**
     * The summary shows the eclipse cache size when the screen opens. A click reads the size
     * again, so the dialog only appears if something is cached at that moment.
     */
    private fun setupEclipseFileCache(activity: Activity, key: String) {
        val pref = findPreference(key)
        if (pref != null) {
            val cacheFormat = activity.getString(R.string.text_file_cache)
            val size = DataManager.getEclipseCacheSize()
            val summary = StringFormatter.format(cacheFormat, size)
            pref.summary = summary
            pref.onPreferenceClickListener = Preference.OnPreferenceClickListener {
                if (DataManager.getEclipseCacheSize() > 0) {
                    DialogHelper.showConfirmDialog(activity, R.string.pref_eclipse_cache,
                            R.string.message_eclipse_cache,
                            { clearEclipseCache(pref, activity) },
                            R.string.button_ok,
                            { onEclipseCacheCancel() },
                            R.string.action_cancel)
                }
                // The click counts as handled even when the size is zero and no dialog is shown.
                true
            }
        }
    }

    /**
     * Reads the size again after clearing, so the summary reflects whatever DataManager now
     * reports rather than an assumed zero.
     */
    private fun clearEclipseCache(pref: Preference, activity: Activity) {
        DataManager.clearEclipseCache()
        val cacheFormat = activity.getString(R.string.text_file_cache)
        val size = DataManager.getEclipseCacheSize()
        val summary = StringFormatter.format(cacheFormat, size)
        pref.summary = summary
        val msg = activity.getString(R.string.message_eclipse_cache_cleared)
        ToastHelper.showToast(activity, msg)
    }

    /**
     * Cancel callback for the confirm dialog; dismissing leaves the cache and summary as they
     * were.
     */
    private fun onEclipseCacheCancel() {}

    /**
     * Unlike the other setup helpers this one is public and takes nullable arguments. A null
     * datasource throws at the non-null assertion once the preference is found. The summary is
     * built from the entry time ElevationManager returns for that datasource. A click offers to
     * clear the entry only while that time is above zero.
     */
    fun setupElevationCache(activity: Activity, key: String?, datasource: String?) {
        val pref = findPreference(key)
        if (pref != null) {
            val cacheFormat = activity.getString(R.string.text_elevation_cache)
            val timestamp = ElevationManager.getInstance().getEntryTime(datasource!!)
            val summary = StringFormatter.format(cacheFormat, timestamp)
            pref.summary = summary
            pref.onPreferenceClickListener = Preference.OnPreferenceClickListener {
                if (ElevationManager.getInstance().getEntryTime(datasource) > 0) {
                    DialogHelper.showConfirmDialog(activity, R.string.pref_elevation_cache,
                            R.string.message_elevation_cache,
                            { clearElevationCache(datasource, pref, activity) },
                            R.string.button_ok,
                            { onElevationCacheCancel() },
                            R.string.action_cancel)
                }
                true
            }
        }
    }

    /**
     * Removes this datasource's entry, then reads its entry time again so the summary shows the
     * state after removal.
     */
    private fun clearElevationCache(key: String, pref: Preference, activity: Activity) {
        val elevation = ElevationManager.getInstance()
        elevation.removeEntry(key)

        val cacheFormat = activity.getString(R.string.text_elevation_cache)
        val timestamp = elevation.getEntryTime(key)
        val summary = StringFormatter.format(cacheFormat, timestamp.toLong())
        pref.summary = summary
    }

    private fun onElevationCacheCancel() {}

    /**
     * Follows the same size, confirm, clear and refresh flow as the eclipse cache, using
     * DataManager's model cache size.
     */
    private fun setupModelCache(activity: Activity, key: String) {
        val pref = findPreference(key)
        if (pref != null) {
            val cacheFormat = activity.getString(R.string.text_model_cache)
            val size = DataManager.getModelCacheSize()
            val summary = StringFormatter.format(cacheFormat, size)
            pref.summary = summary
            pref.onPreferenceClickListener = Preference.OnPreferenceClickListener {
                if (DataManager.getModelCacheSize() > 0) {
                    DialogHelper.showConfirmDialog(activity, R.string.pref_model_cache,
                            R.string.message_model_cache,
                            { clearModelCache(pref, activity) },
                            R.string.button_ok,
                            { onModelCacheCancel() },
                            R.string.action_cancel)
                }
                true
            }
        }
    }

    /**
     * Clears the Parse SDK's cached query results, the DataManager model cache and MainActivity's
     * camera settings, in that order. Only after all three does it recompute the size shown in the
     * summary.
     */
    private fun clearModelCache(pref: Preference, activity: Activity) {
        ParseQuery.clearAllCachedResults()
        DataManager.clearModelCache()
        MainActivity.getCameraSettings().clear()
        val cacheFormat = activity.getString(R.string.text_model_cache)
        val size = DataManager.getModelCacheSize()
        val summary = StringFormatter.format(cacheFormat, size)
        pref.summary = summary
        val msg = activity.getString(R.string.message_model_cache_cleared)
        ToastHelper.showToast(activity, msg)
    }

    /**
     * Cancel callback for the model cache dialog; nothing is cleared.
     */
    private fun onModelCacheCancel() {}
}

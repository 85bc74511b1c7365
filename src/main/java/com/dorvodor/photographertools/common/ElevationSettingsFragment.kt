/*
 * Builds the terrain and elevation settings screen from an XML preference resource, then changes
 * it at runtime. The admin-only earth radius entry is set up for admins and removed for everyone
 * else. The camera and scene height entries show their current height as a summary and open a
 * height dialog when clicked. The offline hgt folder list is filled from the external storage
 * volumes the app can see; it stays on screen only when there are two or more volumes, and its
 * summary becomes an error when the selected folder cannot be reached.
 */
package com.dorvodor.photographertools.common

import app.admin.ParseUtils
import android.os.Bundle
import android.preference.ListPreference
import android.preference.Preference
import android.preference.PreferenceFragment
import android.preference.PreferenceGroup
import androidx.core.content.ContextCompat
import com.planitphoto.photo.StringUtils
import constants.GeoConstants
import settings.AppSettings
import app.ephemeris.EphemerisFragment
import app.time.FileUtils
import app.time.ListPreferenceHelper
import java.io.File

class ElevationSettingsFragment : PreferenceFragment() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        addPreferencesFromResource(R.xml.settings_elevation)

        // Held so the folder preference can be removed from this group at the end.
        val terrainCategory: PreferenceGroup = findPreference("elevation") as PreferenceGroup

        if (ParseUtils.isAdmin()) {
            PreferenceBinder.initListPreference(this, "earthRadius")
        } else {
            (findPreference("elevation") as PreferenceGroup).removePreference(findPreference("earthRadius"))
        }

        // Both lookups are nullable casts, so the XML may leave out either entry; each block below
        // runs only when its entry exists.
        val cameraHeightAdjustment = findPreference("cameraHeightAdjustment") as Preference?
        val sceneHeightAdjustment = findPreference("subjectHeight") as Preference?
        if (cameraHeightAdjustment != null) {
            cameraHeightAdjustment.title = resources.getString(StringRes.pref_camera_height_adjustment)
            // The stored height is scaled by 1000 before formatting, so a value of 0.0015 is
            // passed to formatDistance as 1.5.
            cameraHeightAdjustment.summary = StringUtils.formatDistance(MainActivity.getDistanceUnit(), GeoConstants.getDefaultHeight() * 1000.0f)
            cameraHeightAdjustment.onPreferenceClickListener = Preference.OnPreferenceClickListener { preference ->
                MainActivity.getInstance()?.getTimeControl()?.openCameraHeight(activity, preference)
                true
            }
        }

        if (sceneHeightAdjustment != null) {
            sceneHeightAdjustment.title = resources.getString(StringRes.pref_scene_height_adjustment)
            sceneHeightAdjustment.summary = StringUtils.formatDistance(MainActivity.getDistanceUnit(), AppSettings.getSceneHeight() * 1000.0f)
            sceneHeightAdjustment.onPreferenceClickListener = Preference.OnPreferenceClickListener { preference ->
                EphemerisFragment.openHeightDialog(activity, preference)
                true
            }
        }

        // This is a non-null cast, so the XML must define this key or onCreate throws.
        val offlineHGTFolderLocation = findPreference("offlineHGTFolderLocation") as ListPreference
        val context = PlanItApp.getAppContext()
        // There is one entry per storage volume with the primary volume at index 0; entries for
        // unavailable volumes may be null.
        val externalDir = ContextCompat.getExternalFilesDirs(context, null)
        // With exactly two volumes the list gets two entries: PFT/hgt under the storage root and
        // an hgt folder on the second volume. With more than two volumes neither branch runs and
        // the XML entries are kept.
        if (externalDir.size == 2) {
            @Suppress("DEPRECATION")
            var pftPath = FileUtils.getStorageRoot(context).toString() + File.separator + "PFT/hgt"
            pftPath = FileUtils.getFolderPath(context, pftPath)
            val hgtDir = externalDir[1]
            val hgtPath = if (hgtDir != null) {
                // Every "/files" is dropped so hgt sits beside the app folder, e.g.
                // "/storage/X/Android/data/pkg/files" becomes "/storage/X/Android/data/pkg/hgt".
                FileUtils.getFolderPath(context, hgtDir.absolutePath.replace("/files", "") + File.separator + "hgt")
            } else {
                // A null second volume still yields a second entry, showing the error text in
                // place of a path.
                getString(StringRes.error_sd_card_malfunction)
            }

            offlineHGTFolderLocation.entries = arrayOf<CharSequence>(pftPath, hgtPath)
        } else if (externalDir.size == 1) {
            @Suppress("DEPRECATION")
            val pftPath = FileUtils.getFolderPath(context, FileUtils.getStorageRoot(context).toString() + File.separator + "PFT/hgt")
            offlineHGTFolderLocation.entries = arrayOf<CharSequence>(pftPath)
        }

        PreferenceBinder.initListPreference(this, "offlineHGTFolderLocation")

        val folderLocation = findPreference("offlineHGTFolderLocation") as ListPreference
        // In the China region the paths set above are replaced by a resource array.
        if (MainActivity.isChinaRegion()) {
            folderLocation.setEntries(R.array.folders_hgt_china)
        }

        // When there are fewer than two volumes, including none, the preference is removed. A null
        // value counts as "0", and each value shows an error summary when its chosen hgt folder
        // cannot be accessed.
        if (externalDir.size >= 2) {
            // "0" and "1" pick the root and second-volume folders, matching the entry order built
            // above.
            val locationValue = folderLocation.value
            // The list summary is set first, so the error summaries below replace it only when
            // access fails.
            ListPreferenceHelper.updateListSummary(folderLocation)
            if (locationValue == null || "0" == locationValue.trim()) {
                @Suppress("DEPRECATION")
                val pftFolder = FileUtils.findAccessibleFile(context, "PFT/", "hgt")
                if (pftFolder == null) {
                    folderLocation.summary = getString(StringRes.error_no_access_to_storage)
                }
            }  else if ("1" == locationValue.trim()) {
                val hgtDir = externalDir[1]
                // This rebuilds the same second-volume path as the entry above; a missing,
                // non-directory or unreadable folder gets the error summary.
                val hgtFolder = if (hgtDir != null) File(hgtDir.absolutePath.replace("/files", "") + File.separator + "hgt") else null
                if (hgtFolder == null || !hgtFolder.isDirectory || !hgtFolder.canRead()) {
                    folderLocation.summary = getString(StringRes.error_no_access_to_storage)
                }
            }
        } else {
            // hide it when there is only one choice
            terrainCategory.removePreference(folderLocation)
        }
    }
}

/*
 * Shows the tool preferences and sets up their list summaries. The multiple-rows list first has
 * its labels rewritten, then gets initialised.
 */
package com.dorvodor.photographertools.common

import android.os.Bundle
import android.preference.ListPreference
import android.preference.PreferenceFragment
import text.StringFormatter

class ToolSettingsFragment : PreferenceFragment() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        addPreferencesFromResource(XmlRes.settings_tools_no_pano)
        PreferenceBinder.initListPreference(this, "gridLines")
        PreferenceBinder.bindListSummary(this, "overlap")
        PreferenceBinder.initListPreference(this, "rotationIncrement")

        val multipleRows = findPreference("multipleRows") as ListPreference
        val rows = resources.getStringArray(ArrayRes.multiple_rows)
        // The first eleven labels are wrapped in the multiple_rows_ratio format, so the array must
        // hold at least eleven items.
        for (i in 0 until 11) {
            rows[i] = StringFormatter.format(
                resources.getString(StringRes.multiple_rows_ratio),
                rows[i]
            )
        }
        multipleRows.entries = rows as Array<CharSequence>
        PreferenceBinder.initListPreference(this, "multipleRows")
    }
}

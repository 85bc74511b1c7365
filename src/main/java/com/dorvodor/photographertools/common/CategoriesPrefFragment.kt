/*
 * Turns the settings category list into a launcher. Each bound entry opens PrefActivity with a
 * numeric Category id through startActivityForResult with request code 1003, so the result returns
 * to the hosting activity. Non-pro builds remove the ephemeris and viewfinder entries instead of
 * binding them, and camera (8) is bound either way.
 */
package com.dorvodor.photographertools.common

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.preference.PreferenceFragment
import android.preference.PreferenceGroup

class CategoriesPrefFragment : PreferenceFragment() {

    fun bindCategoryClick(activity: Activity, key: String, id: Int){
        findPreference(key)?.setOnPreferenceClickListener { p ->
            val intent = Intent(activity, PrefActivity::class.java)
            intent.putExtra("Category", id)
            activity.startActivityForResult(intent, 1003)
            // Returning false leaves the click unconsumed, so the preference's default click
            // handling still runs after the launch.
            false
        }
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val activity = activity
        addPreferencesFromResource(R.xml.settings_categories)

        bindCategoryClick(activity!!, "categoryGeneral", 1)
        bindCategoryClick(activity, "categoryServices", 2)
        bindCategoryClick(activity, "categoryMap", 3)
        bindCategoryClick(activity, "categoryElevation", 4)
        bindCategoryClick(activity, "categoryTools", 5)

        if (MainActivity.shared.isProVersion) {
            bindCategoryClick(activity, "categoryEphemeris", 6)
            bindCategoryClick(activity, "categoryViewfinder", 7)
        } else {
            val categoryPref = findPreference("categories")
            (categoryPref as PreferenceGroup).let {
                it.removePreference(findPreference("categoryEphemeris"))
                it.removePreference(findPreference("categoryViewfinder"))
            }
        }

        bindCategoryClick(activity, "categoryCamera", 8)
    }
}

package com.dorvodor.photographertools.common

import android.os.Bundle
import android.preference.PreferenceFragment
import android.view.MenuItem
import androidx.appcompat.app.AppCompatActivity

/**
 * The settings screen. The intent extra "Category" chooses the page: 0 the list of categories,
 * 1 general, 2 services, 3 map (its rows are on the services page), 4 elevation, 5 tools, 6 ephemeris, 7 viewfinder, 8 camera. A category
 * opened from the list comes back here under request code 1003.
 */
class PrefActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        setTitle(StringRes.action_settings)
        // After a re-creation the fragment manager restores the page itself.
        if (savedInstanceState == null) {
            fragmentManager.beginTransaction()
                .replace(android.R.id.content, createPage(intent.getIntExtra("Category", 0)))
                .commit()
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    private fun createPage(category: Int): PreferenceFragment = when (category) {
        1 -> SettingsFragment()
        2, 3 -> ServicesPreferenceFragment()
        4 -> ElevationSettingsFragment()
        5 -> ToolSettingsFragment()
        6 -> EphemerisSettingsFragment()
        7 -> ViewfinderPreferenceFragment()
        8 -> CameraPrefFragment()
        else -> CategoriesPrefFragment()
    }
}

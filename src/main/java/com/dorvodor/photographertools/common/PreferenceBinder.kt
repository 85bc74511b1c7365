/*
 * Shared helpers that look up legacy android.preference entries on a PreferenceFragment by key,
 * fill them through PreferenceUtils and keep their summaries in step with their values. Most
 * helpers do nothing when the key is missing or names another preference type. The change
 * listeners set here update a summary or apply a side effect, then return true so the change is
 * stored. setupAircraftPreferences removes the airplane group unless ParseUtils.isPromoter()
 * holds; otherwise it binds the update rates and provider list and applies the stored provider.
 */
package com.dorvodor.photographertools.common

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.preference.EditTextPreference
import android.preference.ListPreference
import android.preference.MultiSelectListPreference
import android.preference.Preference
import android.preference.PreferenceFragment
import android.preference.PreferenceGroup
import app.admin.ParseUtils
import text.StringFormatter
import app.time.PreferenceUtils
import java.text.MessageFormat

object PreferenceBinder {

    fun setEditTextValue(frag: PreferenceFragment, key: String?, value: String? = null) {
        val pref = frag.findPreference(key)
        if (pref != null && pref is EditTextPreference) {
            PreferenceUtils.setText(pref, value)
        }
    }

    /**
     * params must be non-null, since the !! throws before PreferenceUtils is reached.
     */
    fun setEditTextValueWithCallback(frag: PreferenceFragment, key: String?, callback: (Any?) -> Boolean, params: Any?) {
        val pref = frag.findPreference(key)
        if (pref != null && pref is EditTextPreference) {
            PreferenceUtils.setTextWithCallback(pref, callback, params!!)
        }
    }

    fun initListPreference(frag: PreferenceFragment, key: String?) {
        val listPref = frag.findPreference(key)
        if (listPref != null && listPref is ListPreference) {
            PreferenceUtils.initList(listPref)
        }
    }

    /**
     * Unlike the type-checked helpers, this one expects key to name a ListPreference, because the
     * cast after the listener is set throws otherwise. The summary starts as the current entry
     * with % escaped.
     */
    fun bindListSummary(frag: PreferenceFragment, key: String?) {
        val listPref = frag.findPreference(key)
        if (listPref != null) {
            listPref.onPreferenceChangeListener = Preference.OnPreferenceChangeListener {
                pref, newValue -> onListPreferenceChange(pref, newValue)
            }
            listPref as ListPreference
            listPref.summary = listPref.entry.escapePercent()
        }
    }

    private fun onListPreferenceChange(preference: Preference, value: Any?): Boolean {
        if (preference is ListPreference) {
            rewriteListSummary(preference, value!!)
        }
        return true
    }

    fun setMultiSelectValues(frag: PreferenceFragment, key: String?, value: String?) {
        val listPref = frag.findPreference(key)
        if (listPref != null && listPref is MultiSelectListPreference) {
            PreferenceUtils.setValues(listPref, value)
        }
    }

    fun initEditTextPreference(frag: PreferenceFragment, key: String?) {
        val editPref = frag.findPreference(key)
        if (editPref != null && editPref is EditTextPreference) {
            PreferenceUtils.initEditText(editPref)
        }
    }

    /**
     * The stored value must be an integer string, because it is parsed with Integer.parseInt.
     * MessageFormat then formats it into the hint with grouping, e.g. 1000 shows as 1,000 in an
     * English locale.
     */
    fun bindUpdateFrequency(frag: PreferenceFragment, key: String?) {
        val pref: Preference? = frag.findPreference(key)
        if (pref != null && pref is ListPreference) {
            pref.onPreferenceChangeListener = Preference.OnPreferenceChangeListener {
              preference, newValue -> onUpdateFrequencyChange(frag, preference, newValue)
            }
            val listPref = pref as ListPreference
            val value: String = listPref.value
            val frequency = Integer.parseInt(value)
            listPref.summary = MessageFormat.format(frag.getString(R.string.hint_aircraft_update_frequency), frequency)
        }
    }

    private fun onUpdateFrequencyChange(frag: PreferenceFragment, preference: Preference, value: Any?): Boolean {
        if (preference is ListPreference) {
            val newValue = value as String
            preference.summary = MessageFormat.format(frag.getString(R.string.hint_aircraft_update_frequency), Integer.parseInt(newValue))
        }
        return true
    }

    fun setupAircraftPreferences(frag: PreferenceFragment, preference: PreferenceGroup) {
        if (!ParseUtils.isPromoter()) {
            preference.removePreference(frag.findPreference("airplane"))
            return
        }

        bindUpdateFrequency(frag, "updateRateLow")
        bindUpdateFrequency(frag, "updateRateHigh")

        initListPreference(frag, "aircraftProvider")

        val pref = frag.findPreference("aircraftProvider")
        if (pref != null && pref is ListPreference) {
            pref.onPreferenceChangeListener = Preference.OnPreferenceChangeListener {
                changed, newValue -> onProviderChange(frag, preference, pref, changed, newValue)
            }
            val p = pref as ListPreference
            val newValue = p.value!!
            // Applies the stored provider with showDialog false, so opening the screen sets the
            // summary and filter states without the dialog that a user change shows.
            applyAircraftService(frag, preference, pref, newValue, false)
        }

        val noneString = frag.resources.getString(R.string.pref_hint_none)
        setMultiSelectValues(frag, "transitTargets", noneString)
        setEditTextValue(frag, "airportFilters", frag.getString(R.string.pref_airport_filters_hint))
    }

    /**
     * Clamps the provider value to at most 1 and uses it as the choice index: "0" selects choice
     * 0, and "3" selects choice 1. Index 1 enables both airport filter preferences and index 0
     * disables them, each also showing its service dialog when showDialog is set. A negative or
     * non-numeric value throws.
     */
    private fun applyAircraftService(frag: PreferenceFragment, aircraftGroup: PreferenceGroup, pref: Preference, value: String, showDialog: Boolean) {
        val definedChoices = frag.resources.getStringArray(R.array.aircraft_service_choices)

        var newVal = if (Integer.parseInt(value) > 1) 1 else Integer.parseInt(value)
        pref.summary = definedChoices[newVal]

        if (1 == newVal) {
            if (showDialog) {
                val fr = frag.context!!
                showTestServiceDialog(fr, definedChoices[1])
            }
            frag.findPreference("airportFilters").isEnabled =  true
            frag.findPreference("airportFilter").isEnabled = true
        } else {
            if (showDialog) {
                val fr = frag.context!!
                showFreeServiceDialog(fr, frag.context!!.getString(R.string.text_airplanes_live))
            }
            frag.findPreference("airportFilters").isEnabled =  false
            frag.findPreference("airportFilter").isEnabled = false
        }
    }

    /**
     * Uses the provider preference captured in setupAircraftPreferences and shows the service
     * dialog, since here the user made the change.
     */
    private fun onProviderChange(frag: PreferenceFragment, aircraftGroup: PreferenceGroup, pref: Preference, newPref: Preference, value: Any?): Boolean {
        val newValue = value.toString()

        applyAircraftService(frag, aircraftGroup, pref, newValue, true)
        return true
    }

    /**
     * Fills three template arguments in order: the policy-change text, the service name and the
     * contribution link resource.
     */
    private fun buildFreeServiceMessage(fr: Context, serviceName: String): String {
        val template = fr.getString(R.string.message_airplane_free_service)
        return StringFormatter.format(template,
                fr.getString(R.string.message_possible_policy_change),
                serviceName,
                fr.getString(R.string.url_airplanes_live_contribute))
    }

    /**
     * Works like buildFreeServiceMessage but without the link. MessageFormat treats single quotes
     * in the template as quoting, so a literal apostrophe must be doubled there.
     */
    private fun buildTestServiceMessage(fr: Context, serviceName: String): String {
        return MessageFormat.format(fr.getString(R.string.message_airplane_test_service),
                fr.getString(R.string.message_possible_policy_change),
                serviceName)
    }

    fun showFreeServiceDialog(context: Context, name: String) {
        AlertDialog.Builder(context)
                .setTitle(name).setMessage(buildFreeServiceMessage(context, name))
                .setNegativeButton(R.string.action_close) {dialog: DialogInterface, which:Int -> cancelFreeServiceDialog(dialog, which)}
                .create().show()
    }

    fun showTestServiceDialog(context: Context, name: String) {
        AlertDialog.Builder(context)
                .setTitle(name).setMessage(buildTestServiceMessage(context, name))
                .setNegativeButton(R.string.action_close) {dialog, which -> cancelTestServiceDialog(dialog, which)}
                .create().show()
    }

    private fun cancelFreeServiceDialog(dialog: DialogInterface, which: Int) {
        dialog.cancel()
    }

    private fun cancelTestServiceDialog(dialog: DialogInterface, which: Int) {
        dialog.cancel()
    }

    /**
     * Finds the entry whose entryValue equals value and shows it, escaped, as the summary; with no
     * match or null arrays, the summary stays unchanged. For entryValues ["a","b"] and value "b",
     * entries[1] becomes the summary.
     */
    private fun rewriteListSummary(listPref: ListPreference, value: Any) {
        val values = listPref.entryValues
        val entries = listPref.entries
        if (values != null) {

            for (i in values.indices) {
                if (values[i] == value) {
                    if (entries != null) {
                        listPref.summary = entries[i].escapePercent()
                    }
                    return
                }
            }
        }
    }

    /**
     * Doubles each % so entry text such as 50% shows literally, because ListPreference uses its
     * summary as a format string. Null yields an empty string.
     */
    fun CharSequence?.escapePercent(): CharSequence = this?.toString()?.replace("%", "%%") ?: ""

}

package app.time

import android.preference.EditTextPreference
import android.preference.ListPreference
import android.preference.MultiSelectListPreference
import android.preference.Preference

/**
 * Setting screen helpers: each one keeps a preference's summary showing its current value, also
 * after the user changes it.
 */
object PreferenceUtils {

    fun setText(pref: EditTextPreference, value: String?) {
        pref.text = value
        pref.summary = value
    }

    /**
     * An empty text is replaced by defaultValue. A new value is kept only when validator returns
     * true for it; a rejected value leaves text and summary unchanged.
     */
    fun setTextWithCallback(pref: EditTextPreference, validator: (Any?) -> Boolean, defaultValue: Any) {
        if (pref.text.isNullOrEmpty()) {
            pref.text = defaultValue.toString()
        }
        pref.summary = pref.text
        pref.onPreferenceChangeListener = Preference.OnPreferenceChangeListener { p, newValue ->
            val accepted = validator(newValue)
            if (accepted) {
                p.summary = newValue?.toString()
            }
            accepted
        }
    }

    fun initEditText(pref: EditTextPreference) {
        pref.summary = pref.text
        pref.onPreferenceChangeListener = Preference.OnPreferenceChangeListener { p, newValue ->
            p.summary = newValue?.toString()
            true
        }
    }

    fun initList(pref: ListPreference) {
        ListPreferenceHelper.updateListSummary(pref)
        pref.onPreferenceChangeListener = Preference.OnPreferenceChangeListener { p, newValue ->
            ListPreferenceHelper.updateListSummary(p as ListPreference, newValue)
            true
        }
    }

    /**
     * value lists the chosen values separated by commas ("a,b"); null or empty chooses none. The
     * summary lists their labels in the order of the list.
     */
    fun setValues(pref: MultiSelectListPreference, value: String?) {
        val chosen = value?.split(",")?.map { it.trim() }?.filter { it.isNotEmpty() }?.toSet() ?: emptySet()
        pref.values = chosen
        val entries = pref.entries
        val entryValues = pref.entryValues
        if (entries != null && entryValues != null) {
            pref.summary = entryValues.indices
                .filter { it < entries.size && entryValues[it].toString() in chosen }
                .joinToString(", ") { entries[it] }
        }
    }
}

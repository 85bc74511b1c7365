package app.time

import android.preference.ListPreference

/**
 * Keeps a list setting's summary showing the label of its value. A ListPreference formats its
 * summary with String.format, so a "%" in a label is doubled to show as it is.
 */
object ListPreferenceHelper {

    /**
     * Shows the label of value (the stored value when not given). A value that is not in the list
     * leaves the summary as it was.
     */
    fun updateListSummary(pref: ListPreference, value: Any? = pref.value) {
        val index = pref.findIndexOfValue(value?.toString())
        val entries = pref.entries
        if (index >= 0 && entries != null && index < entries.size) {
            pref.summary = entries[index].toString().replace("%", "%%")
        }
    }

    /** Stores value and shows its label. */
    fun applyValue(pref: ListPreference, value: Any?) {
        pref.value = value?.toString()
        updateListSummary(pref, value)
    }
}

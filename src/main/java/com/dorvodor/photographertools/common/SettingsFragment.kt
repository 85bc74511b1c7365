/*
 * Builds the general settings screen from an XML preference resource and wires each preference to
 * its behaviour in onCreate. The language list is generated at runtime from
 * NetworkUtils.supportedLocales, and LanguageChangeListener looks up the position of the chosen
 * value in that same list to decide whether to show a message. The first-day-of-week list is also
 * built in code. The reset, backup and restore entries act on click through MainActivity and
 * DataManager. When the map mode check fails, several general preferences are removed from their
 * category.
 */
package com.dorvodor.photographertools.common

import android.app.Activity
import android.os.Bundle
import android.preference.CheckBoxPreference
import android.preference.ListPreference
import android.preference.Preference
import android.preference.PreferenceFragment
import android.preference.PreferenceGroup
import android.text.TextUtils
import app.time.DateFormatter
import app.time.DialogHelper
import app.time.FileUtils
import app.time.ListPreferenceHelper
import app.time.NetworkUtils
import app.time.ToastHelper
import com.planitphoto.photo.StringUtils
import data.DataManager
import text.StringFormatter.format
import java.util.Calendar
import java.util.Locale

class SettingsFragment : PreferenceFragment() {
    /**
     * sequences must be the entry values given to the language ListPreference, so that a value's
     * index matches its position in supportedLocales.
     */
    class LanguageChangeListener(private val sequences: Array<CharSequence?>, private val activity : Activity?) : Preference.OnPreferenceChangeListener
    {
        // The == comparison uses equals, so a String value matches the stored entry with the same
        // text; a value that is not found yields 0.
        private fun indexOfValue(array : Array<CharSequence?>, obj : Any?): Int
        {
            for (i in array.indices) {
                if (array[i] == obj) {
                    return i
                }
            }
            return 0
        }
        override fun onPreferenceChange(preference: Preference, newValue: Any): Boolean {
            val index = indexOfValue(sequences, newValue)
            // Indices above 15 are the entries that onCreate marks with an asterisk, and choosing
            // one of them shows a message.
            if (index > 15) {
                ToastHelper.showMessage(activity!!, activity.getString(R.string.message_language))
            }
            ListPreferenceHelper.applyValue(preference as ListPreference, newValue)
            // Returning true lets the preference store newValue.
            return true
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Load the preferences from an XML resource
        val activity = activity
        addPreferencesFromResource(R.xml.settings_general)

        run {
            // The cast requires the unit preference to be a CheckBoxPreference; newValue is its
            // new checked state, which is applied to StringUtils at once.
            val preference = findPreference("unit") as CheckBoxPreference
            preference.onPreferenceChangeListener =
                Preference.OnPreferenceChangeListener { _, newValue ->
                    StringUtils.setImperialUnits(newValue as Boolean)
                true
            }
        }

        val languagePref = findPreference("language")
        if (languagePref is ListPreference) {
            val languageEntries: Array<CharSequence?>
            val languageValues: Array<CharSequence?>

            NetworkUtils.supportedLocales()[15].toString().contains("TW")

            // Entries and values are parallel arrays with the same length as supportedLocales, so
            // position i in one matches position i in the other.
            languageEntries = arrayOfNulls(NetworkUtils.supportedLocales().size)
            languageValues = arrayOfNulls(NetworkUtils.supportedLocales().size)
            for (i in NetworkUtils.supportedLocales().indices) {
                val locale = NetworkUtils.supportedLocales()[i]
                // A null locale is the automatic choice, stored as an empty value.
                if (locale == null) {
                    languageEntries[i] = resources.getString(R.string.text_auto)
                    languageValues[i] = ""
                } else {
                    // === matches only the very Locale instances held by these constants; the
                    // Chinese variants show a fixed native name with the localized name below it
                    // at 0.6 size.
                    if (locale === Locale.SIMPLIFIED_CHINESE) {
                        languageEntries[i] = "简体中文"
                        languageEntries[i] = TextUtils.concat("简体中文", "\n", StringUtils.relativeSize(resources.getString(R.string.language_simplified_chinese), 0.6f))
                    } else if (locale === Locale.TRADITIONAL_CHINESE) {
                        languageEntries[i] = "繁體中文"
                        languageEntries[i] = TextUtils.concat("繁體中文", "\n", StringUtils.relativeSize(resources.getString(R.string.language_traditional_chinese), 0.6f))
                    } else {
                        // Other entries show the language name in its own locale, an asterisk for
                        // positions above 15, and below that the name in the default locale at 0.6
                        // size.
                        val languageEntry = locale.getDisplayName(locale)
                        languageEntries[i] = TextUtils.concat(languageEntry, ("" +  if (i > 15) " *" else ""), "\n", StringUtils.relativeSize(locale.displayName, 0.6f))
                    }
                    languageValues[i] = locale.toString()
                }
            }
            languagePref.entries = languageEntries
            languagePref.entryValues = languageValues

            // These bindings run only when the language preference is a ListPreference, and only
            // after its entries have been set.
            PreferenceBinder.initListPreference(this, "language")
            PreferenceBinder.initListPreference(this, "dateFormat")
            PreferenceBinder.initListPreference(this, "timeFormat")

            // The listener receives the same value array, so its index check lines up with the
            // asterisks.
            languagePref.onPreferenceChangeListener = LanguageChangeListener(languageValues, activity)
        }

        val firstDayPref = findPreference("firstDayOfWeek")
        if (firstDayPref is ListPreference) {
            // There are three entries, the locale's own first day, Sunday and Monday, stored as
            // the values 0, 1 and 2.
            val entries = arrayOfNulls<String>(3)
            val calendar = Calendar.getInstance()
            calendar[Calendar.DAY_OF_WEEK] = calendar.firstDayOfWeek
            val calendar2 = Calendar.getInstance()
            calendar2[Calendar.DAY_OF_WEEK] = Calendar.SUNDAY
            val calendar3 = Calendar.getInstance()
            calendar3[Calendar.DAY_OF_WEEK] = Calendar.MONDAY
            entries[0] = DateFormatter.formatFullWeekday(calendar).toString()
            entries[1] = DateFormatter.formatFullWeekday(calendar2).toString()
            entries[2] = DateFormatter.formatFullWeekday(calendar3).toString()
            firstDayPref.entries = entries

            firstDayPref.entryValues = arrayOf("0", "1", "2")

            PreferenceBinder.initListPreference(this, "firstDayOfWeek")
        }

        run {
            val preference = findPreference("coachReset")
            if (preference != null) {
                preference.summary = activity.getString(R.string.pref_coach_reset_summary)
                preference.onPreferenceClickListener =
                        Preference.OnPreferenceClickListener {
                            // Clears the coach hints and updates the summary to say so; returning
                            // true marks the click as handled.
                            MainActivity.shared.clearCoachHints(activity)
                            preference.summary = activity.getString(R.string.pref_coach_reset_summary_done)
                            true
                        }
            }
        }
    
        run {
            val preference = findPreference("reset")
            if (preference != null) {
                preference.summary = activity.getString(R.string.pref_reset_summary)
                preference.onPreferenceClickListener =
                    Preference.OnPreferenceClickListener {
                        // Clears the cached keys and then restarts the app.
                        MainActivity.shared.activity.clearCachedKeys()
                        preference.summary = activity.getString(R.string.pref_coach_reset_summary_done)
                        MainActivity.shared.activity.restartApp()
                        true
                    }
            }
        }

        run {
            val preference = findPreference("backup")
            if (preference != null) {
                preference.onPreferenceClickListener =
                    Preference.OnPreferenceClickListener {
                        // With no backup path nothing is shown, yet the click still counts as
                        // handled.
                        val backupPath = DataManager.getBackupPath(activity)
                        if (backupPath != null) {
                            DialogHelper.showInfoDialog(
                                activity,
                                R.string.text_backup,
                                format(
                                    activity.getString(R.string.message_backup), format(
                                        activity.getString(R.string.text_quotes),
                                        FileUtils.getDisplayPath(activity, backupPath)
                                    ), activity.getString(R.string.message_backup_followup)
                                ),
                                R.string.button_ok
                            )
                        }
                        true
                    }
            }
        }

        run {
            val preference = findPreference("restore")
            if (preference != null) {
                preference.onPreferenceClickListener =
                    Preference.OnPreferenceClickListener {
                        // Restore is left entirely to DataManager, working with the hosting
                        // activity.
                        DataManager.restoreBackup(activity)
                        true
                    }
            }
        }

        // Outside map mode A, the timezone, date format, time format, previous/next button and tab
        // preferences are removed from the general category.
        if (!MainActivity.shared.isMapModeA()) {
            val category = findPreference("categoryGeneral") as PreferenceGroup
            category.removePreference(findPreference("showTimezone"))
            category.removePreference(findPreference("dateFormat"))
            category.removePreference(findPreference("timeFormat"))

            category.removePreference(findPreference("showNextPreviousButtons"))
            category.removePreference(findPreference("showTabs"))
        }
    }
}

package lang

import android.preference.PreferenceManager
import com.dorvodor.photographertools.common.PlanItApp
import java.util.Locale

/** Grammar facts of the language the app shows: the one chosen in the settings, else the device's. */
object LanguageSettings {
    // Languages whose counted nouns take a separate form after 2, 3 and 4 (and 22, 23, 24...).
    private val SLAVIC = setOf("ru", "uk", "be", "pl", "cs", "sk", "hr", "sr", "bs")

    fun language(): String {
        val chosen = PreferenceManager.getDefaultSharedPreferences(PlanItApp.getAppContext())
            .getString("language", null)
        return if (chosen.isNullOrEmpty()) Locale.getDefault().language else chosen.substringBefore('_')
    }

    fun usesSlavicPlurals(): Boolean = language() in SLAVIC
}

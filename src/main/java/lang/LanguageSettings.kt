package lang

import java.util.Locale

/**
 * The display language's grammar rules that the label texts depend on.
 */
object LanguageSettings {
    // Languages whose counts take a separate form for 2, 3 and 4 (Russian "2 фото" against "5 фото").
    private val slavicPlurals = setOf("ru", "uk", "be", "pl", "cs", "sk", "hr", "sr", "bs")

    /** Whether the current display language counts with the Slavic plural forms. */
    fun usesSlavicPlurals(): Boolean = Locale.getDefault().language in slavicPlurals
}

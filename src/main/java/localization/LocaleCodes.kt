package localization

import java.util.Locale

object LocaleCodes {
    /** The language codes content may be in for this locale, most specific first, English last: zh_CN, zh, en. */
    fun codesFor(locale: Locale): Collection<String> =
        linkedSetOf(locale.toString(), locale.language, "en").filter { it.isNotEmpty() }
}

package app.text

object ChineseTextChecker {
    /** True when the text holds a Chinese character (Han script). */
    fun isChinese(text: String): Boolean =
        text.codePoints().anyMatch { Character.UnicodeScript.of(it) == Character.UnicodeScript.HAN }
}

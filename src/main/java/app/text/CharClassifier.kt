package app.text

/** Characters in user names: CJK ideographs count twice toward the minimum length. */
object CharClassifier {
    /** Not allowed in a short (under four characters) user name: the separators . _ - */
    fun isInvalidChar(c: Char): Boolean = c == '.' || c == '_' || c == '-'

    fun isSpecialChar(c: Char): Boolean = c in '\u4e00'..'\u9fa5'
}

package text

/**
 * Fills numbered placeholders: "{0}" takes the first argument, "{1}" the second, and so on. An
 * argument is written with toString(), so numbers keep every digit and no grouping ("35.123456",
 * "1234"), which keeps URLs and coordinates intact. A null argument is written as "null". A
 * placeholder whose number has no argument, and any other brace, stays as written; quotes have no
 * special meaning.
 */
object StringFormatter {

    fun format(pattern: String, vararg args: Any?): String {
        val sb = StringBuilder(pattern.length + 16 * args.size)
        var i = 0
        while (i < pattern.length) {
            val c = pattern[i]
            if (c == '{') {
                val close = pattern.indexOf('}', i + 1)
                if (close > i + 1) {
                    val index = pattern.substring(i + 1, close).toIntOrNull()
                    if (index != null && index >= 0 && index < args.size) {
                        sb.append(args[index].toString())
                        i = close + 1
                        continue
                    }
                }
            }
            sb.append(c)
            i++
        }
        return sb.toString()
    }

    /**
     * The same as format, with the pattern as the receiver: "{0} of {1}".formatWith(3, 5) gives
     * "3 of 5".
     */
    fun String.formatWith(vararg args: Any?): String = StringFormatter.format(this, *args)
}

/*
 * Reads the product name and issue time from the first two lines of a header. With fewer than two
 * lines it returns an empty product and a null time.
 */
package aurora

import java.text.SimpleDateFormat
import java.util.Locale

fun parseHeader(lines: List<String>): Pair<String, Long?> {
    if (lines.size < 2) return Pair("", null)

    var product = ""
    val time: Long? = null
    if (lines[0].startsWith(":Product: ")) product = lines[0].substring(10)

    when {
        // ":Product: X Table 27DO.txt" leaves "X Table 27DO.txt"; cutting its last 15 characters
        // gives "X".
        product.endsWith(" Table 27DO.txt") -> product = product.substring(0, product.length - 15)
        product.endsWith("  45DF.txt") -> product = product.substring(0, product.length - 10)
        product.endsWith("          DGD.txt") -> product = product.substring(0, product.length - 17)
    }

    val fmt = SimpleDateFormat("yyyy MMM dd HHmm ZZZ", Locale.ENGLISH)
    val issuedDate = if (lines[1].startsWith(":Issued: ")) {
        val issuedtime = lines[1].substring(9)
        // An issue time that does not match the format throws ParseException to the caller.
        fmt.parse(issuedtime)
    } else null
    // time is always null, so a missing :Issued: line gives a null time.
    return Pair(product, issuedDate?.time ?: time)
}

// Stand-in: the Kotlin standard library's kotlin.text.StringsKt under the obfuscated name v8.q_2
// that the first commit calls; each member hands on to the standard library.
package v8

@Suppress("ClassName")
object q_2 {
    /** startsWith(prefix, ignoreCase), as the Google map's twin of the Tencent caller writes it. */
    @JvmStatic
    fun L(text: String, prefix: String, ignoreCase: Boolean): Boolean = text.startsWith(prefix, ignoreCase)

    /** endsWith(suffix, ignoreCase): the (String, String, Boolean) test beside startsWith (L). */
    @JvmStatic
    fun N(text: String, suffix: String, ignoreCase: Boolean): Boolean = text.endsWith(suffix, ignoreCase)
}

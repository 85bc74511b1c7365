// Stand-in: the Kotlin standard library's kotlin.text.StringsKt under the obfuscated name v8.q_2
// that the first commit calls; each member hands on to the standard library.
package v8

@Suppress("ClassName")
object q_2 {
    /** endsWith(suffix, ignoreCase). */
    @JvmStatic
    fun N(text: String, suffix: String, ignoreCase: Boolean): Boolean = text.endsWith(suffix, ignoreCase)
}

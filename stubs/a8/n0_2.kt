// Stand-in: the Kotlin standard library's kotlin.collections.MapsKt under the obfuscated name
// a8.n0_2 that the first commit calls; each member hands on to the standard library.
package a8

@Suppress("ClassName")
object n0_2 {
    /** mapOf(vararg pairs). */
    @JvmStatic
    fun <K, V> g(vararg pairs: Pair<K, V>): Map<K, V> = mapOf(*pairs)
}

// Stand-in: the Kotlin standard library's kotlin.collections.CollectionsKt under the obfuscated
// name a8.o_2 that the first commit calls; each member hands on to the standard library.
package a8

@Suppress("ClassName")
object o_2 {
    /** listOf(vararg). */
    @JvmStatic
    fun <T> q(vararg elements: T): List<T> = listOf(*elements)

    /** filterNotNull(): findMostFrequent returns null only when nothing is counted. */
    @JvmStatic
    fun <T : Any> P(list: Iterable<T?>): List<T> = list.filterNotNull()
}

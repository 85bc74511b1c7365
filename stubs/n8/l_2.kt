// Stand-in: the Kotlin standard library's kotlin.jvm.functions.Function1 under the obfuscated name
// n8.l_2 that the first commit names, as its callers use it: a check of a new preference value.
package n8

@Suppress("ClassName")
typealias l_2 = (Any?) -> Boolean

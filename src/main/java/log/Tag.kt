/*
 * Wraps a log tag string as its own value type.
 */
package log

data class Tag(val tag: String)

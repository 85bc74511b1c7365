/*
 * Wraps a log message string as its own value type.
 */
package log

data class Message(val message: String)

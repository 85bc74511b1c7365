/*
 * Holds an option name and value and runs an optional listener on request.
 */
package app.ephemeris

open class SettingOption(
    val option: String,
    val value: String,
    private val defaultValue: String,
    private val listener: (() -> Unit)?
) {

    fun notifyChanged() {
        listener?.invoke()
    }
}

package ign

import java.util.Locale

/**
 * Settings of the French elevation service (IGN). Its heights cover France only, so it is on by
 * default where the device is set to France; the setting "ignElevation" keeps the user's choice.
 */
object IgnSettings {
    fun isElevationEnabled(): Boolean = Locale.getDefault().country == "FR"
}

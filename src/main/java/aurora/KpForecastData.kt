/*
 * Holds one forecast day: product, issue time, date, flux, ap and Kp.
 */
package aurora

data class KpForecastData(
    val product: String,
    val issued: Long?,
    val date: Long,
    val flux: Int,
    val ap: Int,
    val kp: Double
)

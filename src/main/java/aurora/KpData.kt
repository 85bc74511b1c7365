/*
 * Holds one parsed daily record: date, eight Kp and ap readings, daily ap, sunspot number, F10.7
 * flux and status.
 */
package aurora

data class KpData(
    var product: String,
    var issued: Long?,
    val year: Int,
    val dayOfYear: Int,
    val bartelsSolarRotation: Int?,
    val dayInBartelsSolarRotation: Int?,
    val kpValues: List<Double?>,
    val apValues: List<Int?>,
    val ap: Int?,
    val sunspotNumber: Int?,
    val f107Observed: Double?,
    val f107Adjusted: Double?,
    val dataStatus: Int?
)

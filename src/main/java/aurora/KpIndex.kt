/*
 * Holds the Kp values for one time, along with product and issue time.
 */
package aurora

data class KpIndex(
    val product: String,
    val issued: Long?,
    val time: Long,
    val values: List<Double?>
)

package aurora

/**
 * Kp values for one date; entries may be null.
 */
data class KpIndex(
    val product: String,
    val issued: Long?,
    val date: Long,
    val kpValues: List<Double?>
)

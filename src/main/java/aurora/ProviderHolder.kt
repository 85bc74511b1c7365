package aurora

/**
 * The colour scale the aurora probability map is drawn with; the probability icon comes from the
 * same scale, so that it matches the map.
 */
object ProviderHolder {
    fun current(): Int = AuroraConfig.scale()
}

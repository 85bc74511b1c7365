package app.ephemeris

/**
 * The dark-sky layer shown over the map: its name fills {layer} in the layer's URL template, and
 * names starting with "LPA" are drawn from local images instead.
 */
object LayerSettings {
    private var layerName: String? = null

    fun getLayerName(): String? = layerName

    fun setLayerName(name: String?) {
        layerName = name
    }
}

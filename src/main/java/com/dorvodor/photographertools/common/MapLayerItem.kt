/*
 * Describes a map layer by title, kind, URL, server part and zoom range, with optional text set
 * after construction. withLegend, setApprovalCode and withOverlay each set one field and return
 * the same object, so calls can be chained. extra, legend and isOverlay change only through the
 * secondary constructor or these methods.
 */
package com.dorvodor.photographertools.common

class MapLayerItem (val title: String, val kind: Int, val url: String, val serverPart: String, val minZoom: Int, val maxZoom: Int) {
    var extra: String? = null
        private set
    var attribution: String? = null
    var legend: String? = null
        private set
    var isOverlay = false
        private set
    /** The language the tiles are asked for ({locale} in url); set at the first download. */
    var locale: String? = null

    constructor(title:  String, kind: Int, url: String, extra: String?, serverPart: String, minZoom: Int, maxZoom: Int) : this(title, kind, url, serverPart, minZoom, maxZoom) {
        this.extra = extra
    }

    fun withLegend(legend: String?) : MapLayerItem {
        this.legend = legend

        return this
    }

    fun setApprovalCode(code: String?) : MapLayerItem {
        // The code is stored as the attribution.
        this.attribution = code

        return this
    }

    fun withOverlay(isOverlay: Boolean) : MapLayerItem {
        this.isOverlay = isOverlay

        return this
    }

}

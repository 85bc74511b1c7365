package com.planitphoto.shared.domain.model.geometry

import overlay.Vertex

/**
 * An extended line marker's shape ("kml_line lng,lat,alt lng,lat,alt"): a straight line through
 * two points. [altitudes] are the points' altitudes in metres, null when the points give none.
 */
class ExtendedLine(val vertices: List<Vertex>, val altitudes: DoubleArray?)

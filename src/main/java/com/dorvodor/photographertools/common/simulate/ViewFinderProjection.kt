package com.dorvodor.photographertools.common.simulate

import android.graphics.PointF
import geomath.AngleUtils

/**
 * The plain projection of a viewfinder: a direction maps linearly to a fraction of the view, the
 * bearing across from the left edge (bearing1) to the right edge (bearing2), which may cross north,
 * and the elevation down from the top edge (elevation2) to the bottom edge (elevation1).
 *
 * The transformed forms measure from the centre direction instead and apply the 2x2 matrix
 * (scaleX shearX / shearY scaleY) about the view's centre, then turn the point by [rotation]
 * quarter turns clockwise (the display's Surface.ROTATION_* value).
 */
object ViewFinderProjection {
    /** The fraction of the view that shows the direction; with [clip] kept within the view's edges. */
    fun project(azimuth: Double, bearing1: Double, bearing2: Double, elevation: Double,
                elevation1: Double, elevation2: Double, clip: Boolean): PointF {
        var x = signedAngle(azimuth - bearing1 - width(bearing1, bearing2) / 2) / width(bearing1, bearing2) + 0.5
        var y = (elevation2 - elevation) / (elevation2 - elevation1)
        if (clip) {
            x = x.coerceIn(0.0, 1.0)
            y = y.coerceIn(0.0, 1.0)
        }
        return PointF(x.toFloat(), y.toFloat())
    }

    fun projectTransformed(azimuth: Double, bearing: Double, bearing1: Double, bearing2: Double,
                           elevation: Double, elevation0: Double, elevation1: Double, elevation2: Double,
                           scaleX: Double, shearX: Double, shearY: Double, scaleY: Double, rotation: Int): PointF {
        // Offsets from the centre, in fractions of the view.
        val dx = signedAngle(azimuth - bearing) / width(bearing1, bearing2)
        val dy = (elevation0 - elevation) / (elevation2 - elevation1)
        var tx = scaleX * dx + shearX * dy
        var ty = shearY * dx + scaleY * dy
        repeat(Math.floorMod(rotation, 4)) {
            val turned = -ty
            ty = tx
            tx = turned
        }
        return PointF((0.5 + tx).toFloat(), (0.5 + ty).toFloat())
    }

    fun projectAll(azimuth: DoubleArray, bearing: Double, bearing1: Double, bearing2: Double,
                   elevation: DoubleArray, elevation0: Double, elevation1: Double, elevation2: Double,
                   scaleX: Double, shearX: Double, shearY: Double, scaleY: Double, rotation: Int): Array<PointF> =
        Array(azimuth.size) {
            projectTransformed(azimuth[it], bearing, bearing1, bearing2, elevation[it], elevation0,
                elevation1, elevation2, scaleX, shearX, shearY, scaleY, rotation)
        }

    // The clockwise span from the left to the right edge; a full circle when they meet.
    private fun width(bearing1: Double, bearing2: Double): Double {
        val span = AngleUtils.angleBetween(bearing1, bearing2)
        return if (span == 0.0) 360.0 else span
    }

    // The angle in -180..180.
    private fun signedAngle(degrees: Double): Double {
        val d = AngleUtils.normalize(degrees)
        return if (d > 180) d - 360 else d
    }
}

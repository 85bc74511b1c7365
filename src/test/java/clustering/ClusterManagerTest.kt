package clustering

import app.location.LocationMarker
import clustering.algorithm.ClusterManager
import ephemeris.geo.GeoPoint
import org.junit.Assert.assertEquals
import org.junit.Test

class ClusterManagerTest {
    @Test
    fun markersWithinFiftyPixelsAtTheZoomShareAClusterAtTheirMeanPosition() {
        // At zoom 16 a pixel is about 2.4 m at the equator: 0.0001° of longitude (11 m) is close,
        // 0.01° (1.1 km) is not.
        val manager = ClusterManager()
        manager.addItems(listOf(
            LocationMarker("a", "1", GeoPoint.create(0.0, 10.0)),
            LocationMarker("b", "2", GeoPoint.create(0.0, 10.0001)),
            LocationMarker("c", "3", GeoPoint.create(0.0, 10.01)),
        ))
        val clusters = manager.getClusters(16.0)
        assertEquals(listOf(2, 1), clusters.map { it.size })
        assertEquals(10.00005, clusters[0].position.longitude, 1e-9)
    }
}

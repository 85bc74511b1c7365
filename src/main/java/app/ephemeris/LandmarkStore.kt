package app.ephemeris

import com.parse.ParseObject
import com.planitphoto.photo.entity.CameraLocation
import com.planitphoto.photo.entity.Landmark

/** Landmarks and camera locations from the server (classes "Landmark" and "CameraLocation"). */
object LandmarkStore {
    /** The landmark and camera location the landmark page has chosen, and the ones chosen before. */
    var currentLandmark: Landmark? = null
    var lastLandmark: Landmark? = null
    var currentLocation: CameraLocation? = null
    var lastLocation: CameraLocation? = null

    /** The landmark the moon lines up with, when the page aligns both bodies. */
    var moonLandmark: Landmark? = null

    /** The landmarks the last search found, with the rows their list shows. */
    var result: SeekerResults? = null

    fun primaryLandmark(): Landmark? = currentLandmark

    fun secondaryLandmark(): Landmark? = moonLandmark

    fun cameraLocation(): CameraLocation? = currentLocation

    private fun fill(l: Landmark, o: ParseObject): Landmark {
        val location = o.getParseGeoPoint("location")
        if (location != null) {
            l.latitude = location.latitude
            l.longitude = location.longitude
        }
        l.name = o.getString("name")
        l.height = o.getDouble("height")
        l.elevation = if (o.has("elevation")) o.getDouble("elevation") else Double.NaN
        l.popularity = o.getInt("adjusted_popularity")
        l.objectId = o.objectId
        l.parseObject = o
        return l
    }

    fun toLandmark(o: ParseObject): Landmark = fill(Landmark(), o)

    /** With includeLandmark the query must have included "landmark"; its position is kept too. */
    fun toCameraLocation(o: ParseObject, includeLandmark: Boolean = false): CameraLocation {
        val c = fill(CameraLocation(), o) as CameraLocation
        val landmark = o.getParseObject("landmark")
        if (includeLandmark && landmark != null && landmark.isDataAvailable) {
            val l = toLandmark(landmark)
            c.landmark = l
            c.landmarkLatitude = l.latitude
            c.landmarkLongitude = l.longitude
        }
        return c
    }
}

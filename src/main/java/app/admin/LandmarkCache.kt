/*
 * Supplies the landmark-specific parts that PointCache and LandmarkQueryTask use: a Parse query
 * for one whole-degree tile, the conversion of rows into Landmark items, and the tile a landmark
 * falls in. A tile Point holds the floor of latitude as x and of longitude as y, and its query
 * covers the box from that corner to one degree further on each axis.
 */
package app.admin

import android.graphics.Point
import app.ephemeris.LandmarkStore
import com.parse.ParseGeoPoint
import com.parse.ParseObject
import com.parse.ParseQuery
import com.planitphoto.photo.entity.Landmark
import kotlin.math.floor

class LandmarkCache : PointCache() {
    override fun createTask(callback: (List<Any?>?) -> Unit): LandmarkQueryTask {
        return LandmarkQueryTask(this, callback)
    }

    /**
     * For p = (47, -123) the box spans latitude 47 to 48 and longitude -123 to -122; the 1000-row
     * limit is the page size LandmarkQueryTask treats as full before fetching more.
     */
    override fun buildQuery(p: Point): ParseQuery<ParseObject> {
        LandmarkRepository.updateLandmarkMinPopularity()
        val q1 = ParseQuery.getQuery<ParseObject>("Landmark")
            .whereWithinGeoBox(
                "location", ParseGeoPoint(
                    p.x.toDouble(),
                    p.y.toDouble()
                ), ParseGeoPoint((p.x + 1).toDouble(), (p.y + 1).toDouble())
            )
        q1.whereEqualTo("delete", false)
        LandmarkRepository.applyPopularityFilter(q1, LandmarkRepository.getLandmarkMinPopularity())

        // A signed-in user also gets their own submissions in the tile, matched without the delete
        // and popularity conditions, through an OR of both queries.
        if (ParseUtils.currentUser != null) {
            val q2 = ParseQuery.getQuery<ParseObject>("Landmark")
                .whereWithinGeoBox(
                    "location", ParseGeoPoint(
                        p.x.toDouble(),
                        p.y.toDouble()
                    ), ParseGeoPoint((p.x + 1).toDouble(), (p.y + 1).toDouble())
                )
                .whereEqualTo("submitter", ParseUtils.currentUser)
            val query = listOf(q1, q2)
            val or = ParseQuery.or(query)
            ParseUtils.applyNetworkPolicy(or)
            or.include("submitter")
            or.setLimit(1000)
            return or
        } else {
            ParseUtils.applyNetworkPolicy(q1)
            q1.setLimit(1000)
            return q1
        }
    }

    override fun postProcess(objects: MutableList<Any?>): MutableList<Any?> {
        return objects
    }

    override fun pointOf(o: Any?): Point {
        return toPoint(o as Landmark)
    }

    override fun sameItem(o: Any?, o2: Any?): Boolean {
        return sameLandmark(o as Landmark, o2 as Landmark)
    }

    /**
     * floor rather than truncation keeps negative coordinates in the right tile: y = -122.3 maps
     * to -123, matching the box built in buildQuery.
     */
    fun toPoint(m: Landmark): Point {
        return Point(floor(m.x).toInt(), floor(m.y).toInt())
    }

    fun sameLandmark(m: Landmark, m2: Landmark): Boolean {
        return m == m2
    }

    override fun toItem(parseObject: ParseObject): Landmark {
        return LandmarkStore.toLandmark(parseObject)
    }
}

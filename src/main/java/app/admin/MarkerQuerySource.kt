/*
 * Supplies the Parse side of a tile cache for markers, where each integer Point is a one-degree
 * cell with x as latitude and y as longitude. The query fetches up to 1000 Marker rows in that
 * cell, with their author, that are not flagged deleted. Results map back to cells by flooring
 * their coordinates. Two markers count as the same when their keys match.
 */
package app.admin

import app.admin.ParseUtils as ParseStarter
import android.graphics.Point
import com.parse.ParseGeoPoint
import com.parse.ParseObject
import com.parse.ParseQuery
import com.planitphoto.photo.entity.Marker
import kotlin.math.floor

/**
 * Queries Parse for [Marker] objects within a tile and converts them into
 * [Marker].
 */
class MarkerQuerySource : PointCache() {

    override fun createTask(callback: (List<Any?>?) -> Unit): LandmarkQueryTask =
        LandmarkQueryTask(this, callback)

    override fun buildQuery(p: Point): ParseQuery<ParseObject> {
        val keyLocation = "location"
        // The box runs from (x, y) to (x+1, y+1). For example, Point(47, -123) covers latitude 47
        // to 48 and longitude -123 to -122.
        val query = ParseQuery.getQuery<ParseObject>("Marker")
            .whereWithinGeoBox(
                keyLocation,
                ParseGeoPoint(p.x.toDouble(), p.y.toDouble()),
                ParseGeoPoint((p.x + 1).toDouble(), (p.y + 1).toDouble())
            )
            .setLimit(1000)
            .include("author")

        ParseStarter.applyNetworkPolicy(query)
        // This excludes only rows whose delete field is true.
        query.whereNotEqualTo("delete", true)
        ParseStarter.filterActiveOnly(query)
        return query
    }

    override fun postProcess(objects: MutableList<Any?>): MutableList<Any?> = objects

    override fun pointOf(item: Any?): Point = getMarkerPoint(item as Marker)

    override fun sameItem(first: Any?, second: Any?): Boolean =
        isSameMarker(first as Marker, second as Marker)

    fun getMarkerPoint(m: Marker): Point {
        val p = m.point
        // floor rather than truncation keeps negative coordinates in the matching cell: longitude
        // -122.3 gives -123, the same cell that the query box for -123 covers.
        return Point(floor(p.latitude).toInt(), floor(p.longitude).toInt())
    }

    fun isSameMarker(m: Marker, m2: Marker): Boolean {
        return m.key == m2.key
    }

    override fun toItem(parseObject: ParseObject): Marker {
        return ParseStarter.toMarker(parseObject)
    }
}

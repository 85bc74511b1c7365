package data

import com.planitphoto.photo.entity.Marker
import com.planitphoto.photo.entity.MarkerColumns

/**
 * The stored markers as a box to query: query().between(column, low, high)...build().find().
 */
class MarkerBox internal constructor() {
    fun query(): QueryBuilder = QueryBuilder()

    class QueryBuilder internal constructor() {
        private val conditions = ArrayList<String>()
        private val arguments = ArrayList<String>()

        /** Keeps markers whose column lies from low to high, both included. */
        fun between(column: MarkerColumns.Column, low: Double, high: Double): QueryBuilder {
            conditions.add("${column.name} BETWEEN ? AND ?")
            arguments.add(low.toString())
            arguments.add(high.toString())
            return this
        }

        fun build(): Query = Query(conditions.joinToString(" AND ").ifEmpty { null }, arguments.toTypedArray())
    }

    class Query internal constructor(private val selection: String?, private val arguments: Array<String>) {
        fun find(): List<Marker> = DataManager.queryMarkers(selection, arguments)
    }
}

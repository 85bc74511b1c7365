package com.planitphoto.photo.entity

/**
 * The marker columns the store's queries can name.
 */
object MarkerColumns {
    class Column internal constructor(val name: String)

    val LAT = Column("latitude")
    val LNG = Column("longitude")
}

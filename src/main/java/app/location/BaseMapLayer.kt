/*
 * Abstract base for a map layer, holding its name and map type.
 */
package app.location

abstract class BaseMapLayer(open val name: String, open val mapType: MapType)

package terrain

/**
 * The base of the elevation web services.
 */
abstract class AbstractElevationProvider : ElevationProvider

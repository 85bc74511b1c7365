package purchase

/**
 * The state of a one-off purchase (the ephemeris) as a purchase store reports it. The name is the
 * one the callers use; it has nothing to do with elevations.
 */
enum class ElevationManager {
    PURCHASED,
    NOT_PURCHASED
}

/*
 * Suspends the caller until LocationPermissions.awaitUpdate returns; it only delegates.
 */
package app.ephemeris

import util.LocationPermissions

suspend fun waitCoroutine() {
    LocationPermissions.awaitUpdate()
}

package util

import kotlinx.coroutines.yield

object LocationPermissions {

    /**
     * Lets other coroutines run before the caller goes on, so a location or permission update
     * already posted to the same dispatcher is handled first.
     */
    suspend fun awaitUpdate() {
        yield()
    }
}

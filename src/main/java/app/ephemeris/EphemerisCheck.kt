package app.ephemeris

import purchase.PurchaseState

/** Re-checks, when a task is saved, whether the ephemeris is unlocked (the purchase flag; nothing else unlocks it). */
object EphemerisCheck {
    @JvmStatic
    fun verify(): Boolean = PurchaseState.of("ephemeris") == PurchaseState.ephemerisUnlocked()
}

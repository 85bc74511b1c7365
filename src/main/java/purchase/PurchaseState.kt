package purchase

/**
 * Whether a paid feature is unlocked, as MainActivity's getEphemerisState, getEphemerisPurchaseState,
 * getModelState and getExplorerState report it; the callers compare those with the unlocked value
 * of each feature.
 */
enum class PurchaseState {
    LOCKED,
    EPHEMERIS_UNLOCKED,
    MODEL_UNLOCKED,
    EXPLORER_UNLOCKED;

    companion object {
        fun ephemerisUnlocked(): PurchaseState = EPHEMERIS_UNLOCKED

        fun modelUnlocked(): PurchaseState = MODEL_UNLOCKED

        fun explorerUnlocked(): PurchaseState = EXPLORER_UNLOCKED

        /** The state of the feature key ("ephemeris", "model", "explorer") from PreferenceStore's flags. */
        fun of(key: String): PurchaseState =
            if (!PreferenceStore.isPurchased(key)) {
                LOCKED
            } else when (key) {
                "ephemeris" -> EPHEMERIS_UNLOCKED
                "model" -> MODEL_UNLOCKED
                "explorer" -> EXPLORER_UNLOCKED
                else -> LOCKED
            }
    }
}

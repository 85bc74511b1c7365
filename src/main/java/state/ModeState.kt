package state

/**
 * Whether the camera dialogs' ND filter is in use: its wheel's first position (no filter) turns it
 * off, any other on.
 */
object ModeState {
    private var active = false

    fun setActive(active: Boolean) {
        this.active = active
    }
}

package ephemeris

/** What the user picked on the ephemeris pages (a result, a range); null when nothing is. */
object SelectionState {
    private var selection: Any? = null

    fun setSelection(selection: Any?) {
        this.selection = selection
    }
}

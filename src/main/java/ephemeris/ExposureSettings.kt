package ephemeris

import app.ephemeris.StarsState

/**
 * The exposure planner's settings: the scene's exposure value (EV at ISO 100), the ND filter in
 * stops, which setting the planner works out from the others (the mode) and whether the exposure
 * compensation applies.
 */
class ExposureSettings {

    /** The setting the planner works out; EV and Compensation work from the scene's EV. */
    enum class ExposureMode {
        Aperture, ISO, Filter, ShutterSpeed, EV, Compensation
    }

    /**
     * Sets [mode]'s value. Null (the dialogs' Auto button) leaves that setting to be worked out
     * from the others: it becomes the mode.
     */
    fun setValue(value: Double?, mode: ExposureMode) {
        if (value == null) {
            Companion.mode = mode
            return
        }
        when (mode) {
            ExposureMode.Filter -> nd = value
            ExposureMode.EV -> ev = value
            else -> {}
        }
    }

    /** Whether the exposure compensation applies; reading it turns it on again. */
    fun getComp(): Boolean {
        val applies = comp
        comp = true
        return applies
    }

    companion object {
        /** The ND filter in stops (0 for none). */
        var nd = 0.0

        var mode = ExposureMode.ShutterSpeed

        /** The scene's exposure value at ISO 100. */
        var ev = 0.0

        private var comp = true

        fun setComp(comp: Boolean) {
            this.comp = comp
        }

        /** The longest shutter time in seconds that keeps stars points, by the stars page's rule. */
        fun shutterSeconds(): Double = StarsState.ruleLimit(StarsState.rule())
    }
}

package app.ephemeris

import android.view.View

/**
 * The view a lookout sweep reports to: its panel (with progress_view, progress, cancel and
 * search), and what it redraws when the result arrives.
 */
interface LookoutContainer {
    fun getView(): View?

    fun updateViews()

    fun redraw()

    fun showResults()
}

package optics

import android.content.res.Resources

/** The screen's size in pixels and its density (dots per inch). */
class ScreenInfo(val widthPixels: Int, val heightPixels: Int, val dpi: Int) {
    companion object {
        /** The screen the app runs on now (in its current orientation). */
        fun current(): ScreenInfo {
            val metrics = Resources.getSystem().displayMetrics
            return ScreenInfo(metrics.widthPixels, metrics.heightPixels, metrics.densityDpi)
        }
    }
}

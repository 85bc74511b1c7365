/*
 * Extension that sets a TextView's text size in raw pixels, not sp.
 */
package ui.text

import android.util.TypedValue
import android.widget.TextView

object TextViewUtils {
    @JvmStatic
    fun TextView.setTextSizePx(textSizePx: Float) {
        setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizePx)
    }
}

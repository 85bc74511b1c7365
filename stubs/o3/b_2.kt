/*
 * Stand-in for the UI helpers of the navigation-drawer library that the first commit names only
 * by obfuscated names (o3.b_2.f: screen width, o3.b_2.c: action-bar height, both in pixels).
 * Written from its caller (app.drawer.DrawerController.getDrawerWidth); not the library's code.
 */
package o3

import android.content.Context
import android.util.TypedValue

object b_2 {
    /** The screen width in pixels. */
    @JvmStatic
    fun f(context: Context?): Int = context!!.resources.displayMetrics.widthPixels

    /** The height of the theme's action bar in pixels, 0 when the theme sets none. */
    @JvmStatic
    fun c(context: Context?): Int {
        val value = TypedValue()
        return if (context!!.theme.resolveAttribute(androidx.appcompat.R.attr.actionBarSize, value, true)) {
            TypedValue.complexToDimensionPixelSize(value.data, context.resources.displayMetrics)
        } else {
            0
        }
    }
}

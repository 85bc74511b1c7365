/*
 * Stand-in for the navigation-drawer library that the first commit names only by obfuscated
 * names (f3.e_2: a row text given either as text or as a string resource). Written from its
 * callers (app.drawer.DrawerController, DrawerItemClickListener); not the library's code.
 */
package f3

import android.content.Context

class e_2 private constructor(private val text: CharSequence?, private val textRes: Int) {
    constructor(text: CharSequence?) : this(text, 0)

    constructor(textRes: Int) : this(null, textRes)

    /** The text, read from the resources when it was given as a resource id. */
    fun getText(context: Context): CharSequence? =
        if (textRes != 0) context.getText(textRes) else text
}

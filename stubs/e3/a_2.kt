/*
 * Stand-in for the navigation-drawer library that the first commit names only by obfuscated
 * names (e3.a_2: the drawer header built by e3.b_2). Written from its caller
 * (app.drawer.DrawerController.initDrawer); not the library's code.
 */
package e3

import android.view.View

/** The header shown above the drawer rows. */
class a_2 internal constructor(val view: View)

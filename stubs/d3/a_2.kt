/*
 * Stand-in for the item animator the first commit hands the navigation drawer by an obfuscated
 * name (d3.a_2): rows fade in and out as the drawer list changes. Written from its caller
 * (app.drawer.DrawerController.initDrawer); not the library's code.
 */
package d3

import androidx.recyclerview.widget.DefaultItemAnimator

class a_2 : DefaultItemAnimator()

/*
 * Stand-in for the resources of the navigation-drawer library that the first commit names only
 * by obfuscated names (e3.i_2: the library's R.dimen). The stand-in has no resources of its own:
 * its drawer width is the Material navigation drawer's maximum width from the material library.
 */
package e3

object i_2 {
    @JvmField
    val material_drawer_width: Int = com.google.android.material.R.dimen.design_navigation_max_width
}

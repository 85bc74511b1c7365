/*
 * Stand-in for the navigation-drawer library that the first commit names only by obfuscated
 * names (h3.k_2: the profile shown in the drawer header: icon, name and a second line). Written
 * from its caller (app.drawer.DrawerController.initDrawer); not the library's code.
 */
package h3

class k_2 {
    var identifier: Long = -1L
        private set
    var name: String? = null
        private set
    var email: String? = null
        private set
    var iconRes: Int = 0
        private set
    var textColorRes: Int = 0
        private set

    fun withIdentifier(identifier: Long): k_2 {
        this.identifier = identifier
        return this
    }

    /** Sets the name. */
    fun B(name: String): k_2 {
        this.name = name
        return this
    }

    /** Sets the icon from a drawable resource. */
    fun A(iconRes: Int): k_2 {
        this.iconRes = iconRes
        return this
    }

    /** Sets the second line under the name. */
    fun z(email: String): k_2 {
        this.email = email
        return this
    }

    /** Sets the colour resource of the second line. */
    fun C(textColorRes: Int): k_2 {
        this.textColorRes = textColorRes
        return this
    }
}

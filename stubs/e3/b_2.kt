/*
 * Stand-in for the navigation-drawer library that the first commit names only by obfuscated
 * names (e3.b_2: builds the drawer header, a background picture with the profile's icon, name and
 * second line). Written from its caller (app.drawer.DrawerController.initDrawer); not the
 * library's code.
 */
package e3

import android.app.Activity
import android.graphics.Color
import android.graphics.Typeface
import android.util.TypedValue
import android.view.Gravity
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import h3.k_2

class b_2 {
    private var activity: Activity? = null
    private var backgroundRes = 0
    private val profiles = ArrayList<k_2>()

    // The builder's three switches. The stand-in keeps them, but draws the same header for any
    // value.
    private var compact = false
    private var translucentStatusBar = false
    private var profileList = true

    /** Sets the activity the header is built for. */
    fun q(activity: Activity): b_2 {
        this.activity = activity
        return this
    }

    fun u(compact: Boolean): b_2 {
        this.compact = compact
        return this
    }

    /** Sets the header's background picture from a drawable resource. */
    fun s(backgroundRes: Int): b_2 {
        this.backgroundRes = backgroundRes
        return this
    }

    fun r(translucentStatusBar: Boolean): b_2 {
        this.translucentStatusBar = translucentStatusBar
        return this
    }

    fun t(profileList: Boolean): b_2 {
        this.profileList = profileList
        return this
    }

    /** Adds profiles; the header shows the first one. */
    fun c(vararg profiles: k_2): b_2 {
        this.profiles.addAll(profiles)
        return this
    }

    /** Builds the header view. */
    fun d(): a_2 {
        val context = activity!!
        val metrics = context.resources.displayMetrics
        fun dp(value: Int) = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value.toFloat(), metrics).toInt()

        val header = LinearLayout(context)
        header.orientation = LinearLayout.VERTICAL
        header.gravity = Gravity.BOTTOM
        header.minimumHeight = dp(148)
        header.setPadding(dp(16), dp(16), dp(16), dp(16))
        header.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        if (backgroundRes != 0) {
            header.background = ContextCompat.getDrawable(context, backgroundRes)
        }

        val profile = profiles.firstOrNull()
        if (profile != null) {
            if (profile.iconRes != 0) {
                val icon = ImageView(context)
                icon.setImageDrawable(ContextCompat.getDrawable(context, profile.iconRes))
                icon.layoutParams = LinearLayout.LayoutParams(dp(56), dp(56)).apply { bottomMargin = dp(8) }
                header.addView(icon)
            }
            val name = TextView(context)
            name.text = profile.name
            name.setTextColor(Color.WHITE)
            name.setTypeface(name.typeface, Typeface.BOLD)
            name.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
            header.addView(name)
            val email = TextView(context)
            email.text = profile.email
            email.setTextColor(if (profile.textColorRes != 0) ContextCompat.getColor(context, profile.textColorRes) else Color.WHITE)
            email.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
            header.addView(email)
        }
        return a_2(header)
    }
}

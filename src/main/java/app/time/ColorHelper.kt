package app.time

import android.content.Context
import android.graphics.drawable.Drawable
import androidx.core.content.ContextCompat

/**
 * Colour and drawable resources read through the context's theme. getColor, color and resolve are
 * one lookup under three names, as are getDrawable and drawable. A drawable id that is not there
 * throws Resources.NotFoundException.
 */
object ColorHelper {

    fun getColor(context: Context, colorRes: Int): Int = ContextCompat.getColor(context, colorRes)

    fun color(context: Context, colorRes: Int): Int = getColor(context, colorRes)

    fun resolve(context: Context, colorRes: Int): Int = getColor(context, colorRes)

    fun getDrawable(context: Context, drawableRes: Int): Drawable = ContextCompat.getDrawable(context, drawableRes)!!

    fun drawable(context: Context, drawableRes: Int): Drawable = getDrawable(context, drawableRes)
}

package app.time

import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import androidx.core.content.ContextCompat

object DrawableUtils {

    /**
     * The drawable of a resource id, or null for -1 (no icon).
     */
    fun loadIcon(context: Context, drawableRes: Int): Drawable? =
        if (drawableRes == -1) null else ContextCompat.getDrawable(context, drawableRes)

    /**
     * A blank mutable bitmap carrying the screen density of the context.
     */
    fun createBitmap(context: Context, width: Int, height: Int, config: Bitmap.Config): Bitmap =
        Bitmap.createBitmap(context.resources.displayMetrics, width, height, config)
}

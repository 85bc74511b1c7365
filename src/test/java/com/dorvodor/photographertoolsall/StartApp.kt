/*
 * Captures the first screen a plain start produces, as an image and as a text tree. It draws the
 * activity's decor view into a bitmap. If a dialog is showing, it lays out the dialog when needed,
 * dims the screen and draws the dialog centred on top. The recursive dump writes each view as one
 * indented line, for the activity window and then for the dialog. It then notes any started
 * activity and writes the PNG and the text under target, echoing the text to stdout.
 */
package com.dorvodor.photographertoolsall

import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import java.io.File

/**
 * The start command (mvn -B test -Dtest=StartApp): starts the edition's main activity under
 * Robolectric and writes what the screen shows to target/start.png, with the view tree as text in
 * target/start-views.txt (the activity's window, then a dialog shown over it, then the activity it
 * started, if any). Not a test: it asserts nothing.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class StartApp {
    @Test
    fun start() {
        // No privacy preference is set first, so this shows what a fresh install sees.
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()

        val screen = activity.window.decorView
        // The qualifiers give 360×640 dp at xhdpi's 2 px per dp, so the bitmap is at most 720×1280
        // px, sized to the laid-out decor view.
        val bitmap = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        screen.draw(canvas)
        val text = StringBuilder()
        dump(screen, 0, text)

        val dialog = ShadowDialog.getLatestDialog()
        if (dialog != null && dialog.isShowing) {
            val window = dialog.window!!.decorView
            // A dialog window that was never laid out has width 0; it is measured to at most nine
            // tenths of the screen width (648 px of 720) and the full height.
            if (window.width == 0) {
                window.measure(
                    View.MeasureSpec.makeMeasureSpec(screen.width * 9 / 10, View.MeasureSpec.AT_MOST),
                    View.MeasureSpec.makeMeasureSpec(screen.height, View.MeasureSpec.AT_MOST)
                )
                window.layout(0, 0, window.measuredWidth, window.measuredHeight)
            }
            // A translucent black fill over the whole activity drawing sets the dialog apart from
            // what lies behind it.
            canvas.drawColor(0x99000000.toInt())
            canvas.save()
            // The offset centres the dialog; for example, a 648-px-wide window on a 720-px screen
            // is shifted (720 − 648) / 2 = 36 px right.
            canvas.translate(((screen.width - window.width) / 2).toFloat(), ((screen.height - window.height) / 2).toFloat())
            window.draw(canvas)
            canvas.restore()
            text.append("\nDialog:\n")
            dump(window, 0, text)
        }
        // Only the next started activity is listed, and reading it removes it from the shadow's
        // queue.
        shadowOf(activity).nextStartedActivity?.let {
            text.append("\nStarted: ").append(it.component?.className).append('\n')
        }

        // mkdirs comes first because the output stream and writeText below fail if target does not
        // exist.
        File("target").mkdirs()
        File("target/start.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        File("target/start-views.txt").writeText(text.toString())
        println(text)
    }

    /**
     * Appends one line per view, depth-first, indented two spaces per level, with the view's
     * children following it one level deeper.
     */
    private fun dump(view: View, depth: Int, out: StringBuilder) {
        out.append("  ".repeat(depth)).append(view.javaClass.simpleName)
        // Views without an id skip the name lookup entirely; ids with no resource entry are caught
        // below and print no name.
        if (view.id != View.NO_ID) {
            try {
                out.append(" #").append(view.resources.getResourceEntryName(view.id))
            } catch (e: Resources.NotFoundException) {
                // An id made at run time has no name.
            }
        }
        // Visible views add nothing, so only gone and invisible ones are flagged.
        when (view.visibility) {
            View.GONE -> out.append(" gone")
            View.INVISIBLE -> out.append(" invisible")
        }
        // left and top are relative to the parent, so bounds read as "[x,y WxH]" within the
        // enclosing group.
        out.append(" [").append(view.left).append(',').append(view.top).append(' ')
            .append(view.width).append('x').append(view.height).append(']')
        if (view is TextView && !view.text.isNullOrEmpty()) {
            out.append(" \"").append(view.text).append('"')
        }
        out.append('\n')
        if (view is ViewGroup) {
            for (i in 0 until view.childCount) {
                dump(view.getChildAt(i), depth + 1, out)
            }
        }
    }
}

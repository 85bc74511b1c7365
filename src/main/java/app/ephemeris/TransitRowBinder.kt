package app.ephemeris

import android.view.View
import app.time.ToastHelper
import com.dorvodor.photographertools.common.StringRes
import com.planitphoto.photo.StringUtils

/**
 * The rows of a transit page that show where a moving body (a rocket, a satellite) stands in the
 * sky: a tap shows its label with the value, read when tapped; a long press runs the row's action,
 * if it has one.
 */
object TransitRowBinder {
    private fun bind(root: View, id: Int, text: () -> CharSequence?, onLongClick: (() -> Unit)?) {
        val view = root.findViewById<View>(id) ?: return
        view.setOnClickListener { v -> text()?.let { ToastHelper.showHint(v.context, v, it) } }
        if (onLongClick != null) view.setOnLongClickListener { onLongClick(); true }
    }

    /** The name row: the body's label with its azimuth and elevation. */
    fun bindNameRow(root: View, id: Int, azimuth: () -> Double?, elevation: () -> Double?, label: () -> Any?) {
        bind(root, id, {
            val az = azimuth()
            val el = elevation()
            if (az == null || el == null) null
            else "${label()}: ${StringUtils.formatAzimuth(az)}, ${root.context.getString(StringRes.symbol_elevation)}${StringUtils.formatElevation(el)}"
        }, null)
    }

    /** The azimuth row: the body's label and azimuth. */
    fun bindAzimuthRow(root: View, label: () -> Any?, id: Int, azimuth: () -> Double?, onLongClick: (() -> Unit)?) {
        bind(root, id, { azimuth()?.let { "${label()}: ${StringUtils.formatAzimuth(it)}" } }, onLongClick)
    }

    /** The elevation row: the body's label and elevation. */
    fun bindElevationRow(root: View, label: () -> Any?, id: Int, elevation: () -> Double?, onLongClick: (() -> Unit)?) {
        bind(root, id, {
            elevation()?.let { "${label()}: ${root.context.getString(StringRes.symbol_elevation)}${StringUtils.formatElevation(it)}" }
        }, onLongClick)
    }
}

/*
 * Formats landmark and camera location counts as text by passing each count, with a singular and a
 * plural string resource, to LabelProvider.formatInteger.
 */
package app.ephemeris

import android.content.Context
import com.dorvodor.photographertools.common.LabelProvider
import com.dorvodor.photographertools.common.StringRes

/** Counts of server records as the toasts show them: "1 landmark", "3 camera locations". */
object EntityLabels {
    fun landmarkCount(context: Context, count: Int): CharSequence = LabelProvider.formatInteger(
        context, count, -1, StringRes.text_landmark_single, StringRes.text_landmark_plural, -1
    )

    /**
     * Differs from landmarkCount only in its two string resources, so a change to the shared
     * arguments belongs in both.
     */
    fun cameraLocationCount(context: Context, count: Int): CharSequence = LabelProvider.formatInteger(
        context, count, -1, StringRes.text_camera_location_single, StringRes.text_camera_location_plural, -1
    )
}

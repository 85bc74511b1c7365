package app.names

import android.content.Context
import solar.Nebula

/**
 * Names of deep-sky objects as the stars page shows them.
 */
object NebulaFormatter {
    /** The catalogue designation, with the common name after it when there is one: "M42 (Orion Nebula)". */
    fun format(context: Context, nebula: Nebula): String {
        val designation = nebula.displayName().trim()
        if (nebula.nameRes() <= 0) return designation
        val name = context.getString(nebula.nameRes())
        return if (name == designation) name else "$designation ($name)"
    }
}

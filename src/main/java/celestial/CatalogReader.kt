package celestial

import android.content.Context
import astro.MeteorShower
import com.dorvodor.photographertoolsall.R

/**
 * Reads the sky catalogues from the raw resources: comma-separated lines, '#' starts a comment.
 * Names are string resource names, resolved to ids (0 when the resource is missing).
 */
internal object CatalogReader {
    /** raw/stars_0: HIP number, ra, dec (J2000 degrees), magnitude, designation, name. */
    fun readStars(context: Context): List<CelestialEvent> = read(context, R.raw.stars_0) {
        CelestialEvent(
            it[5], it[1].toDouble(), it[2].toDouble(), it[3].toDouble(), it[0].toInt(), it[4],
            stringId(context, it[5])
        )
    }

    /**
     * raw/meteor_showers: id, name, start month and day, peak month and day, end month and day,
     * radiant ra and dec (J2000 degrees), ZHR, population index.
     */
    fun readMeteorShowers(context: Context): List<MeteorShower> = read(context, R.raw.meteor_showers) {
        MeteorShower(
            it[0], stringId(context, it[1]),
            it[2].toInt(), it[3].toInt(), it[4].toInt(), it[5].toInt(), it[6].toInt(), it[7].toInt(),
            it[8].toDouble(), it[9].toDouble(), it[10].toDouble(), it[11].toDouble()
        )
    }

    private fun <T> read(context: Context, id: Int, parse: (List<String>) -> T): List<T> =
        context.resources.openRawResource(id).bufferedReader().useLines { lines ->
            lines.map { it.trim() }
                .filter { it.isNotEmpty() && !it.startsWith("#") }
                .map { line -> parse(line.split(',').map { it.trim() }) }
                .toList()
        }

    private fun stringId(context: Context, name: String): Int =
        context.resources.getIdentifier(name, "string", context.packageName)
}

package app.admin

import app.admin.ParseUtils as ParseStarter
import com.parse.ParseException
import com.parse.ParseObject
import com.parse.ParseQuery
import localization.LocaleCodes
import java.util.Locale

/**
 * Loads the video records that match the supplied locale; returns null when
 * the query fails.
 */
internal fun loadVideos(locale: Locale): List<LocationEntry>? {
    // This stays null when the query throws ParseException, so callers get null rather than an
    // empty list.
    var result: List<LocationEntry>? = null
    try {
        val videos = ParseQuery.getQuery<ParseObject>("Video")
            .whereContainedIn("locale", LocaleCodes.codesFor(locale))
            .find()

        result = ParseStarter.dedupeViaInstance(
            videos
                .map { ParseStarter.toLocationEntry(it) }
                .toMutableList()
        )
    } catch (ignored: ParseException) {
    }
    return result
}

package app.ephemeris

/** AppPreferences under the name the rise and set page and the lookout task use. */
typealias AppSettings2 = AppPreferences

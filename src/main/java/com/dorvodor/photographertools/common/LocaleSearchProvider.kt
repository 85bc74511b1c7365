/*
 * OpenStreetMap search provider that always asks for the US locale's language, "en", whatever the
 * device locale is.
 */
package com.dorvodor.photographertools.common

import com.dorvodor.photographertools.common.map.osm.OpenStreetMapSearchProvider
import java.util.Locale

class LocaleSearchProvider: OpenStreetMapSearchProvider() {
    override fun getLanguage(): String {
        return Locale.US.language
    }
}

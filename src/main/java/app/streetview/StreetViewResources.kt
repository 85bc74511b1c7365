package app.streetview

import com.dorvodor.photographertools.common.R

// The resource classes under the names the street view reads them by.
typealias StreetViewIds = R.id
typealias StreetViewLayouts = R.layout

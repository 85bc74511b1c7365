package app.ephemeris

import com.dorvodor.photographertools.common.StringRes

/**
 * The ephemeris panel's pages, in tab order. id is the page index EphemerisFragment gives the page
 * (a plan saves it as its ephemeris page); its group is id / 5 (sun and moon, night, special,
 * coastscape, satellite, then explorer), which colours the tab. Up to the coastscape group the
 * ordinal equals the id.
 */
enum class CloudFilter(private val id: Int, private val nameRes: Int, private val helpRes: Int) {
    SunMoon(0, StringRes.filter_sun_moon, StringRes.filter_help_sun_moon),
    RiseSet(1, StringRes.filter_rise_set, StringRes.filter_help_rise_set),
    Twilight(2, StringRes.filter_twilight, StringRes.filter_help_twilight),
    Finder(3, StringRes.filter_finder, StringRes.filter_help_finder),
    Exposure(4, StringRes.filter_exposure, StringRes.filter_help_exposure),
    MilkyWay(5, StringRes.text_calendar_milky_way, StringRes.filter_help_milky_way),
    MilkyWaySeeker(6, StringRes.ephemeris_pages_milky_way_seeker, StringRes.filter_help_milky_way_seeker),
    Stars(7, StringRes.text_star_trails, StringRes.filter_help_stars),
    MeteorShower(8, StringRes.title_meteor_showers, StringRes.filter_help_meteor_shower),
    Aurora(9, StringRes.text_calendar_aurora, StringRes.filter_help_aurora),
    Eclipses(10, StringRes.filter_eclipses, StringRes.filter_help_eclipses),
    Rainbow(11, StringRes.ephemeris_pages_rainbow, StringRes.filter_help_rainbow),
    Sequence(12, StringRes.ephemeris_pages_sequence, StringRes.filter_help_sequence),
    Timelapse(13, StringRes.ephemeris_pages_timelapse, StringRes.filter_help_timelapse),
    CloudDistance(14, StringRes.ephemeris_pages_cloud_distance, StringRes.filter_help_cloud_distance),
    Tide(15, StringRes.ephemeris_pages_tide, StringRes.filter_help_tide),
    TideSearch(16, StringRes.ephemeris_pages_tide_search, StringRes.filter_help_tide_search),
    SatellitePass(20, StringRes.filter_satellite_pass, StringRes.filter_help_satellite_pass),
    SatelliteTransit(21, StringRes.ephemeris_pages_satellite_transit, StringRes.filter_help_satellite_transit),
    RocketTransit(22, StringRes.ephemeris_pages_rocket_transit, StringRes.filter_help_rocket_transit),
    AirplaneTransit(23, StringRes.ephemeris_pages_flight_planning, StringRes.filter_help_airplane_transit),
    Landmark(25, StringRes.text_item_landmark, StringRes.filter_help_landmark),
    PrivateHotspot(26, StringRes.ephemeris_pages_hotspot, StringRes.filter_help_private_hotspot);

    fun id(): Int = id

    fun nameRes(): Int = nameRes

    fun helpRes(): Int = helpRes

    companion object {
        fun all(): List<CloudFilter> = entries

        /** The page with that index; the first page for an index no page has. */
        fun fromId(id: Int): CloudFilter = entries.firstOrNull { it.id == id } ?: SunMoon
    }
}

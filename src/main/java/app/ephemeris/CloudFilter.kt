package app.ephemeris

import com.dorvodor.photographertools.common.R

/**
 * The ephemeris pages (tools), by the index a plan stores (Plan.ephemerisPage) and the panel shows
 * them under. Indices go in blocks of five: sun and moon 0-4, night 5-9, special 10-14, coast
 * 15-19, satellites 20-24, explorer 25 on (the tab colours follow the blocks).
 */
enum class CloudFilter(val id: Int, private val nameId: Int, private val helpId: Int) {
    Position(0, R.string.text_both_transit, R.string.help_page_position),
    RiseSet(1, R.string.text_sunrise, R.string.help_page_rise_set),
    Twilight(2, R.string.text_civil_morning, R.string.help_page_twilight),
    Finder(3, R.string.ephemeris_pages_finder, R.string.help_page_finder),
    Exposure(4, R.string.title_exposure_value, R.string.help_page_exposure),
    MilkyWay(5, R.string.text_calendar_milky_way, R.string.help_page_milky_way),
    MilkyWaySeeker(6, R.string.ephemeris_pages_milky_way_seeker, R.string.help_page_milky_way_seeker),
    Stars(7, R.string.text_star_trails, R.string.help_page_stars),
    MeteorShower(8, R.string.title_meteor_showers, R.string.help_page_meteor_shower),
    Aurora(9, R.string.text_calendar_aurora, R.string.help_page_aurora),
    Rainbow(10, R.string.ephemeris_pages_rainbow, R.string.help_rainbow),
    CloudDistance(11, R.string.ephemeris_pages_cloud_distance, R.string.help_cloud_distance),
    Sequence(12, R.string.ephemeris_pages_sequence, R.string.help_page_sequence),
    Timelapse(13, R.string.ephemeris_pages_timelapse, R.string.help_page_timelapse),
    Eclipses(14, R.string.ephemeris_pages_eclipses, R.string.help_page_eclipses),
    Tide(15, R.string.ephemeris_pages_tide, R.string.help_page_tide),
    TideSearch(16, R.string.ephemeris_pages_tide_search, R.string.help_page_tide_search),
    SatellitePass(20, R.string.ephemeris_pages_satellite_pass, R.string.help_page_satellite_pass),
    SatelliteTransit(21, R.string.ephemeris_pages_satellite_transit, R.string.help_page_satellite_transit),
    RocketTransit(22, R.string.ephemeris_pages_rocket_transit, R.string.help_rocket_csv),
    AirplaneTransit(23, R.string.ephemeris_pages_airplane_transit, R.string.help_airplane_kml),
    Landmark(25, R.string.text_item_landmark, R.string.help_page_landmark),
    Hotspot(26, R.string.ephemeris_pages_hotspot, R.string.help_page_hotspot);

    fun nameRes(): Int = nameId

    fun helpRes(): Int = helpId

    companion object {
        /** The page with index [id], or null for an index no page has. */
        @JvmStatic
        fun fromId(id: Int): CloudFilter? = entries.firstOrNull { it.id == id }

        /** Every page, in index order. */
        @JvmStatic
        fun all(): List<CloudFilter> = entries
    }
}

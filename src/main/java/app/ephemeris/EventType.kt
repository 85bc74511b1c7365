/*
 * Gives each kind of sun, moon, Milky Way and sky event one constant that carries three fixed
 * facts: the body it belongs to (one of the four BodyKind values), a drawable for the calendar and
 * a string id for its title. Callers read these through bodyKind() and titleRes(), while code
 * elsewhere keys on ordinals, so an entry's place in the list is as much its identity as its name.
 * The list holds 73 constants, from Unknown at ordinal 0 to PlanetTransit at ordinal 72.
 */
package app.ephemeris

import com.dorvodor.photographertools.common.DrawableRes
import com.dorvodor.photographertools.common.StringRes

/**
 * Kinds of ephemeris events, with the body they belong to, their calendar icon and their title.
 *
 * The declaration order is part of the contract: EventFormatter picks icons and descriptions by
 * ordinal (1-4, 9-14, 21, 23-24, 27-44, 45-50, 51, 52-55, 62-67, 70-71) and formats every type
 * from PlanetTransit on with its body's name. New types go at the end.
 */
enum class EventType(val bodyKind: BodyKind, val iconRes: Int, private val titleRes: Int) {
    /**
     * Unknown, at ordinal 0, lies outside every ordinal range the class comment lists, and it
     * shares the six-pointed star icon with the Sky kinds.
     */
    Unknown(BodyKind.Sky, DrawableRes.label_star_6, StringRes.event_unknown),
    /**
     * Ordinals 1-4 run from here to Moonset, so inserting any entry above this line shifts all
     * four out of the range the formatter picks by.
     */
    Sunrise(BodyKind.Sun, DrawableRes.label_sun, StringRes.text_sunrise),
    Sunset(BodyKind.Sun, DrawableRes.label_sun, StringRes.text_sunset),
    Moonrise(BodyKind.Moon, DrawableRes.label_full_moon, StringRes.text_moonrise),
    Moonset(BodyKind.Moon, DrawableRes.label_full_moon, StringRes.text_moonset),
    /**
     * The golden and blue hour entries take ordinals 5-8, between the listed ranges 1-4 and 9-14.
     */
    GoldenRise(BodyKind.Sun, DrawableRes.label_sun, StringRes.event_golden_rise),
    GoldenSet(BodyKind.Sun, DrawableRes.label_sun, StringRes.event_golden_set),
    BlueRise(BodyKind.Sun, DrawableRes.label_sun, StringRes.event_blue_rise),
    BlueSet(BodyKind.Sun, DrawableRes.label_sun, StringRes.event_blue_set),
    /**
     * The three twilight pairs take ordinals 9-14, ending with NauticalSet.
     * EphemerisQuery.findRiseSet labels a night's ends AstronomicalSet and AstronomicalRise
     * whichever darkness mode it was asked for.
     */
    AstronomicalRise(BodyKind.Sun, DrawableRes.label_star_6, StringRes.text_astronomical_morning),
    AstronomicalSet(BodyKind.Sun, DrawableRes.label_star_6, StringRes.text_astronomical_evening),
    CivilRise(BodyKind.Sun, DrawableRes.label_sun, StringRes.text_civil_morning),
    CivilSet(BodyKind.Sun, DrawableRes.label_sun, StringRes.text_civil_evening),
    NauticalRise(BodyKind.Sun, DrawableRes.label_sun, StringRes.text_nautical_morning),
    NauticalSet(BodyKind.Sun, DrawableRes.label_sun, StringRes.text_nautical_evening),
    GrayRise(BodyKind.Sun, DrawableRes.label_sun, StringRes.event_gray_rise),
    GraySet(BodyKind.Sun, DrawableRes.label_sun, StringRes.event_gray_set),
    DarkStart(BodyKind.Sky, DrawableRes.label_star_6, StringRes.event_dark_start),
    DarkEnd(BodyKind.Sky, DrawableRes.label_star_6, StringRes.event_dark_end),
    MoonTransit(BodyKind.Moon, DrawableRes.label_full_moon, StringRes.event_moon_transit),
    MilkyWayCenterTransit(BodyKind.MilkyWay, DrawableRes.label_milky_way, StringRes.event_milky_way_center_transit),
    /**
     * Noon holds ordinal 21 and Midnight 22, outside the listed ranges; Midnight counts as a sun
     * event although it carries the star icon.
     */
    Noon(BodyKind.Sun, DrawableRes.label_sun, StringRes.event_noon),
    Midnight(BodyKind.Sun, DrawableRes.label_star_6, StringRes.event_midnight),
    MilkyWayCenterRise(BodyKind.MilkyWay, DrawableRes.label_milky_way, StringRes.event_milky_way_center_rise),
    MilkyWayCenterSet(BodyKind.MilkyWay, DrawableRes.label_milky_way, StringRes.event_milky_way_center_set),
    MilkyWayStart(BodyKind.MilkyWay, DrawableRes.label_milky_way, StringRes.event_milky_way_start),
    MilkyWayEnd(BodyKind.MilkyWay, DrawableRes.label_milky_way, StringRes.event_milky_way_end),
    /**
     * Ordinals 27-44 run from here through WinterMilkyWayVertical, with the summer entries before
     * the winter ones, so both seasons must keep the same order for the formatter's range to stay
     * whole.
     */
    MilkyWayArchAt10(BodyKind.MilkyWay, DrawableRes.label_milky_way, StringRes.event_milky_way_arch_at_10),
    MilkyWayArchAt20(BodyKind.MilkyWay, DrawableRes.label_milky_way, StringRes.event_milky_way_arch_at_20),
    MilkyWayArchAt30(BodyKind.MilkyWay, DrawableRes.label_milky_way, StringRes.event_milky_way_arch_at_30),
    MilkyWayArchAt40(BodyKind.MilkyWay, DrawableRes.label_milky_way, StringRes.event_milky_way_arch_at_40),
    MilkyWayArchAt50(BodyKind.MilkyWay, DrawableRes.label_milky_way, StringRes.event_milky_way_arch_at_50),
    MilkyWayAt60(BodyKind.MilkyWay, DrawableRes.label_milky_way, StringRes.event_milky_way_at_60),
    MilkyWayAt70(BodyKind.MilkyWay, DrawableRes.label_milky_way, StringRes.event_milky_way_at_70),
    MilkyWayAt80(BodyKind.MilkyWay, DrawableRes.label_milky_way, StringRes.event_milky_way_at_80),
    WinterMilkyWayArchAt10(BodyKind.MilkyWay, DrawableRes.label_milky_way, StringRes.event_winter_milky_way_arch_at_10),
    WinterMilkyWayArchAt20(BodyKind.MilkyWay, DrawableRes.label_milky_way, StringRes.event_winter_milky_way_arch_at_20),
    WinterMilkyWayArchAt30(BodyKind.MilkyWay, DrawableRes.label_milky_way, StringRes.event_winter_milky_way_arch_at_30),
    WinterMilkyWayArchAt40(BodyKind.MilkyWay, DrawableRes.label_milky_way, StringRes.event_winter_milky_way_arch_at_40),
    WinterMilkyWayArchAt50(BodyKind.MilkyWay, DrawableRes.label_milky_way, StringRes.event_winter_milky_way_arch_at_50),
    WinterMilkyWayAt60(BodyKind.MilkyWay, DrawableRes.label_milky_way, StringRes.event_winter_milky_way_at_60),
    WinterMilkyWayAt70(BodyKind.MilkyWay, DrawableRes.label_milky_way, StringRes.event_winter_milky_way_at_70),
    WinterMilkyWayAt80(BodyKind.MilkyWay, DrawableRes.label_milky_way, StringRes.event_winter_milky_way_at_80),
    MilkyWayVertical(BodyKind.MilkyWay, DrawableRes.label_milky_way, StringRes.event_milky_way_vertical),
    WinterMilkyWayVertical(BodyKind.MilkyWay, DrawableRes.label_milky_way, StringRes.event_winter_milky_way_vertical),
    /**
     * The phases and the distance extremes take ordinals 45-50, MeteorShower follows alone at 51,
     * then the equinoxes and solstices take 52-55.
     */
    NewMoon(BodyKind.Moon, DrawableRes.label_new_moon, StringRes.event_new_moon),
    FirstQuarter(BodyKind.Moon, DrawableRes.label_first_quarter, StringRes.event_first_quarter),
    FullMoon(BodyKind.Moon, DrawableRes.label_full_moon, StringRes.moon_phase_full_moon),
    LastQuarter(BodyKind.Moon, DrawableRes.label_last_quarter, StringRes.event_last_quarter),
    MoonPerigee(BodyKind.Moon, DrawableRes.label_full_moon, StringRes.event_moon_perigee),
    MoonApogee(BodyKind.Moon, DrawableRes.label_full_moon, StringRes.event_moon_apogee),
    MeteorShower(BodyKind.Sky, DrawableRes.label_star_6, StringRes.text_meteor_shower),
    MarchEquinox(BodyKind.Sun, DrawableRes.label_sun, StringRes.event_march_equinox),
    JuneSolstice(BodyKind.Sun, DrawableRes.label_sun, StringRes.event_june_solstice),
    SeptemberEquinox(BodyKind.Sun, DrawableRes.label_sun, StringRes.event_september_equinox),
    DecemberSolstice(BodyKind.Sun, DrawableRes.label_sun, StringRes.event_december_solstice),
    /**
     * SuperMoon through BlackMoon take ordinals 56-61, which none of the listed ranges covers.
     */
    SuperMoon(BodyKind.Moon, DrawableRes.label_full_moon, StringRes.text_super_moon),
    MicroMoon(BodyKind.Moon, DrawableRes.label_full_moon, StringRes.event_micro_moon),
    SolarEclipse(BodyKind.Sun, DrawableRes.label_sun_moon, StringRes.event_solar_eclipse),
    LunarEclipse(BodyKind.Moon, DrawableRes.label_full_moon, StringRes.event_lunar_eclipse),
    BlueMoon(BodyKind.Moon, DrawableRes.label_full_moon, StringRes.event_blue_moon),
    BlackMoon(BodyKind.Moon, DrawableRes.label_new_moon, StringRes.event_black_moon),
    /**
     * Ordinals 62-67 run from here to HornMoonset; the crescent and horn events reuse the new-moon
     * icon.
     */
    MWEye(BodyKind.MilkyWay, DrawableRes.label_mw_eye, StringRes.event_mw_eye),
    MWEyeWinter(BodyKind.MilkyWay, DrawableRes.label_mw_eye_winter, StringRes.event_mw_eye_winter),
    CrescentMoonrise(BodyKind.Moon, DrawableRes.label_new_moon, StringRes.event_crescent_moonrise),
    CrescentMoonset(BodyKind.Moon, DrawableRes.label_new_moon, StringRes.event_crescent_moonset),
    HornMoonrise(BodyKind.Moon, DrawableRes.label_new_moon, StringRes.event_horn_moonrise),
    HornMoonset(BodyKind.Moon, DrawableRes.label_new_moon, StringRes.event_horn_moonset),
    /**
     * The opposite pair counts as moon events (ordinals 68-69), while the close pair below (70-71)
     * counts as sun events, so grouping by bodyKind sorts the two pairs apart.
     */
    SunMoonOppositeSet(BodyKind.Moon, DrawableRes.label_sun_moon, StringRes.event_sun_moon_opposite_set),
    SunMoonOppositeRise(BodyKind.Moon, DrawableRes.label_sun_moon, StringRes.event_sun_moon_opposite_rise),
    SunMoonCloseSet(BodyKind.Sun, DrawableRes.label_sun_moon, StringRes.event_sun_moon_close_set),
    SunMoonCloseRise(BodyKind.Sun, DrawableRes.label_sun_moon, StringRes.event_sun_moon_close_rise),
    /**
     * PlanetTransit is ordinal 72, the first type formatted with its body's name; any entry added
     * after it is formatted that way as well.
     */
    PlanetTransit(BodyKind.Sky, DrawableRes.label_star_6, StringRes.event_planet_transit);

    /**
     * Every entry names exactly one of these four groups.
     */
    enum class BodyKind { Sun, Moon, MilkyWay, Sky }

    /**
     * Returns the same value as the public bodyKind property.
     */
    fun bodyKind(): BodyKind = bodyKind

    /**
     * This is the only way to read the title's string id, since the property itself is private.
     */
    fun titleRes(): Int = titleRes
}

/*
 * Converts ephemeris events into localized description text, icon arrays, labels and time strings,
 * reading every string and drawable from the Context passed in. The describe and icon entry points
 * split on the event's runtime type. BodyEvent gets a when over its EventType, and RangeEvent is
 * built from its start and end BodyEvents, which reuse the same label and azimuth logic. Small
 * helpers such as formatDegrees, getMoonPhaseName, getEventLabel and formatSizeDifference are
 * shared by those branches. The object holds no state, and every time string is rendered in
 * TimeUtils.timeZone, so results depend only on the arguments and that zone.
 */
package com.dorvodor.photographertools.common

import android.content.Context
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.text.SpannableStringBuilder
import android.text.TextUtils

import androidx.core.content.res.ResourcesCompat

import astro.AngleUnits
import astro.MeteorShower
import astro.MoonPhase

import com.planitphoto.photo.StringUtils

import app.ephemeris.BodyEvent
import app.ephemeris.CatalogStore
import app.ephemeris.EphemerisEvent
import app.ephemeris.EventType
import app.ephemeris.ImageFactory
import app.ephemeris.RangeEvent

import text.StringFormatter

import ephemeris.geo.GeoPoint

import java.util.Calendar

import kotlin.math.abs

import app.time.DateFormatter

import time.TimeUtils

/**
 * Formatting helpers for ephemeris events: descriptions, icons, labels and times.
 */
object EventFormatter {

    /**
     * Renders only the date part of the event's instant, in TimeUtils.timeZone rather than any
     * zone taken from the context.
     */
    fun formatEventTime(context: Context?, event: EphemerisEvent): CharSequence {
        return DateFormatter.formatDateOnly(context, event.time(), TimeUtils.timeZone)
    }

    /**
     * Describes an event together with related moon and sun information.
     */
    fun describeEvent(ctx: Context, event: EphemerisEvent): CharSequence {
        // Event kinds other than BodyEvent and RangeEvent produce an empty description rather than
        // an error.
        return when (event) {
            is BodyEvent -> describeBodyEvent(ctx, event)
            is RangeEvent -> describeRangeEvent(ctx, event)
            else -> ""
        }
    }

    /**
     * Builds the text from fragments chosen by event type, joining groups with the major separator
     * and prefixing elevations with the elevation symbol. Types not listed in the when produce an
     * empty builder.
     */
    fun describeBodyEvent(ctx: Context, event: BodyEvent): CharSequence {
        val sep = ctx.getString(StringRes.separator_major)
        val elevation = ctx.getString(StringRes.symbol_elevation)
        val builder = SpannableStringBuilder()
        val eventType = event.type()

        when (eventType) {
            EventType.Sunset, EventType.Sunrise -> {
                val sunPos = event.sunAzimuth()
                // Sunrise and sunset start with the sun azimuth, so any moon note that follows
                // needs a leading separator.
                builder.append(formatDegrees(ctx, sunPos.toFloat().toDouble()))

                // The moon is mentioned only when it is full and no lower than 6 degrees below the
                // horizon. For example, a full moon at -4 is shown and one at -7 is not.
                if (event.moonPhase() == MoonPhase.Full && event.moonElevation() >= -6.0) {
                    builder.append(sep)
                        .append(ctx.getString(StringRes.moon_phase_full_moon))
                        .append(" ")
                        .append(elevation)
                        .append(
                            StringUtils.formatElevation(
                                event.moonElevation().toFloat(),
                            ),
                        )
                }
            }
            EventType.BlueSet, EventType.BlueRise,
            EventType.GraySet, EventType.GrayRise,
            EventType.GoldenSet, EventType.GoldenRise,
            EventType.CivilSet, EventType.CivilRise,
            EventType.NauticalSet, EventType.NauticalRise,
            -> {
                // Twilight types allow the moon down to -18 degrees. No azimuth precedes this
                // text, so no separator is written and the builder stays empty when the condition
                // fails.
                if (event.moonPhase() == MoonPhase.Full && event.moonElevation() >= -18.0) {
                    builder.append(ctx.getString(StringRes.moon_phase_full_moon)).append(" ")
                        .append(elevation).append(
                            StringUtils.formatElevation(
                                event.moonElevation().toFloat(),
                            ),
                        )
                }
            }

            EventType.Moonset, EventType.Moonrise -> {
                val moonAz = event.moonAzimuth()
                builder.append(formatDegrees(ctx, moonAz.toFloat().toDouble()))

                // Size relative to distance and the sun's elevation are added only for full and
                // gibbous phases. Other phases show the moon azimuth alone.
                if (event.moonPhase() == MoonPhase.Full ||
                    event.moonPhase() == MoonPhase.WaningGibbous ||
                    event.moonPhase() == MoonPhase.WaxingGibbous
                ) {
                    // The size text joins the azimuth with a plain space, and the sun elevation
                    // group follows after the major separator.
                    builder.append(" ").append(formatSizeDifference(ctx, event.moonDistance()))
                    builder.append(sep)
                        .append(ctx.getString(StringRes.text_sun))
                        .append(" ")
                        .append(elevation)
                        .append(
                            StringUtils.formatElevation(
                                event.sunElevation().toFloat(),
                            ),
                        )
                }
            }

            EventType.HornMoonrise, EventType.HornMoonset -> {
                // Horn and crescent branches write the same layout: phase name, then the value
                // formatTimeSpan makes from the illumination, then the moon azimuth.
                builder.append(getMoonPhaseName(ctx, event.moonPhase())).append(" ")
                    .append(formatTimeSpan(ctx, event.moonIllumination())).append(" ")
                    .append(formatDegrees(ctx, event.moonAzimuth().toFloat().toDouble()))
            }

            EventType.CrescentMoonrise, EventType.CrescentMoonset -> {
                builder.append(getMoonPhaseName(ctx, event.moonPhase())).append(" ")
                    .append(formatTimeSpan(ctx, event.moonIllumination())).append(" ")
                    .append(formatDegrees(ctx, event.moonAzimuth().toFloat().toDouble()))
            }

            EventType.MilkyWayCenterRise, EventType.MilkyWayCenterSet -> {
                // Layout is "centre azimuth | moon info". The moon info is the no-moon text
                // whenever the moon's elevation is negative.
                builder.append(formatDegrees(ctx, event.centerAzimuth().toFloat().toDouble()))

                if (event.moonElevation() < 0) {
                    builder.append(sep).append(ctx.getString(StringRes.moon_phase_no_moon))
                } else {
                    builder.append(sep)
                        .append(getMoonPhaseName(ctx, event.moonPhase()))
                        .append(" ")
                        .append(formatDegrees(ctx, event.moonAzimuth().toFloat().toDouble()))
                }
            }

            EventType.MilkyWayArchAt10, EventType.MilkyWayArchAt20,
            EventType.MilkyWayArchAt30, EventType.MilkyWayArchAt40,
            EventType.MilkyWayArchAt50, EventType.MilkyWayAt60,
            EventType.MilkyWayAt70, EventType.MilkyWayAt80,
            EventType.WinterMilkyWayArchAt10, EventType.WinterMilkyWayArchAt20,
            EventType.WinterMilkyWayArchAt30, EventType.WinterMilkyWayArchAt40,
            EventType.WinterMilkyWayArchAt50, EventType.WinterMilkyWayAt60,
            EventType.WinterMilkyWayAt70, EventType.WinterMilkyWayAt80,
            EventType.MilkyWayVertical, EventType.WinterMilkyWayVertical,
            -> {
                // Every arch, altitude and vertical type, summer or winter, shares one layout:
                // centre label, centre elevation, centre azimuth, then the same moon-or-no-moon
                // group as the centre rise/set branch.
                builder.append(ctx.getString(StringRes.text_mwc)).append(" ")
                    .append(elevation)
                    .append(
                        StringUtils.formatElevation(
                            event.centerElevation().toFloat(),
                        ),
                    )
                    .append(" ")
                    .append(formatDegrees(ctx, event.centerAzimuth().toFloat().toDouble()))

                if (event.moonElevation() < 0) {
                    builder.append(sep).append(ctx.getString(StringRes.moon_phase_no_moon))
                } else {
                    builder.append(sep)
                        .append(getMoonPhaseName(ctx, event.moonPhase()))
                        .append(" ")
                        .append(formatDegrees(ctx, event.moonAzimuth().toFloat().toDouble()))
                }
            }

            EventType.MWEye, EventType.MWEyeWinter -> {
                // Uses the arch's elevation and azimuth instead of the centre's.
                builder.append(ctx.getString(StringRes.text_mw_arch))
                    .append(" ")
                    .append(elevation)
                    .append(
                        StringUtils.formatElevation(
                            event.archElevation().toFloat(),
                        ),
                    )
                    .append(" ")
                    .append(formatDegrees(ctx, event.archAzimuth().toFloat().toDouble()))
                // Unlike the other Milky Way branches, the moon phase and azimuth are appended
                // here regardless of the moon's elevation.
                builder.append(sep).append(getMoonPhaseName(ctx, event.moonPhase()))
                    .append(" ")
                    .append(formatDegrees(ctx, event.moonAzimuth().toFloat().toDouble()))
            }

            EventType.AstronomicalSet, EventType.AstronomicalRise -> {
                // The centre group appears only while the centre is at or above the horizon.
                if (event.centerElevation() >= 0.0) {
                    builder.append(ctx.getString(StringRes.text_mwc)).append(" ").append(elevation)
                        .append(
                            StringUtils.formatElevation(
                                event.centerElevation().toFloat(),
                            ),
                        )
                        .append(" ").append(formatDegrees(ctx, event.centerAzimuth().toFloat().toDouble()))
                }

                // The separator is added only after existing text, so an event with the centre
                // below the horizon starts directly with the moon group instead of a dangling
                // separator.
                if (builder.isNotEmpty()) {
                    builder.append(sep)
                }

                if (event.moonElevation() < 0) {
                    builder.append(ctx.getString(StringRes.moon_phase_no_moon))
                } else {
                    builder.append(getMoonPhaseName(ctx, event.moonPhase()))
                        .append(" ")
                        .append(formatDegrees(ctx, event.moonAzimuth().toFloat().toDouble()))
                }
            }
            // Noon shows only the sun's elevation.
            EventType.Noon -> {
                builder.append(ctx.getString(StringRes.text_sun))
                    .append(" ").append(elevation).append(
                        StringUtils.formatElevation(
                            event.sunElevation().toFloat(),
                        ),
                    )
            }
            else -> {}
        }

        return builder
    }

    /**
     * Range events describe their start and end BodyEvents. Branches are chosen by EventType
     * ordinal, so reordering the enum changes which branch runs.
     */
    fun describeRangeEvent(ctx: Context, event: RangeEvent): CharSequence {
        val sep = ctx.getString(StringRes.separator_major)
        val range = ctx.getString(StringRes.separator_range)
        val elevation = ctx.getString(StringRes.symbol_elevation)
        val builder = SpannableStringBuilder()
        val eventType = event.type()

        when (eventType.ordinal) {
            70, 71 -> {
                // Both endpoints must exist for ordinals 70 and 71; the non-null assertions throw
                // otherwise.
                val body1 = event.startEvent()!!
                val body2 = event.endEvent()!!

                // Each endpoint reports the azimuth of its own body kind: the sun azimuth for sun
                // events and the moon azimuth otherwise. A range can therefore pair a sun event
                // with a moon event.
                val az1 = if (body1.type().bodyKind() == EventType.BodyKind.Sun) {
                    body1.sunAzimuth()
                } else {
                    body1.moonAzimuth()
                }
                val az2 = if (body2.type().bodyKind() == EventType.BodyKind.Sun) {
                    body2.sunAzimuth()
                } else {
                    body2.moonAzimuth()
                }

                // Resulting layout: "label1 az1", range separator, "label2 az2", major separator,
                // then the angle between them.
                builder.append(getEventLabel(ctx, body1)).append(" ")
                    .append(StringUtils.formatDegrees(az1))
                builder.append(range).append(getEventLabel(ctx, body2)).append(" ")
                    .append(StringUtils.formatDegrees(az2))
                // Angle between the two azimuths across north too, e.g. 355° and 5° give 10°.
                builder.append(sep).append(StringUtils.formatDegrees(abs((az1 - az2 + 540.0) % 360.0 - 180.0)))
            }

            11, 12, 13, 14 -> {
                // Either endpoint may supply the full-moon condition and either may supply the
                // elevation condition, and the two need not come from the same endpoint. A missing
                // endpoint counts as not satisfying its condition.
                if ((
                        (event.startEvent()?.moonPhase() == MoonPhase.Full) ||
                            (event.endEvent()?.moonPhase() == MoonPhase.Full)
                        ) &&
                    (
                        (event.startEvent()?.moonElevation()?.let { it >= -18.0 } == true) ||
                            (event.endEvent()?.moonElevation()?.let { it >= -18.0 } == true)
                        )
                ) {
                    // A missing endpoint contributes empty text, so the altitude range still reads
                    // with only one side, e.g. "12°–".
                    val altText1: CharSequence = if (event.startEvent() == null) {
                        ""
                    } else {
                        StringUtils.formatElevation(
                            event.startEvent()!!.moonElevation().toFloat(),
                        )
                    }
                    val altText2: CharSequence = if (event.endEvent() == null) {
                        ""
                    } else {
                        StringUtils.formatElevation(
                            event.endEvent()!!.moonElevation().toFloat(),
                        )
                    }

                    // Written as "full moon ^alt1–alt2". When the condition fails the builder
                    // stays empty.
                    builder.append(ctx.getString(StringRes.moon_phase_full_moon))
                        .append(" ").append(elevation)
                        .append(TextUtils.concat(altText1, range, altText2))
                }
            }

            else -> {
                // Other ordinals return the empty builder immediately, which is the same value as
                // falling through.
                return builder
            }
        }

        return builder
    }

    /**
     * The context is accepted for a uniform signature but not used.
     */
    fun formatDegrees(context: Context?, degrees: Double): CharSequence =
        StringUtils.formatDegrees(degrees)

    /**
     * Maps an azimuth to one of sixteen compass points, each 22.5 degrees wide and centred on its
     * direction.
     */
    fun getDirectionName(context: Context, azimuth: Double): String {
        val directions = intArrayOf(
            StringRes.direction_north,
            StringRes.direction_north_northeast,
            StringRes.direction_northeast,
            StringRes.direction_east_northeast,
            StringRes.direction_east,
            StringRes.direction_east_southeast,
            StringRes.direction_southeast,
            StringRes.direction_south_southeast,
            StringRes.direction_south,
            StringRes.direction_south_southwest,
            StringRes.direction_southwest,
            StringRes.direction_west_southwest,
            StringRes.direction_west,
            StringRes.direction_west_northwest,
            StringRes.direction_northwest,
            StringRes.direction_north_northwest,
        )

        // Adding 11.25 shifts sector edges so each point is centred. For example, 350 gives
        // 361.25/22.5 = 16.05, which truncates to 16, and modulo 16 gives 0 (north). 100 gives
        // 111.25/22.5 = 4.94, which truncates to 4 (east).
        val index = (((azimuth + 11.25) / 22.5).toInt()) % 16

        // For non-negative azimuths the modulo keeps the index within 0..15, so the bound check
        // only matters outside that range, where it yields empty text.
        return if (index < directions.size) context.getString(directions[index]) else ""
    }

    /**
     * Returns null for event kinds that have no icon mapping.
     */
    fun getEventIcons(ctx: Context, event: EphemerisEvent): Array<Drawable>? = when (event) {
        is BodyEvent -> getBodyEventIcons(ctx, event)
        is RangeEvent -> getRangeEventIcons(ctx, event)
        else -> null
    }

    /**
     * Produces the event's icon, optionally followed by a rise or set arrow, based on the
     * EventType ordinal.
     */
    fun getBodyEventIcons(ctx: Context, event: BodyEvent): Array<Drawable> {
        val resources = ctx.resources
        val theme = ctx.theme

        var icon: Drawable? = null
        var arrow: Drawable? = null

        when (event.type().ordinal) {
            // In each two-way branch, only the explicitly named rise type gets the rise arrow and
            // every other type in that branch gets the set arrow.
            3, 4 -> {
                // Moon icons are drawn on the fly from the event's illumination and angle rather
                // than loaded from resources.
                icon = BitmapDrawable(
                    resources,
                    ImageFactory.moonBitmap(event.moonIllumination(), event.moonAngle()),
                )
                arrow = ResourcesCompat.getDrawable(
                    resources,
                    if (event.type() == EventType.Moonrise) {
                        DrawableRes.label_rise_arrow
                    } else {
                        DrawableRes.label_set_arrow
                    },
                    theme,
                )
            }

            1, 2, 11, 12, 13, 14 -> {
                icon = ResourcesCompat.getDrawable(
                    resources,
                    DrawableRes.label_sun,
                    theme,
                )
                // This branch covers six ordinals, but the rise arrow is chosen only for Sunrise,
                // CivilRise and NauticalRise; all the rest get the set arrow.
                arrow = ResourcesCompat.getDrawable(
                    resources,
                    if (event.type() == EventType.Sunrise || event.type() == EventType.CivilRise || event.type() == EventType.NauticalRise) {
                        DrawableRes.label_rise_arrow
                    } else {
                        DrawableRes.label_set_arrow
                    },
                    theme,
                )
            }

            9, 10 -> {
                icon = ResourcesCompat.getDrawable(
                    resources,
                    DrawableRes.label_star_6,
                    theme,
                )
                arrow = ResourcesCompat.getDrawable(
                    resources,
                    if (event.type() == EventType.AstronomicalRise) {
                        DrawableRes.label_rise_arrow
                    } else {
                        DrawableRes.label_set_arrow
                    },
                    theme,
                )
            }

            66, 67 -> {
                icon = BitmapDrawable(
                    resources,
                    ImageFactory.moonBitmap(event.moonIllumination(), event.moonAngle()),
                )
                arrow = ResourcesCompat.getDrawable(
                    resources,
                    if (event.type() == EventType.HornMoonrise) {
                        DrawableRes.label_rise_arrow
                    } else {
                        DrawableRes.label_set_arrow
                    },
                    theme,
                )
            }

            64, 65 -> {
                icon = BitmapDrawable(
                    resources,
                    ImageFactory.moonBitmap(event.moonIllumination(), event.moonAngle()),
                )
                arrow = ResourcesCompat.getDrawable(
                    resources,
                    if (event.type() == EventType.CrescentMoonrise) {
                        DrawableRes.label_rise_arrow
                    } else {
                        DrawableRes.label_set_arrow
                    },
                    theme,
                )
            }

            62 -> {
                // Eye events show a static icon with no arrow, so the result holds one element.
                icon = ResourcesCompat.getDrawable(
                    resources,
                    DrawableRes.label_mw_eye,
                    theme,
                )
            }
            63 -> {
                icon = ResourcesCompat.getDrawable(
                    resources,
                    DrawableRes.label_mw_eye_winter,
                    theme,
                )
            }

            23, 24 -> {
                icon = ResourcesCompat.getDrawable(
                    resources,
                    DrawableRes.label_milky_way,
                    theme,
                )
                arrow = ResourcesCompat.getDrawable(
                    resources,
                    if (event.type() == EventType.MilkyWayCenterRise) {
                        DrawableRes.label_rise_arrow
                    } else {
                        DrawableRes.label_set_arrow
                    },
                    theme,
                )
            }

            in 27..44 -> {
                // Ordinals 27 through 44 share the Milky Way icon without an arrow.
                icon = ResourcesCompat.getDrawable(
                    resources,
                    DrawableRes.label_milky_way,
                    theme,
                )
            }

            in 45..50 -> {
                // Ordinals 45 through 50 use a generated moon image without an arrow.
                icon = BitmapDrawable(
                    resources,
                    ImageFactory.moonBitmap(event.moonIllumination(), event.moonAngle()),
                )
            }

            51 -> {
                // The meteor icon is picked from the shower's rate and is set only when the body
                // really is a MeteorShower.
                val body = event.body()
                if (body is MeteorShower) {
                    icon = ResourcesCompat.getDrawable(
                        resources,
                        ImageFactory.meteorShowerIcon(body.rate()),
                        theme,
                    )
                }
            }

            21, 52, 53, 54, 55 -> {
                icon = ResourcesCompat.getDrawable(
                    resources,
                    DrawableRes.label_sun,
                    theme,
                )
            }
            else -> {}
        }

        // A branch must have set the icon before this point. The array is [icon] or [icon, arrow],
        // with the icon always first.
        return if (arrow != null) arrayOf(icon!!, arrow) else arrayOf(icon!!)
    }

    /**
     * Only the close sun-and-moon range types have icons; every other range type returns null at
     * once.
     */
    fun getRangeEventIcons(ctx: Context, event: RangeEvent): Array<Drawable>? {
        val resources = ctx.resources
        val theme = ctx.theme

        var icon: Drawable? = null
        var arrow: Drawable? = null

        when (event.type()) {
            EventType.SunMoonCloseSet, EventType.SunMoonCloseRise -> {
                icon = ResourcesCompat.getDrawable(
                    resources,
                    DrawableRes.label_sun_moon,
                    theme,
                )
                arrow = ResourcesCompat.getDrawable(
                    resources,
                    if (event.type() == EventType.SunMoonCloseRise) {
                        DrawableRes.label_rise_arrow
                    } else {
                        DrawableRes.label_set_arrow
                    },
                    theme,
                )
            }
            else -> {
                return null
            }
        }

        // ResourcesCompat.getDrawable returns a nullable Drawable, so a missing icon resource
        // yields null rather than an array.
        return if (icon != null) {
            if (arrow != null) {
                arrayOf(icon, arrow)
            } else {
                arrayOf(icon)
            }
        } else {
            null
        }
    }

    /**
     * Maps an event-span duration (in minutes) to a level:
     *
     *  - 0 = up to 10 minutes
     *  - 1 = more than 10 minutes and under 2 hours
     *  - 2 = between 2 hours and 4 hours
     *  - 3 = 4+ hours
     */
    fun classifyMinutes(minutes: Double): Int = when {
        // Boundaries are inclusive from above. For example, 240 gives 3, 120 gives 2, 10.5 gives
        // 1, and exactly 10 gives 0.
        minutes >= 240 -> 3
        minutes >= 120 -> 2
        minutes > 10 -> 1
        else -> 0
    }

    /**
     * Classifies the time between the two events found around the calendar's time into a
     * level (0-3) via [classifyMinutes]; the span is 0 unless exactly two events are found.
     */
    fun getSpanLevel(latLng: GeoPoint, calendar: Calendar): Int {
        val cal = calendar
        // Asks the catalog for Milky Way events around the calendar's instant at this location.
        // Both returned events must carry a time, because of the non-null assertions.
        val events =
            CatalogStore.milkyWayRange(
                latLng,
                cal.timeInMillis,
                0,
            )

        // A null result or any count other than two gives a zero span, which classifies as level
        // 0.
        val span = if (events != null && events.size == 2) {
            events[1].time()!! - events[0].time()!!
        } else {
            0L
        }

        // Converts milliseconds to minutes. For example, a span of 5,400,000 ms becomes 90
        // minutes, which is level 1.
        return classifyMinutes(span / (1000.0 * 60))
    }

    /**
     * The context is not used.
     */
    fun formatTimeSpan(ctx: Context, span: Double): String {
        return StringUtils.formatTimeSpan(span).toString()
    }

    /**
     * Looks up the localized phase name by the enum ordinal in the moon_phases string array, so
     * the array order must match MoonPhase declaration order.
     */
    fun getMoonPhaseName(context: Context, moonPhase: MoonPhase?): String {
        val moonPhases = context.resources.getStringArray(ArrayRes.moon_phases)
        // A null phase falls back to the array's first entry.
        return if (moonPhase == null) {
            moonPhases[0]
        } else {
            // An ordinal past the end of the array yields empty text instead of throwing.
            if (moonPhases.size > moonPhase.ordinal) moonPhases[moonPhase.ordinal] else ""
        }
    }

    /**
     * The sign of the AngleUnits result selects the "larger" or "smaller" template, and its
     * absolute value fills the percent slot. A result of exactly zero uses the "smaller" template.
     */
    fun formatSizeDifference(ctx: Context, sizeDifference: Double): String {
        val size = AngleUnits.sizeDifference(sizeDifference)
        return StringFormatter.format(
            ctx.getString(
                if (size > 0) {
                    StringRes.text_size_larger
                } else {
                    StringRes.text_size_smaller
                },
            ),
            StringUtils.formatPercent(abs(size), true),
        )
    }

    fun getEventLabel(ctx: Context, event: EphemerisEvent): CharSequence {
        return when (event) {
            else -> {
                // Meteor shower events are labelled with the shower's own name, a space and the
                // generic meteor shower text. Both the type and the body class must match for this
                // path.
                if (event.type() == EventType.MeteorShower && event.body() is MeteorShower) {
                    val body = event.body() as MeteorShower
                    ctx.getString(body.nameRes()) + ctx.getString(StringRes.separator_space) +
                        ctx.getString(StringRes.text_meteor_shower)
                } else {
                    // Enum comparison uses declaration order, so every type declared at or after
                    // PlanetTransit is treated as a template filled with the body's display name.
                    // Those events must have a non-null body.
                    if (event.type() >= EventType.PlanetTransit) {
                        StringFormatter.format(
                            ctx.getString(event.type().titleRes()),
                            event.body()!!.displayName(),
                        )
                    } else {
                        ctx.getString(event.type().titleRes())
                    }
                }
            }
        }
    }

    /**
     * Ranges become "start–end", while single events show a short clock time of their own instant,
     * which must be non-null.
     */
    fun getEventTimeText(ctx: Context, event: EphemerisEvent): CharSequence {
        if (event is RangeEvent) {
            return getRangeTimeText(ctx, event)
        }

        return DateFormatter.formatShortTimeMillis(
            ctx,
            event.time()!!,
            TimeUtils.timeZone,
        )
    }

    /**
     * Either side may be absent. An absent side becomes empty text, so a range with only an end
     * reads "–end".
     */
    fun getRangeTimeText(ctx: Context, event: RangeEvent): CharSequence {
        val range = ctx.getString(StringRes.separator_range)
        val leftText =
            if (event.startEvent() != null) {
                DateFormatter.formatShortTimeMillis(
                    ctx,
                    event.startEvent()!!.time()!!,
                    TimeUtils.timeZone,
                )
            } else {
                ""
            }
        val rightText =
            if (event.endEvent() != null) {
                DateFormatter.formatShortTimeMillis(
                    ctx,
                    event.endEvent()!!.time()!!,
                    TimeUtils.timeZone,
                )
            } else {
                ""
            }

        return when (event.type()) {
            // Close sun-and-moon ranges need both endpoints and append the angle between their
            // azimuths after the major separator.
            EventType.SunMoonCloseSet, EventType.SunMoonCloseRise -> {
                val sep = ctx.getString(StringRes.separator_major)
                val body1 = event.startEvent()!!
                val body2 = event.endEvent()!!

                // Each endpoint uses its own body's azimuth, which mirrors describeRangeEvent.
                val az1 =
                    if (body1.type().bodyKind() == EventType.BodyKind.Sun) {
                        body1.sunAzimuth()
                    } else {
                        body1.moonAzimuth()
                    }
                val az2 =
                    if (body2.type().bodyKind() == EventType.BodyKind.Sun) {
                        body2.sunAzimuth()
                    } else {
                        body2.moonAzimuth()
                    }

                // Shortest angular difference between the two azimuths. For example, 10 and 350
                // give (−340+540)%360 = 200, minus 180 = 20, so the result is 20°.
                TextUtils.concat(
                    leftText,
                    range,
                    rightText,
                    sep,
                    StringUtils.formatDegrees(abs((az1 - az2 + 540.0) % 360.0 - 180.0)),
                )
            }

            else -> TextUtils.concat(leftText, range, rightText)
        }
    }
}

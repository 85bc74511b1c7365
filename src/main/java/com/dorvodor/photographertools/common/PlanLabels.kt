/*
 * Builds a short list of display labels for a photo plan. It covers place names for the camera and
 * scene points, the distance between them, sun and moon rise or set when the body falls inside the
 * plan's viewing window, the selected ephemeris page and the active tool. Sun and moon positions
 * come from EphemerisCalculator and SkyCache at the plan's time, or at the present moment when the
 * plan follows current time. Labels are collected in a fixed order and then deduplicated, keeping
 * each label's first occurrence.
 */
package com.dorvodor.photographertools.common

import app.flight.FlightPlanState
import app.ephemeris.CatalogStore
import app.ephemeris.CloudFilter
import app.ephemeris.LandmarkStore
import app.ephemeris.LightRepository
import app.ephemeris.RocketStore
import app.ephemeris.SatelliteStore
import app.ephemeris.SkyCache
import com.planitphoto.photo.StringUtils
import com.planitphoto.photo.entity.Plan
import data.DataManager
import celestial.CelestialEvent
import geomath.AngleUtils
import geomath.GeoMath
import ephemeris.EphemerisCalculator
import time.TimeUtils
import tools.ToolType

object PlanLabels {
    fun labelsFor(plan: Plan): List<String> {
        val labels = arrayListOf<String>()

        // Location
        if (plan.hasCameraLocation()) {
            val location = plan.cameraLocation()
            // The camera point uses an exact marker lookup, while the scene point below uses the
            // nearest marker.
            val marker = MarkerFinder.findMarkerAt(location)
            val markerLabel = marker?.name()
            if (markerLabel?.isNotEmpty() == true) {
                labels.add(markerLabel.toString())
            }
            // A resolved place name is skipped when it already matches an earlier label, such as
            // the marker's own name.
            val markerName = DataManager.locationName(location)
            if (markerName != null && !labels.contains(markerName)) {
                labels.add(markerName)
            }
        }
        if (plan.hasSceneLocation()) {
            val location = plan.sceneLocation()
            val marker = MarkerFinder.findNearestMarker(location)
            val markerLabel = marker?.name()
            if (markerLabel?.isNotEmpty() == true) {
                labels.add(markerLabel.toString())
            }
            val markerName = DataManager.locationName(location)
            if (markerName != null && !labels.contains(markerName)) {
                labels.add(markerName)
            }
        }

        // Distance
        if (plan.hasCameraLocation() && plan.hasSceneLocation()) {
            val d = DoubleArray(2)
            GeoMath.computeDistance(plan.cameraLocation(), 0.0, plan.sceneLocation(), 0.0, d)
            // Only a separation above 10 is labelled, and it is multiplied by 1000 before
            // formatting, so 12.5 is passed on as 12500.
            if (d[0] > 10) {
                labels.add(StringUtils.formatDistance(MainActivity.shared.distanceUnit(), d[0] * 1000).toString())
            }
        }

        // Time
        val date = TimeUtils.now()
        // The date starts as the present moment and is replaced by the plan's stored time only
        // when the plan does not follow current time.
        if (!plan.isCurrentTime()) {
            date.timeInMillis = plan.time()
        }
        // Ephemeris results are computed for the camera location when there is one, otherwise for
        // the plan's default location.
        val tz = if (plan.hasCameraLocation()) plan.cameraLocation() else plan.defaultLocation()
        val sunmoonData = EphemerisCalculator.calculate(tz, date.timeInMillis)
        val activity = MainActivity.shared.currentActivity()
        val resources = activity.resources

        // Sunrise/ sunset
        if (sunmoonData.sunElevation() < 20
            && isWithinWindow(plan, sunmoonData.sunAzimuth())) {
            // The side of the sky picks the word: an azimuth of 95 gives sunrise, and 265 gives
            // sunset.
            labels.add(resources.getString(if (sunmoonData.sunAzimuth() < 180) R.string.text_sunrise else R.string.text_sunset))
            labels.add(StringUtils.formatDegree(sunmoonData.sunElevation()).toString())
        }

        // Moonrise/ moonset
        if (sunmoonData.moonElevation() < 20
            && isWithinWindow(plan, sunmoonData.moonAzimuth())) {
            // The moon label is followed by its elevation and its phase name.
            labels.add(resources.getString(if (sunmoonData.moonAzimuth() < 180) R.string.text_moonrise else R.string.text_moonset))
            labels.add(StringUtils.formatDegree(sunmoonData.moonElevation()).toString())
            val phase = sunmoonData.moonPhase()
            val phaseName = EventFormatter.getMoonPhaseName(activity, phase)
            labels.add(phaseName)
        }

        // Orientation
        val orientation = ToolType.fromId(plan.toolType())

        // Sky Cache
        val cloud = CloudFilter.fromId(plan.ephemerisPage())
        // Because this check heads the else-if chain, a Milky Way match needs the object above the
        // horizon, the sun below -18 and the azimuth inside the window, and it suppresses every
        // page-specific label below.
        val moonData = SkyCache.computeResult(tz, date.timeInMillis)
        if (moonData.altitude() > 0 && sunmoonData.sunElevation() < -18
            && isWithinWindow(plan, moonData.azimuth())) {
            labels.add(resources.getString(R.string.pref_milky_way))
        } else if (cloud == CloudFilter.Stars) {
            if (plan.isStarTrails()) {
                labels.add(resources.getString(R.string.text_star_trails))
            } else {
                val dr = plan.starsSetting()!!
                labels.add(dr.replace("/", "-"))
            }
        } else if (cloud == CloudFilter.MeteorShower) {
            val showerName = plan.meteorShowerId()
            val catalog = CatalogStore.getInstance().getMeteorShowers()
            for (i in catalog.indices) {
                val fishingSeason = catalog[i] as CelestialEvent
                // With no shower id stored, the first catalog entry is used; otherwise the loop
                // stops at the entry whose id matches.
                if (showerName == null || fishingSeason.id() == showerName) {
                    labels.add(resources.getString(fishingSeason.nameRes()))
                    break
                }
            }
        } else if (cloud == CloudFilter.Rainbow) {
            val mode = plan.rainbowLightSource()
            // An explicit Moon mode gives a moonbow. Otherwise, with the sun below -3 and the mode
            // not Sun, a moonbow needs the sun below -9 and the moon at or above -3. For example,
            // a sun at -5 in a mode other than Sun or Moon gives no bow label at all, and any case
            // that fails the outer test gives a rainbow.
            if (mode == LightRepository.DisplayMode.Moon.ordinal ||
                (sunmoonData.sunElevation() < -3 && plan.rainbowLightSource() != LightRepository.DisplayMode.Sun.ordinal)
            ) {
                if (sunmoonData.sunElevation() < -9 && sunmoonData.moonElevation() >= -3
                    || plan.rainbowLightSource() == LightRepository.DisplayMode.Moon.ordinal
                ) {
                    labels.add(resources.getString(R.string.text_moonbow))
                }
            } else {
                labels.add(resources.getString(R.string.text_rainbow))
            }
        } else if (cloud == CloudFilter.CloudDistance)
            labels.add(resources.getString(R.string.ephemeris_pages_cloud_distance))
        else if (cloud == CloudFilter.Timelapse)
            labels.add(resources.getString(R.string.ephemeris_pages_timelapse))
        else if (cloud == CloudFilter.Sequence)
            labels.add(resources.getString(R.string.ephemeris_pages_sequence))
        // Eclipses
        else if (cloud == CloudFilter.Eclipses) {
            if (plan!!.solarEclipseIndex() != -1) // eclipse solar
                labels.add(resources.getString(R.string.help_topic_ephemeris_solar_eclipse))
            else
                labels.add(resources.getString(R.string.help_topic_ephemeris_lunar_eclipse))
        }
        // Tide
        else if (cloud == CloudFilter.Tide)
            labels.add(resources.getString(R.string.ephemeris_pages_tide))
        else if (cloud == CloudFilter.TideSearch) {
            labels.add(resources.getString(R.string.ephemeris_pages_tide_search))
        } else if (cloud == CloudFilter.SatellitePass) {
            val satellite = SatelliteStore.satelliteName()
            if (satellite != null)
                labels.add(satellite)
        } else if (cloud == CloudFilter.SatelliteTransit) {
            val satellite = SatelliteStore.satelliteName()
            if (satellite != null)
                labels.add(satellite)
            labels.add(resources.getString(R.string.label_transit_type))
        } else if (cloud == CloudFilter.RocketTransit) {
            val rocket = RocketStore.rocketName()
            if (rocket != null)
                labels.add(rocket)
        } else if (cloud == CloudFilter.AirplaneTransit) {
            val airplane = FlightPlanState.getName()?.toString()
            if (airplane != null)
                labels.add(airplane)
        } else if (cloud == CloudFilter.Landmark) {
            // Each landmark name is added only when it is non-null and non-empty.
            val landmarkSun = LandmarkStore.primaryLandmark()
            if (landmarkSun?.name() != null && landmarkSun.name()!!.isNotEmpty()) {
                labels.add(landmarkSun.name().toString())
            }
            val landmarkMoon = LandmarkStore.secondaryLandmark()
            if (landmarkMoon?.name() != null && landmarkMoon.name()!!.isNotEmpty()) {
                labels.add(landmarkMoon.name().toString())
            }
            val landmarkPass = LandmarkStore.cameraLocation()
            if (landmarkPass?.name() != null && landmarkPass.name()!!.isNotEmpty()) {
                labels.add(landmarkPass.name().toString())
            }
        }

        // Tool
        if (orientation == ToolType.DoF) {
            labels.add(resources.getString(R.string.tools_dof))
        } else if (orientation == ToolType.Panorama)
            labels.add(resources.getString(R.string.tools_panorama))
        else if (orientation == ToolType.Drone)
            labels.add(resources.getString(R.string.label_drone))
        // Duplicates can arise, for example when a marker name is repeated by a page or tool
        // label, so the list is filtered before it is returned.
        return removeDuplicates(labels)
    }

    /**
     * Keeps the first occurrence of each string in input order, so [A, B, A] becomes [A, B].
     */
    fun removeDuplicates(inputList: List<String>): List<String> {
        val uniqueSet = HashSet<String>()
        val resultList = mutableListOf<String>()

        for (item in inputList) {
            if (uniqueSet.add(item)) {
                resultList.add(item)
            }
        }

        return resultList
    }

    /**
     * Tests an azimuth against a window centred on the plan's direction. For azimuth 90 and field
     * of view 60, the window is 60 to 120. Both bounds go through AngleUtils.normalize, so a
     * window near north such as 10 with a width of 40 starts from -10 normalized.
     */
    private fun isWithinWindow(plan: Plan, value: Double): Boolean {
        return if (plan!!.toolType() == ToolType.Panorama.id()) {
            AngleUtils.isBetween(
                value,
                AngleUtils.normalize(plan.panoramaAzimuth() - plan.panoramaAngle() / 2),
                AngleUtils.normalize(plan.panoramaAzimuth() + plan.panoramaAngle() / 2)
            )
        } else if (plan.toolType() == ToolType.Drone.id()) {
            // Drone plans accept any azimuth.
            true
        } else {
            AngleUtils.isBetween(
                value,
                AngleUtils.normalize(plan.azimuth() - plan.fieldOfView() / 2),
                AngleUtils.normalize(plan.azimuth() + plan.fieldOfView() / 2)
            )
        }
    }
}

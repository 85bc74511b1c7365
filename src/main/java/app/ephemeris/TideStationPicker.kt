package app.ephemeris

import app.time.DialogHelper
import com.dorvodor.photographertools.common.MainActivity
import com.dorvodor.photographertools.common.StringRes
import com.planitphoto.photo.StringUtils
import geomath.GeoMath
import settings.AppSettings

/** Chooses the tide station the tide search works on. */
object TideStationPicker {
    /** The station the user picked from the list; null while the nearest one follows the place. */
    private var picked: String? = null

    /** The stations, nearest the current location first, with their distances. */
    private fun stationsByDistance(): List<Pair<TideStation, Double>> {
        val predictor = TideSearchState.predictor!!
        if (!predictor.isReady()) predictor.initialize(MainActivity.getInstance(), null)
        val here = AppSettings.currentLocation()
        return predictor.stations().map { it to (here?.let { h -> GeoMath.distance(h, ephemeris.geo.GeoPoint(it.latitude, it.longitude)) } ?: Double.NaN) }
            .sortedBy { it.second }
    }

    /** A list of the stations, nearest first, to pick the one searched. */
    fun showPicker() {
        val activity = MainActivity.getInstance()
        val stations = stationsByDistance()
        val names = stations.map { (station, distance) ->
            if (distance.isNaN()) station.mShortName else station.mShortName + " (" + StringUtils.formatDistance(distance * 1000) + ")"
        }.toTypedArray()
        DialogHelper.showChoice(activity, names, StringRes.title_choose_one, { index ->
            activity.runInEphemerisSession {
                TideSearchState.stationId = stations[index].first.mId
                picked = stations[index].first.mId
                TideSearchState.station = stations[index].first
                MainActivity.current.timeControl!!.refresh()
            }
        }, StringRes.action_cancel)
    }

    /** Keeps the station in step with the one the user picked; without one, the station nearest the current location. */
    fun updateStation() {
        val chosen = picked
        if (chosen != null && TideSearchState.station?.mId == chosen) return
        val station = if (chosen != null) TideSearchState.predictor?.station(chosen) else stationsByDistance().firstOrNull()?.first
        TideSearchState.station = station
        TideSearchState.stationId = station?.mId
    }
}

package app.ephemeris

import android.app.Activity
import android.app.AlertDialog
import android.preference.Preference
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.EditText
import android.widget.TextView
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import app.clock.SliderListener
import app.location.LocationTracker
import app.time.ColorHelper
import app.time.DateFormatter
import astro.TiltCalculator
import celestial.CatalogReader
import celestial.CelestialBody
import celestial.CelestialEvent
import com.planitphoto.photo.StringUtils
import constants.GeoConstants
import com.dorvodor.photographertools.common.CityInfoTask
import com.dorvodor.photographertools.common.ColorRes
import com.dorvodor.photographertools.common.MainActivity
import com.dorvodor.photographertools.common.StringRes
import com.dorvodor.photographertools.common.slider.DefaultCalendarSlider
import com.ogaclejapan.smarttablayout.SmartTabLayout
import ephemeris.ExposureSettings
import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import time.TimeUtils
import java.util.TimeZone

/**
 * The ephemeris panel over the bottom of the main screen: the clock's date and time, the calendar
 * slider that moves it, and the pages (sun and moon, rise and set, twilight, Milky Way, seeker,
 * meteor showers, sequence) under tabs coloured by their group. show() opens it; it then
 * follows the app clock and recomputes its pages for the current location and time.
 */
class EphemerisFragment(private val activity: MainActivity) : SliderListener {
    /** A page: its index (its group is index / 5, which colours its tab), title and view. */
    private class Page(val index: Int, val titleRes: Int, val view: View)

    private val positionPanel = EphemerisPositionPanel()
    private val sunMoonPanel = SunMoonPanel()
    private val twilightView = TwilightView()
    private val exposurePanel = ExposurePanel()
    private val milkyWayPanel = MilkyWayPanel()
    private val seekerPanel = MilkyWaySeekerPanel()
    private val meteorShowerPanel = MeteorShowerPanel()
    private val auroraPanel = AuroraPanel()
    private val sequenceEditor = SequenceEditor()
    private val tideSearchView = TideSearchView()
    private val rainbowPanel = RainbowPanel()
    private val starsPanel = StarsPanel()
    private val cloudPanel = CloudPanel()
    private val airplaneKmlPanel = AirplaneKmlPanel()
    private val satelliteTransitView = SatelliteTransitView()
    private val rocketTransitPanel = RocketTransitPanel()
    private val privateHotspotPanel = PrivateHotspotPanel()

    private val pages = ArrayList<Page>()

    /** The exposure settings the camera dialogs' "Auto" buttons reset. */
    val exposureSettings = ExposureSettings()

    var rootView: View? = null
        private set
    private var timeText: TextView? = null
    /** The calendar slider that moves the clock (the aurora page and a new plan switch it to hours); there from the start. */
    val slider = DefaultCalendarSlider(activity)
    private var viewPager: ViewPager? = null

    /** Opens the panel at its last page, computed for the current location and time. */
    fun show() {
        val root = rootView ?: createViews()
        root.visibility = View.VISIBLE
        TimeUtils.addListener(this)
        refreshAll()
    }

    /** Whether the pages are open on the running main screen: an earlier screen's pages (before a rotation or a second start) no longer follow the clock, which would move this screen's map. */
    fun isShown(): Boolean = rootView?.visibility == View.VISIBLE && MainActivity.liveInstance() === activity

    /** Turns the pager to the page of that index, if the host has it. */
    fun showPage(index: Int) {
        val position = pages.indexOfFirst { it.index == index }
        if (position >= 0) viewPager?.currentItem = position
    }

    /** The view of the page with the given title, if it is open. */
    fun pageView(titleRes: Int): View? = pages.firstOrNull { it.titleRes == titleRes }?.view

    /** The index of the page at a tab position. */
    fun pageIndex(position: Int): Int = pages.getOrNull(position)?.index ?: -1

    private fun createViews(): View {
        positionPanel.inflate(activity)
        sunMoonPanel.attach(activity)
        twilightView.initView(activity)
        exposurePanel.inflate(activity)
        milkyWayPanel.show(activity)
        seekerPanel.initView(activity)
        starsPanel.bindView(activity)
        meteorShowerPanel.inflate2(activity)
        auroraPanel.attach(activity)
        sequenceEditor.bindViews(activity)
        tideSearchView.createView(activity)
        rainbowPanel.inflateView(activity)
        cloudPanel.initView(activity)
        airplaneKmlPanel.attach(activity)
        satelliteTransitView.setActivity(activity)
        rocketTransitPanel.bind(activity)
        privateHotspotPanel.attach(activity)
        addPage(0, StringRes.text_both_transit, positionPanel.rootView)
        addPage(1, StringRes.text_sunrise, sunMoonPanel.getView())
        addPage(2, StringRes.text_civil_morning, twilightView.view)
        addPage(4, StringRes.title_exposure_value, exposurePanel.getView())
        addPage(5, StringRes.text_calendar_milky_way, milkyWayPanel.getView())
        addPage(6, StringRes.ephemeris_pages_milky_way_seeker, seekerPanel.view)
        addPage(7, StringRes.text_star_trails, starsPanel.rootView)
        addPage(8, StringRes.title_meteor_showers, meteorShowerPanel.view)
        addPage(9, StringRes.text_calendar_aurora, auroraPanel.view)
        addPage(10, StringRes.ephemeris_pages_rainbow, rainbowPanel.getRootView())
        addPage(11, StringRes.ephemeris_pages_cloud_distance, cloudPanel.getView())
        addPage(12, StringRes.ephemeris_pages_sequence, sequenceEditor.rootView)
        addPage(16, StringRes.ephemeris_pages_tide_search, tideSearchView.tideView)
        addPage(21, StringRes.ephemeris_pages_satellite_transit, satelliteTransitView.rootView)
        addPage(22, StringRes.ephemeris_pages_rocket_transit, rocketTransitPanel.getRootView())
        addPage(23, StringRes.ephemeris_pages_flight_planning, airplaneKmlPanel.getRootView())
        addPage(26, StringRes.ephemeris_pages_hotspot, privateHotspotPanel.panelView)

        val density = activity.resources.displayMetrics.density
        val root = LinearLayout(activity)
        root.orientation = LinearLayout.VERTICAL
        root.setBackgroundColor(0xF0FFFFFF.toInt())
        val time = TextView(activity)
        time.gravity = Gravity.CENTER
        time.setOnClickListener { askCityZone() }
        root.addView(time)
        root.addView(slider, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
        val tabs = SmartTabLayout(activity)
        root.addView(tabs, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (36 * density).toInt()))
        val viewPager = ViewPager(activity)
        viewPager.id = View.generateViewId()
        viewPager.adapter = PageAdapter()
        // The page shown is the mode the camera dialogs and the viewfinder follow.
        viewPager.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
            override fun onPageSelected(position: Int) {
                AppPreferences.simulateMode = CloudFilter.fromId(pageIndex(position)) ?: CloudFilter.Position
                // The aurora page's forecast shows on the map as tiles (AuroraPanel.drawKpCell) while it is the page shown.
                MainActivity.getMap()?.let { if (pageIndex(position) == CloudFilter.Aurora.id) it.pauseUpdates() else it.onRefresh() }
                refreshRocketTransit()
                refreshSatelliteTransit()
            }
        })
        // The pages are few: all stay bound, so each follows the clock when it comes into view.
        viewPager.offscreenPageLimit = pages.size
        root.addView(viewPager, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (180 * density).toInt()))
        tabs.setCustomTabColorizer(IndicatorColorAdapter(PageIndicatorColorProvider(this, root)))
        tabs.setViewPager(viewPager)

        val container = activity.findViewById<ViewGroup>(android.R.id.content)
        container.addView(root, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM))
        rootView = root
        timeText = time
        this.viewPager = viewPager
        return root
    }

    private fun addPage(index: Int, titleRes: Int, view: View?) {
        if (view != null) pages.add(Page(index, titleRes, view))
    }

    private inner class PageAdapter : PagerAdapter() {
        override fun getCount(): Int = pages.size

        override fun getPageTitle(position: Int): CharSequence = activity.getString(pages[position].titleRes)

        override fun isViewFromObject(view: View, item: Any): Boolean = view === item

        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            val view = pages[position].view
            (view.parent as ViewGroup?)?.removeView(view)
            container.addView(view)
            return view
        }

        override fun destroyItem(container: ViewGroup, position: Int, item: Any) {
            container.removeView(item as View)
        }
    }

    /**
     * Recomputes what the pages show for the current location (the app's, LocationTracker) and the
     * clock's time: sun and moon, their day, the meteor radiant, the Milky Way centre and its
     * window, and the Milky Way seeker's transits.
     */
    fun refreshEphemeris() {
        val location = LocationTracker.currentLocation
        val time = TimeUtils.currentTime()
        AppPreferences.update(location, time, TimeUtils.timeZone)
        MeteorShowerSelection.update(location, time)
        TiltCalculator.forSun().calculate(location.latitude, location.longitude, time, CelestialBody.defaultFlags())
        TiltCalculator.forMoon().calculate(location.latitude, location.longitude, time, CelestialBody.defaultFlags())
        StarsState.update(location, TimeUtils.getCalendar())
        SkyCache.update(location, time)
        SkyCache.computeTransits(location, time) { point, at, mode -> RangeBearing.calculate(point, at, mode) }
        AppPreferences.sunMoonData.let { RainbowData.update(it.sunAzimuth, it.sunElevation, it.moonAzimuth, it.moonElevation) }
        AppPreferences.sunMoonData.let { Cloud.update(location, it.sunAzimuth, it.sunElevation, it.moonAzimuth, it.moonElevation, SkyCache.result.azimuth(), SkyCache.result.altitude()) }
        TideStationPicker.updateStation()
        TideSearchState.update(OverlayController.rangeStart(), OverlayController.rangeEnd())
    }

    /** Shows the computed values on every page. */
    fun updateView() {
        refreshTime()
        positionPanel.refresh()
        sunMoonPanel.updateRiseSet()
        twilightView.updateTimes()
        exposurePanel.refresh()
        milkyWayPanel.updateViews()
        seekerPanel.updateIndex()
        seekerPanel.refreshViews()
        starsPanel.refresh()
        meteorShowerPanel.refresh()
        auroraPanel.refreshViews()
        sequenceEditor.updateViews()
        sequenceEditor.refreshViews()
        rainbowPanel.refreshValues()
        cloudPanel.updateLabels()
        tideSearchView.refreshIndex()
        tideSearchView.updateViews()
        refreshRocketTransit()
        // The flight page draws on the map as it refreshes: it follows once the map is there.
        if (MainActivity.getMap() != null) airplaneKmlPanel.refreshViews()
        refreshHotspots()
        refreshSatelliteTransit()
        // The map's overlay draws the directions, tracks and finder target anew.
        activity.updateOverlayState()
    }

    /** The hotspot page searches the map's view (also after each move): it follows once the map is there. */
    fun refreshHotspots() {
        if (MainActivity.getMap() == null) return
        privateHotspotPanel.refreshSearch()
        privateHotspotPanel.updateView()
    }

    /** The rocket page clears the map's overlays as it refreshes, then draws its paths again: only while it is the page shown, before the pages that draw. */
    private fun refreshRocketTransit() {
        val shown = pageIndex(viewPager?.currentItem ?: -1) == CloudFilter.RocketTransit.id
        if (shown && MainActivity.getMap() != null) {
            rocketTransitPanel.refreshViews()
            rocketTransitPanel.refreshMapOverlay()
        }
    }

    /** The satellite transit page centres the map on its observer as it refreshes: only while it is the page shown. */
    private fun refreshSatelliteTransit() {
        val shown = pageIndex(viewPager?.currentItem ?: -1) == CloudFilter.SatelliteTransit.id
        if (shown && MainActivity.getMap() != null) satelliteTransitView.refreshView()
    }

    /** A flight was loaded (flight KML import): its page shows it and the map draws its path. */
    fun onFlightLoaded() {
        if (rootView == null || MainActivity.getMap() == null) return
        airplaneKmlPanel.refreshViews()
        airplaneKmlPanel.refreshOverlays()
    }

    /** A rocket trajectory was loaded (rocket CSV import): its transit paths are computed. */
    fun onRocketLoaded() {
        if (rootView == null || MainActivity.getMap() == null) return
        rocketTransitPanel.startTransitTask()
    }

    /** The page of the sun's and moon's position, which a return to the main screen refreshes. */
    fun getInfoPanel(): EphemerisPositionPanel = positionPanel

    /** The flight page, which draws the aircraft on the map. */
    fun getAirplaneOverlay(): AirplaneKmlPanel = airplaneKmlPanel

    /** The view toasts about the clock are anchored to: the clock's date and time. */
    fun getToastAnchor(): View? = timeText

    /** Recomputes and shows everything. */
    fun refreshAll() {
        refreshEphemeris()
        updateView()
    }

    fun refreshData() = refreshAll()

    /** Recomputes and shows everything after a change of a page's input (animate: unused here, the pages show at once). */
    @Suppress("UNUSED_PARAMETER")
    fun refreshAll(animate: Boolean) = refreshAll()

    /** After a page moved a time of its own (a launch): the slider and the pages show it. */
    fun refreshTimeline() = refreshAll()

    /** Recomputes and shows everything; true, as a handled click. */
    fun refresh(): Boolean {
        refreshAll()
        return true
    }

    fun update(recompute: Boolean, animate: Boolean) = updateView()

    fun updateUi() = updateView()

    /** After a camera or exposure value changed (the camera dialogs): the pages show it. */
    @Suppress("UNUSED_PARAMETER")
    fun updateExposure(recompute: Boolean = true) = updateView()

    fun updatePlotAndFOV() = updateView()

    /** The clock's text over the slider, after the exposure defaults were reset. */
    fun updateAltAndTimeTextViews() = refreshTime()

    /** The clock's date and time over the slider. */
    fun refreshTime() {
        timeText?.text = DateFormatter.formatDateAndTime(activity, TimeUtils.currentTime(), TimeUtils.timeZone)
        slider?.invalidate()
    }

    /** A tap on the clock's time: the zone becomes that of a city typed with its country ("Paris, France"), through CityInfoTask. */
    private fun askCityZone() {
        val input = EditText(activity)
        input.hint = activity.getString(StringRes.hint_city_country)
        AlertDialog.Builder(activity)
            .setTitle(StringRes.title_city_time_zone)
            .setView(input)
            .setPositiveButton(android.R.string.ok) { _, _ ->
                CityInfoTask { zone ->
                    TimeUtils.timeZone = TimeZone.getTimeZone(zone)
                    TimeUtils.invalidate()
                }.execute(*input.text.split(',').map { it.trim() }.toTypedArray())
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    /** The view that draws the clock's days, redrawn when the tide is shown or hidden. */
    fun tideChart(): View = slider ?: rootView!!

    /** The computation of refreshEphemeris, for launchRefreshJob. */
    fun loadData() = refreshEphemeris()

    /** The view update of updateView, for launchRefreshJob. */
    fun updateViews(recompute: Boolean, animate: Boolean) = updateView()

    override fun onTimeChanged(fromUser: Boolean) {
        if (isShown()) refreshTime()
    }

    /** After the clock moved: the aurora data of the new time is loaded and the pages are recomputed off the main thread, unless a drag goes on. */
    override fun onTimeChangeFinished(fromUser: Boolean) {
        if (isShown() && !DefaultCalendarSlider.isDragMode()) {
            ForecastClock.setTime(TimeUtils.currentTime())
            CoroutineScope(Dispatchers.Default).launch { launchRefreshJob() }
        }
    }

    /** Asks for the camera's height over the ground (the elevation settings page). */
    fun openCameraHeight(activity: Activity?, preference: Preference) = openHeightDialog(activity, preference)

    companion object {
        /** Puts the pages in the mode of that index (CloudFilter's) and shows its page, when the host has it open. */
        fun setMode(index: Int) {
            AppPreferences.simulateMode = CloudFilter.fromId(index) ?: AppPreferences.simulateMode
            MainActivity.getInstance().ephemerisFragment?.showPage(index)
        }

        /** The view binder the pages share. */
        val viewBinder = TimeControl

        /** A result was chosen from a list: nothing stays picked on the pages. */
        fun clearSelection() {
            ephemeris.SelectionState.setSelection(null)
        }

        /** The bundled star catalogue. */
        fun loadStars(context: Context): List<CelestialEvent> = CatalogReader.readStars(context)

        /** A twilight row: its range text, highlighted while the clock lies in it. */
        fun setTimeRange(root: View, id: Int, text: CharSequence, highlighted: Boolean) {
            val view = root.findViewById<TextView>(id) ?: return
            view.text = text
            view.isSelected = highlighted
            view.setTextColor(ColorHelper.getColor(root.context, if (highlighted) ColorRes.active_value else ColorRes.readonly_value))
        }

        /**
         * Asks for the height over the ground, in metres, of the setting of preference (camera or
         * subject, on the elevation settings page); stores it and puts it in use.
         */
        fun openHeightDialog(activity: Activity?, preference: Preference) {
            val context = activity ?: return
            val input = EditText(context)
            input.inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL
            input.setText(preference.sharedPreferences.getString(preference.key, null))
            AlertDialog.Builder(context)
                .setTitle(preference.title)
                .setView(input)
                .setPositiveButton(android.R.string.ok) { _, _ ->
                    val metres = input.text.toString().toDoubleOrNull()
                    if (metres != null) {
                        val preferences = preference.sharedPreferences
                        preferences.edit().putString(preference.key, metres.toString()).apply()
                        GeoConstants.loadHeights(preferences)
                        preference.summary = StringUtils.formatDistance(MainActivity.getDistanceUnit(), metres)
                    }
                }
                .setNegativeButton(android.R.string.cancel, null)
                .show()
        }
    }
}

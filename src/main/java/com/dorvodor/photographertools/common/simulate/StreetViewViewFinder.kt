/*
 * A FrameLayout viewfinder that maps sky coordinates (azimuth, elevation) to view-relative points.
 * It uses the street-view CameraController's toPoint for in-view points and ViewFinderProjection
 * otherwise. updateFromController copies the controller's angles into the bearing, elevation and
 * angle-of-view fields and resets the affine terms to identity. Those fields feed isInView and
 * every fallback projection, so they are stale until it runs again. Construction prepares the text
 * paint and play/pause bitmaps, and a global layout listener positions and wires the overlay
 * buttons. updateButtons mirrors MainActivity state into those buttons, and button taps call back
 * into mMainActivity.
 */
package com.dorvodor.photographertools.common.simulate

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Paint
import android.graphics.PointF
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.drawable.BitmapDrawable
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageButton
import app.ephemeris.AppPreferences
import app.ephemeris.CloudFilter
import app.ephemeris.StarsState
import geomath.AngleUtils
import app.location.CameraController
import settings.AppSettings
import app.time.ColorHelper
import com.dorvodor.photographertools.common.ColorRes
import com.dorvodor.photographertools.common.DimenRes
import com.dorvodor.photographertools.common.DrawableRes
import com.dorvodor.photographertools.common.IdRes
import com.dorvodor.photographertools.common.MainActivity

class StreetViewViewFinder : FrameLayout, ViewFinder {
    
    /**
     * Stays null until assigned. updateFromController skips copying while it is null, but the
     * in-view projection paths dereference it with !!.
     */
    var mStreetViewController : CameraController? = null

    /**
     * Click handlers check it for null; isMainActivityReady dereferences it unconditionally.
     */
    var mMainActivity: MainActivity? = null

    private lateinit var textPaint: Paint

    private lateinit var textBounds: Rect
    /**
     * Size of the sample label "-360" measured once in initView.
     */
    private var textWidth = 0
    private var textHeight = 0
    private lateinit var playBitmap: Bitmap
    private lateinit var pauseBitmap: Bitmap

    /**
     * When true, every projection takes the ViewFinderProjection path instead of the controller.
     */
    private var disabled: Boolean = false

    /**
     * Affine terms handed to projectAll and projectTransformed. updateFromController sets them to
     * identity (scale 1, shear 0) on every call.
     */
    private var scaleX = 0.0
    private var shearX = 0.0
    private var shearY = 0.0
    private var scaleY = 0.0
    /**
     * isInView treats viewBearing1..viewBearing2 and viewElevation1..viewElevation2 as the visible
     * ranges. viewBearing and viewElevation are passed only to the multi-point and transformed
     * projections.
     */
    override var viewBearing = 0.0
        private set
    override var viewBearing1 = 0.0
        private set
    override var viewBearing2 = 0.0
        private set
    override var viewElevation = 0.0
        private set
    override var viewElevation1 = 0.0
        private set
    override var viewElevation2 = 0.0
        private set
    override var horizontalAngleOfView = 0.0
        private set
    override var verticalAngleOfView = 0.0
        private set


    override fun getLayerBounds(): RectF? {
        return viewBounds
    }

    override fun getViewHeight(): Float {
        return this.height.toFloat()
    }

    override fun getViewWidth(): Float {
        return this.width.toFloat()
    }

    constructor(context: Context) : super(context) {
        initView()
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        initView()
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        initView()
    }

    private fun initView() {
        textPaint = (Paint(Paint.ANTI_ALIAS_FLAG)).apply {
            style = Paint.Style.FILL
            textSize = resources.getDimension(DimenRes.smallerText)
            textAlign = Paint.Align.CENTER
            color = ColorHelper.getColor(context, ColorRes.info)
        }

        this.textBounds = Rect()
        textPaint.getTextBounds("-360", 0, 4, this.textBounds)
        this.textWidth = this.textBounds.width()
        this.textHeight = this.textBounds.height()

        val playDrawable = ColorHelper.getDrawable(context, DrawableRes.label_player_play)
        // The cast requires both resources to resolve to BitmapDrawable; any other drawable type
        // throws ClassCastException.
        playBitmap = (playDrawable as BitmapDrawable).bitmap

        val pauseDrawable = ColorHelper.getDrawable(context, DrawableRes.label_player_pause)
        pauseBitmap = (pauseDrawable as BitmapDrawable).bitmap

        val observer = this.viewTreeObserver
        if (observer != null) {
            val finder = this
            // The listener fires on every layout pass. bindButtons ignores passes while the width
            // is 0, and afterwards it repositions the play button and replaces the listeners each
            // time.
            observer.addOnGlobalLayoutListener { bindButtons(finder) }
        }
    }

    private fun updatePlayButton() {

        // Prefers the user-selected time and falls back to the current time. It is null only when
        // both are null.
        val streetViewSearch: Long? = if (StarsState.selectedTime() != null) {
            StarsState.selectedTime()
        } else {
            StarsState.currentTime()
        }

        val playButton: View = getViewById(IdRes.button_play_streetview)!!
        if (MainActivity.isSkySimulation) {
            // && binds tighter than ||, so Stars mode needs a time range and a time, while
            // Timelapse and MilkyWaySeeker show the button without either.
            if (AppPreferences.simulateMode() === CloudFilter.Stars && StarsState.hasTimeRange() && streetViewSearch != null
                    || AppPreferences.simulateMode() === CloudFilter.Timelapse
                    || AppPreferences.simulateMode() === CloudFilter.MilkyWaySeeker) {
                // While playing, the button is dimmer (0.3 versus 0.5) and shows the pause bitmap.
                playButton.alpha = if (AppPreferences.isPlaying()) 0.3f else 0.5f
                (playButton as ImageButton).setImageBitmap(if (AppPreferences.isPlaying()) pauseBitmap else playBitmap)
                playButton.visibility = View.VISIBLE
            } else {
                playButton.visibility = View.GONE
            }
        } else {
            playButton.visibility = View.GONE
        }
    }

    /**
     * Always returns false, so touch events are not consumed here.
     */
    override fun handleTouch(mainActivity: MainActivity, event: MotionEvent): Boolean {
        return false
    }

    override fun getLayerAt(index: Int): View {
        return getChildAt(index)
    }

    override fun getLayerCount(): Int {
        return childCount
    }

    override fun updateFromController() {

        // Identity terms, so the fallback projections apply no extra skew or scale.
        this.scaleX = 1.0
        this.shearX = 0.0
        this.shearY = 0.0
        this.scaleY = 1.0

        if (this.mStreetViewController != null) {
            viewBearing1 = mStreetViewController!!.fov.toDouble()
            viewBearing2 = mStreetViewController!!.distance.toDouble()
            viewBearing = mStreetViewController!!.tilt.toDouble()
            viewElevation1 = mStreetViewController!!.heading.toDouble()
            viewElevation2 = mStreetViewController!!.roll.toDouble()
            viewElevation = mStreetViewController!!.zoom.toDouble()
            verticalAngleOfView = mStreetViewController!!.verticalAngleOfView.toDouble()
            horizontalAngleOfView = mStreetViewController!!.horizontalAngleOfView.toDouble()
        }
    }

    /**
     * Expects all three buttons in the hierarchy; a missing one throws on the !!.
     */
    override fun updateButtons() {
        updatePlayButton()

        val focalButton: View = getViewById(IdRes.button_focal_length_guides_streetview)!!
        // Both guide buttons share the same visibility rule and differ only in which flag drives
        // their selected state.
        focalButton.isSelected = MainActivity.isFocalLengthGuidesShown
        focalButton.visibility = if (MainActivity.isGuideButtonsVisible()) View.VISIBLE else View.GONE

        val contourButton: View = getViewById(IdRes.button_contour_streetview)!!
        contourButton.isSelected = MainActivity.isContourShown()
        contourButton.visibility = if (MainActivity.isGuideButtonsVisible()) View.VISIBLE else View.GONE
    }

    override fun getViewById(id: Int): View? {
        return findViewById(id)
    }

    override fun isOverlayEnabled(): Boolean {
        return AppSettings.isOverlayEnabled()
    }

    override fun isMainActivityReady(): Boolean {
        return mMainActivity!!.isAnimating
    }

    /**
     * Built fresh from the current size on each access and never null, so bindButtons' width test
     * is what decides.
     */
    override val viewBounds: RectF?
        get() = RectF(0f, 0f, this.width.toFloat(), this.height.toFloat())

    /**
     * A point counts as visible only if both its bearing and its elevation fall inside the ranges
     * copied by updateFromController.
     */
    override fun isInView(azimuth: Double, elevation: Double): Boolean {
        return AngleUtils.isBearingInRange(azimuth, viewBearing1, viewBearing2)
                && AngleUtils.isElevationInRange(elevation, viewElevation1, viewElevation2)
    }

    /**
     * The controller's pixel result is divided by the view size to give fractions. For example,
     * (540, 960) in a 1080×1920 view becomes (0.5, 0.5). Out-of-view points use the range-only
     * projection, which honours clip.
     */
    override fun toViewPoint(azimuth: Double, elevation: Double, clip: Boolean): PointF {
        if (!disabled && isInView(azimuth, elevation)) {
            val point = mStreetViewController!!.toPoint(azimuth.toFloat(), elevation.toFloat())
            return PointF(point.x.toFloat() / width, point.y.toFloat() / height)
        } else {
            return ViewFinderProjection.project(azimuth, viewBearing1, viewBearing2,
                    elevation, viewElevation1, viewElevation2, clip)
        }
    }

    override fun toViewPoints(azimuth: DoubleArray, elevation: DoubleArray): Array<PointF> {
        // Only the first sample decides the path, so if it is in view every sample goes through
        // the controller. Empty arrays throw on index 0.
        if (!disabled && isInView(azimuth[0], elevation[0])) {
            val points = mutableListOf<PointF>()
            for (i in (0 until azimuth.size)) {
                val point = mStreetViewController!!.toPoint(azimuth[i].toFloat(), elevation[i].toFloat())
                points.add(PointF(point.x.toFloat() / width, point.y.toFloat() / height))
            }
            return points.toTypedArray()
        } else {
            return ViewFinderProjection.projectAll(azimuth, viewBearing, viewBearing1, viewBearing2,
                    elevation, viewElevation, viewElevation1, viewElevation2, scaleX, shearX, shearY, scaleY, 0)
        }
    }

    /**
     * Same in-view handling as toViewPoint, but the fallback also applies the affine terms.
     */
    override fun toViewPointWithTransform(azimuth: Double, elevation: Double): PointF {
        if (!disabled && isInView(azimuth, elevation)) {
            val point = mStreetViewController!!.toPoint(azimuth.toFloat(), elevation.toFloat())
            return PointF(point.x.toFloat() / width, point.y.toFloat() / height)
        } else {
            return ViewFinderProjection.projectTransformed(azimuth, viewBearing, viewBearing1, viewBearing2,
                    elevation, viewElevation, viewElevation1, viewElevation2, scaleX, shearX, shearY, scaleY, 0)
        }
    }

    companion object {
        /**
         * Returns early before the first layout gives the view a width. The play button is pinned
         * bottom-left; for example, bottom 1920 with a button height of 120 gives y = 1800.
         */
        private fun bindButtons(streetView: StreetViewViewFinder) {
            if (streetView.viewBounds == null || streetView.viewBounds!!.width() <= 0) {
                return
            }

            val bounds = streetView.viewBounds!!

            val playButton: View = streetView.findViewById(IdRes.button_play_streetview)
            playButton.x = bounds.left
            playButton.y = (bounds.bottom - playButton.height)
            playButton.setOnClickListener { view ->
                onPlayClick(streetView, view as View)
            }

            val focalButton: View = streetView.getViewById(IdRes.button_focal_length_guides_streetview)!!
            focalButton.setOnClickListener { view -> onFocalGuidesClick(streetView, view as View) }

            val contourButton: View = streetView.getViewById(IdRes.button_contour_streetview)!!
            contourButton.setOnClickListener { view -> onContourClick(streetView, view as View) }

        }

        /**
         * Does nothing while mMainActivity is null. Unlike the other handlers, it does not refresh
         * the buttons itself.
         */
        private fun onPlayClick(streetView: StreetViewViewFinder, view: View) {
            streetView.mMainActivity?.updateTimeRange()
        }

        private fun onFocalGuidesClick(streetView: StreetViewViewFinder, view: View) {
            if (streetView.mMainActivity != null) {
                // The toggle comes first so that updateButtons reads the new state into the
                // selected flag.
                streetView.mMainActivity!!.toggleFocalLengthGuides()
                streetView.updateButtons()
            }
        }

        private fun onContourClick(streetView: StreetViewViewFinder, view: View) {
            if (streetView.mMainActivity != null) {
                // Same order as the focal-guides handler: toggle first, then refresh the buttons.
                streetView.mMainActivity!!.toggleContour()
                streetView.updateButtons()
            }
        }

    }
}

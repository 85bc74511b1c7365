/*
 * Draws an elevation profile (distance along X, elevation along Y) as a custom View, with sight
 * lines, icons and a text label chosen by chartType. setResult stores an ElevationProfile and
 * clears the cached geometry. onDraw then calls buildPath once to turn the samples into pixel
 * coordinates (mPoints, pairs of x then y) and a filled outline (mPath), and reuses both until
 * setResult or onSizeChanged clears them again. Touches pass through a GestureDetector to
 * selectAt, which sets highlight (forcing a redraw) and asks MainActivity to show the chosen
 * location. Every constructor runs initPaints before initGestures, and initPaints must finish
 * before any drawing because it fills the lateinit paints and bitmaps.
 */
package com.dorvodor.photographertools.common.elevation

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.drawable.BitmapDrawable
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View

import androidx.core.content.res.ResourcesCompat

import settings.AppSettings

import app.ephemeris.AppPreferences
import app.ephemeris.ImageFactory

import com.planitphoto.photo.StringUtils
import com.dorvodor.photographertools.common.ColorRes
import com.dorvodor.photographertools.common.DimenRes
import com.dorvodor.photographertools.common.DrawableRes
import com.dorvodor.photographertools.common.MainActivity
import com.dorvodor.photographertools.common.MapUtils
import com.dorvodor.photographertools.common.MarkerFinder
import com.dorvodor.photographertools.common.StringRes

import ephemeris.geo.GeoPoint

import terrain.ElevationChartType
import terrain.ElevationPoint

import geomath.GeoMath

import text.StringFormatter

/**
 * Draws an elevation profile as a filled area, plus sight lines and icons chosen by chartType. X
 * is a sample's distance divided by totalDistance, so that value acts as the full chart width.
 * Y is scaled over the min-to-max elevation range, widened to include the corrected height of the
 * first sample.
 */
class ElevationProfileChart : View {

    /*
     * We assume X axis is distance and Y axis is elevation. Everything is normalized to max
     * x and max y for convenience.
     */

    // Chart related members
    private lateinit var mBitmapCamera: Bitmap
    /**
     * Chosen instead of mBitmapCamera when AppSettings.isPortrait() is true.
     */
    private lateinit var mBitmapVerticalCamera: Bitmap
    /**
     * Covers the whole horizontal camera bitmap and is used as the source rect for both camera
     * bitmaps.
     */
    private lateinit var mRectBitmapCamera: Rect

    private lateinit var mBitmapScene: Bitmap
    private lateinit var mBitmapVerticalScene: Bitmap
    private lateinit var mRectBitmapScene: Rect

    /**
     * Sized from ImageFactory.defaultMoonBitmap(), although drawMoon draws whatever
     * ImageFactory.moonBitmap returns.
     */
    private lateinit var mRectBitmapMoon: Rect

    /**
     * Left and right padding shrink the drawable width ww by 60 pixels. With top and bottom at
     * zero, the chart uses the full view height.
     */
    private var mPaddingTop = 0
    private var mPaddingBottom = 0
    private var mPaddingLeft = 30
    private var mPaddingRight = 30

    /**
     * Filled once in initPaints from the text "ABC". Its height places the label baseline near the
     * top edge.
     */
    private lateinit var mTextBounds: Rect

    /**
     * Drawn only for MarkerElevation. While it is null, drawMarker draws nothing.
     */
    private var mMarkerBitmap: Bitmap? = null
    private var mResult: ElevationProfile? = null

    private lateinit var mFillPaint: Paint
    private lateinit var mLinePaint: Paint
    private lateinit var mBorderPaint: Paint
    private lateinit var mHighlightPaint: Paint
    private lateinit var mBlackPaint: Paint
    private lateinit var mGradientPaint: Paint
    private lateinit var mBitmapPaint: Paint
    private lateinit var mTextPaint: Paint
    private lateinit var mSceneCirclePaint: Paint
    private lateinit var mSceneCircleFillPaint: Paint
    private lateinit var mCirclePaint: Paint
    private lateinit var mCircleFillPaint: Paint
    private lateinit var mGuidePaint: Paint
    /**
     * Cached geometry. null means buildPath must run before the next draw. mPoints holds sample i
     * at x = [2i] and y = [2i + 1].
     */
    private var mPath: Path? = null
    private var mPoints: FloatArray? = null

    /**
     * -1 means nothing is selected. onDraw only draws a highlight for indexes 0 to size - 1.
     */
    private var highlightIndex = -1
    /**
     * The setter redraws. setResult writes highlightIndex directly, so clearing the selection
     * there causes no redraw.
     */
    var highlight: Int
        get() = highlightIndex
        set(index) {
            highlightIndex = index
            invalidate()
        }

    private var chartTypeValue = ElevationChartType.Elevation

    /**
     * The setter does not call invalidate, so a new type appears only on the next draw.
     */
    var chartType: ElevationChartType
        get() = chartTypeValue
        set(type) {
            chartTypeValue = type
        }

    /**
     * Each constructor runs initPaints first, then initGestures.
     */
    constructor(context: Context) : super(context) {
        initPaints()
        initGestures()
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        initPaints()
        initGestures()
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        initPaints()
        initGestures()
    }

    /**
     * Does nothing until mResult is set. Each branch maps the touch x to a sample index in its own way.
     */
    private fun selectAt(x: Float, y: Float, scrolling: Boolean) {
        if (mResult == null) return
        val w = width
        // Touchable chart width without the side paddings. The touch x is measured against it.
        val ww = w - mPaddingLeft - mPaddingRight

        if (chartType == ElevationChartType.ElevationProfile) {
            // Fraction of the width at the touch point. With ww = 600 and mPaddingLeft = 30, x =
            // 330 gives 0.5.
            val step = 1.0 * (x - mPaddingLeft) / ww
            val samples = mResult!!.samples
            for (index in samples.indices) {
                val point = samples[index]
                // Skips samples at or left of the touch. The first sample strictly to its right
                // becomes the highlight. A touch past the last sample matches nothing, and the
                // highlight stays as it was.
                if (!(point.distance / mResult!!.totalDistance > step)) {
                    continue
                }

                highlight = index
                MainActivity.instance().showElevationProfile(point.latLng)
                break
            }
        } else {
            val points = mResult!!.latLngByIndex
            // Scales the touch to a list index and rounds it. With 100 entries and ww = 600, x =
            // 330 gives round(50.0) = 50. x = 630 (the right edge) gives 100, which the range
            // check below rejects.
            val index = Math.round(((x - mPaddingLeft) * points.size).toDouble() / ww).toInt()
            // touches inside the side paddings map outside the list
            if (index !in 0 until points.size) {
                return
            }
            val point = points[index]
            // Null entries in latLngByIndex cannot be selected and leave the highlight unchanged.
            if (point != null) {
                highlight = index
                MainActivity.instance().showElevationProfile(point)
            }
        }
    }

    private fun buildPath() {
        val w = width
        val h = height
        // Pixel area inside the paddings. Every sample is mapped into this box.
        val ww = w - mPaddingLeft - mPaddingRight
        val hh = h - mPaddingTop - mPaddingBottom

        val points = mResult!!.samples
        val size = points.size
        if (size > 0) {
            val p0 = points[0]
            // The corrected height of the first sample widens the Y range so the camera icon stays
            // inside the chart. With min 100, max 300 and corrected 350, the range becomes 100 to
            // 350, so rangeY = 250.
            val height = MarkerFinder.correctElevation(p0.elevation!!, p0.latLng)
            val maxY = Math.max(mResult!!.maxElevation, height)
            val minY = Math.min(mResult!!.minElevation, height)
            val rangeY = maxY - minY
            mPoints = FloatArray(size * 2)
            for (i in 0 until size) {
                val point = points[i]
                val x = mPaddingLeft + ww * normalizeX(point, mResult!!.totalDistance)
                // Screen y grows downward, so the fraction is subtracted from the bottom edge.
                // With hh = 200, elevation 225, minY 100 and rangeY 250, the fraction is 0.5 and y
                // = 100. minY lands on the bottom and maxY on the top.
                val y = mPaddingBottom + hh - hh * normalizeY(point.elevation!!, rangeY, minY)
                mPoints!![i * 2] = x
                mPoints!![i * 2 + 1] = y
            }

            val startX = mPoints!![0]
            val startY = mPoints!![1]
            val endX = mPoints!![mPoints!!.size - 2]
            val endY = mPoints!![mPoints!!.size - 1]

            val path = Path()
            mPath = path
            path.moveTo(startX, startY)
            // Walks only the interior samples, because the first and last are added by moveTo and
            // the lineTo after the loop. With one sample the loop is empty and start and end are
            // the same point.
            for (i in 1 until size - 1) {
                val x = mPoints!![2 * i]
                val y = mPoints!![2 * i + 1]
                path.lineTo(x, y)
            }
            path.lineTo(endX, endY)
            // Drops to the bottom edge and runs back under the start, so that close() and the fill
            // paint the area beneath the profile.
            path.lineTo(endX, mPaddingBottom + hh.toFloat())
            path.lineTo(startX, hh + mPaddingBottom.toFloat())
            path.close()
        }
    }

    private fun drawCamera(canvas: Canvas, x: Float, y: Float) {
        // The icon's half-width is a quarter of the bitmap width. The destination is 2 * width
        // square with its bottom at y, so the icon sits centered above the point. An 80-pixel
        // bitmap gives width 20 and a 40 by 40 box.
        val scale = 4
        val width = mRectBitmapCamera.width() / scale
        if (AppSettings.isPortrait()) {
            canvas.drawBitmap(
                mBitmapVerticalCamera, mRectBitmapCamera, RectF(x - width, y - 2 * width, x + width, y),
                mBitmapPaint
            )
        } else {
            canvas.drawBitmap(
                mBitmapCamera, mRectBitmapCamera, RectF(x - width, y - 2 * width, x + width, y),
                mBitmapPaint
            )
        }
    }

    private fun drawLabel(canvas: Canvas, x: Float, y: Float) {
        if (highlight != -1) {
            if (chartType == ElevationChartType.ElevationProfile) {
                // Reads mResult.points at the highlight index, while selectAt chose that index
                // from mResult.samples.
                val point = mResult!!.points[highlight]
                val res = resources
                val distanceString = StringFormatter.format(res.getString(StringRes.label_colon), res.getString(StringRes.label_distance))
                var label = distanceString + StringUtils.formatDistance(
                    MainActivity.unitNames,
                    1000 * point.distance
                )
                val elevationString = StringFormatter.format(res.getString(StringRes.label_colon), res.getString(StringRes.label_elevation))
                label += (" " + elevationString + StringUtils.formatElevation(
                    MainActivity.unitNames,
                    1000 * ElevationManager.getInstance().getElevationOrFetch(point.latLng, true)!!
                ))
                val gradeString = StringFormatter.format(res.getString(StringRes.label_colon), res.getString(StringRes.label_grade))
                label += (" " + gradeString + StringUtils.formatGrade(
                    point.gradient, true
                ))
                canvas.drawText(label, x, y, mTextPaint)
            } else {
                val point = mResult!!.latLngByIndex[highlight]
                if (point != null) {
                    val res = resources
                    val elevationString = StringFormatter.format(res.getString(StringRes.label_colon), res.getString(StringRes.label_elevation))
                    val label = (elevationString + StringUtils.formatElevation(
                        MainActivity.unitNames,
                        1000 * ElevationManager.getInstance().getElevationOrFetch(point, true)!!
                    ))

                    val distanceString = StringFormatter.format(res.getString(StringRes.label_colon), res.getString(StringRes.label_distance))
                    // Distance from the current location to the highlighted point, not from the
                    // profile start.
                    val label2 = (distanceString + StringUtils.formatDistance(
                        MainActivity.unitNames,
                        MapUtils.distanceMeters(
                            AppSettings.getCurrentLocation(), point
                        )
                    ))

                    // Distance is shown first, then elevation, as one centered line.
                    canvas.drawText("$label2 $label", x, y, mTextPaint)
                }
            }

        } else {
            // With nothing highlighted, the label shows totals for the whole profile instead.
            if (chartType == ElevationChartType.ElevationProfile) {
                val res = resources
                val distanceString = StringFormatter.format(res.getString(StringRes.label_colon), res.getString(StringRes.label_distance))
                val label = distanceString + StringUtils.formatDistance(
                    MainActivity.unitNames,
                    1000 * mResult!!.totalDistance
                )

                val ascentString = StringFormatter.format(res.getString(StringRes.label_colon), res.getString(StringRes.label_ascend))
                val ascentLabel = ascentString + StringUtils.formatElevation(
                    MainActivity.unitNames,
                    1000 * mResult!!.totalAscent
                )

                val scaleString = StringFormatter.format(res.getString(StringRes.label_colon), res.getString(StringRes.label_shenandoah))
                // Combines total ascent and total distance, each scaled by its own constant,
                // through ElevationAvailability.sqrtOfProduct, and formats the result with
                // StringUtils.formatSlope.
                val scaleLabel = scaleString + StringUtils.formatSlope(
                    ElevationAvailability.sqrtOfProduct(
                        3.28 * mResult!!.totalAscent,
                        0.00062137 * mResult!!.totalDistance
                    )
                )

                // All three parts are joined with spaces and centered on x by mTextPaint's CENTER
                // alignment.
                canvas.drawText("$label $ascentLabel $scaleLabel", x, y, mTextPaint)
            } else {
                val res = resources
                val disString = StringFormatter.format(res.getString(StringRes.label_colon), res.getString(StringRes.label_distance))
                val disLabel = disString + StringUtils.formatDistance(
                    MainActivity.unitNames,
                    1000 * mResult!!.totalDistance
                )

                canvas.drawText(disLabel, x, y, mTextPaint)
            }

        }
    }

    private fun drawMarker(canvas: Canvas, x: Float, y: Float) {
        if (mMarkerBitmap != null) {
            // Uses the same box as drawCamera: a quarter of the bitmap width on each side, ending
            // at y. The source rect covers the whole marker bitmap and is rebuilt on each call.
            val bitmap = mMarkerBitmap
            val scale = 4
            val ww = bitmap!!.width
            val hh = bitmap.height
            val width = ww / scale

            val src = Rect(0, 0, ww, hh)
            canvas.drawBitmap(
                bitmap, src, RectF(x - width, y - 2 * width, x + width, y),
                mBitmapPaint
            )
        }
    }

    private fun drawMoon(canvas: Canvas, x: Float, y: Float) {
        val scale = 4
        // Unlike the camera and scene icons, the moon is centered on (x, y), extending width above
        // and below.
        val width = mRectBitmapMoon.width() / scale
        val sunMoonData = AppPreferences.sunMoonData
        canvas.drawBitmap(
            ImageFactory.moonBitmap(
                sunMoonData
            ),
            mRectBitmapMoon,
            RectF(x - width, y - width, x + width, y + width),
            mBitmapPaint
        )
    }

    private fun drawScene(canvas: Canvas, x: Float, y: Float) {
        val scale = 4
        // Same layout as drawCamera: centered horizontally, bottom edge at y, portrait picks the
        // vertical bitmap.
        val width = mRectBitmapScene.width() / scale
        if (AppSettings.isPortrait()) {
            canvas.drawBitmap(
                mBitmapVerticalScene, mRectBitmapScene, RectF(x - width, y - 2 * width, x + width, y),
                mBitmapPaint
            )
        } else {
            canvas.drawBitmap(
                mBitmapScene, mRectBitmapScene, RectF(x - width, y - 2 * width, x + width, y),
                mBitmapPaint
            )
        }
    }

    private fun drawSun(canvas: Canvas, x: Float, y: Float) {
        val scale = 4
        // Centered on (x, y). The scene bitmap's rect sets both the size and the source rect for
        // the sun bitmap.
        val width = mRectBitmapScene.width() / scale
        canvas.drawBitmap(
            ImageFactory.sunBitmap(),
            mRectBitmapScene,
            RectF(x - width, y - width, x + width, y + width),
            mBitmapPaint
        )
    }

    /**
     * Fraction of total distance: 0 at the start, 1 at a sample whose distance equals maxX. A null
     * point throws at p!!.
     */
    private fun normalizeX(p: ElevationPoint?, maxX: Double): Float {
        return (p!!.distance / maxX).toFloat()
    }

    /**
     * Fraction of the Y range. With y = 225, minY = 100 and rangeY = 250, the result is 0.5.
     */
    private fun normalizeY(y: Double, rangeY: Double, minY: Double): Float {
        return ((y - minY) / rangeY).toFloat()
    }

    private fun initGestures() {
        val gestureDetector = GestureDetector(context, object : android.view.GestureDetector.OnGestureListener {
            // Selecting on down, and returning true, lets the detector receive the rest of the
            // gesture.
            override fun onDown(e: MotionEvent): Boolean {
                selectAt(e.x, e.y, true)
                return true
            }

            override fun onShowPress(e: MotionEvent) {

            }

            override fun onSingleTapUp(e: MotionEvent): Boolean {
                selectAt(e.x, e.y, false)
                return true
            }

            // Selects continuously while dragging, following the current position e2. Returning
            // false leaves the scroll unconsumed.
            override fun onScroll(e1: MotionEvent?, e2: MotionEvent, distanceX: Float, distanceY: Float): Boolean {
                selectAt(e2.x, e2.y, true)
                return false
            }

            override fun onLongPress(e: MotionEvent) {

            }

            override fun onFling(e1: MotionEvent?, e2: MotionEvent, velocityX: Float, velocityY: Float): Boolean {
                return false
            }
        })

        setOnTouchListener(View.OnTouchListener { _: View, ev: MotionEvent ->
            if (ev.y < 32) return@OnTouchListener false

            gestureDetector.onTouchEvent(ev)
        })
    }

    private fun initPaints() {
        val context = context
        // Must run before the ImageFactory moon bitmap calls at the end of this method and before
        // drawMoon and drawSun.
        ImageFactory.initialize(context)

        val res = resources
        val tinyStrokeWidth = res.getDimensionPixelSize(DimenRes.tinyStrokeWidth)
        val smallStrokeWidth = res.getDimensionPixelSize(DimenRes.smallStrokeWidth)
        val middleStrokeWidth = res.getDimensionPixelSize(DimenRes.middleStrokeWidth)

        mFillPaint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
        // setColor also sets alpha, and this color's alpha byte is 0. Setting alpha to 128
        // afterwards makes the fill half transparent. Swapping the two lines would make the fill
        // invisible.
        mFillPaint.color = 0x00448FF2
        mFillPaint.alpha = 128
        mFillPaint.style = Paint.Style.FILL

        mLinePaint = Paint(Paint.ANTI_ALIAS_FLAG)
        // Same order as the fill: a color with zero alpha, then alpha 255 makes it opaque.
        mLinePaint.color = 0x00F2F2F2
        mLinePaint.alpha = 255
        mLinePaint.strokeWidth = tinyStrokeWidth.toFloat()
        mLinePaint.style = Paint.Style.STROKE

        // Has no color here. onDraw gives it a LinearGradient shader for the elevation types and a
        // resource color for sun and moon light.
        mGradientPaint = Paint(Paint.ANTI_ALIAS_FLAG)
        mGradientPaint.alpha = 255
        mGradientPaint.strokeWidth = tinyStrokeWidth.toFloat()
        mGradientPaint.style = Paint.Style.STROKE

        mBorderPaint = Paint(Paint.ANTI_ALIAS_FLAG)
        mBorderPaint.color = 0x00F2F2F2
        mBorderPaint.alpha = 255
        mBorderPaint.strokeWidth = smallStrokeWidth.toFloat()
        mBorderPaint.style = Paint.Style.FILL_AND_STROKE

        mHighlightPaint = Paint(Paint.ANTI_ALIAS_FLAG)
        mHighlightPaint.color = 0x00CC2222
        mHighlightPaint.alpha = 255
        mHighlightPaint.strokeWidth = middleStrokeWidth.toFloat()
        mHighlightPaint.style = Paint.Style.FILL_AND_STROKE

        mBlackPaint = Paint(Paint.ANTI_ALIAS_FLAG)
        mBlackPaint.color = Color.BLACK
        mBlackPaint.strokeWidth = middleStrokeWidth.toFloat()
        mBlackPaint.style = Paint.Style.STROKE

        mBitmapPaint = Paint(Paint.ANTI_ALIAS_FLAG)
        mBitmapPaint.color = ResourcesCompat.getColor(res, ColorRes.target, context.theme)
        mBitmapPaint.style = Paint.Style.FILL_AND_STROKE
        mBitmapPaint.isFilterBitmap = true
        mBitmapPaint.isDither = true

        mSceneCirclePaint = Paint(Paint.ANTI_ALIAS_FLAG)
        mSceneCirclePaint.style = Paint.Style.STROKE
        mSceneCirclePaint.alpha = 128
        mSceneCirclePaint.color = ResourcesCompat.getColor(res, ColorRes.circle_scene, context.theme)
        mSceneCirclePaint.strokeWidth = tinyStrokeWidth.toFloat()

        mSceneCircleFillPaint = Paint(Paint.ANTI_ALIAS_FLAG)
        mSceneCircleFillPaint.style = Paint.Style.FILL
        mSceneCircleFillPaint.color = ResourcesCompat.getColor(res, ColorRes.circle_scene_fill_locked, context.theme)

        mCirclePaint = Paint(Paint.ANTI_ALIAS_FLAG)
        mCirclePaint.style = Paint.Style.STROKE
        mCirclePaint.alpha = 128
        mCirclePaint.color = ResourcesCompat.getColor(res, ColorRes.circle, context.theme)
        mCirclePaint.strokeWidth = tinyStrokeWidth.toFloat()

        mCircleFillPaint = Paint(Paint.ANTI_ALIAS_FLAG)
        mCircleFillPaint.style = Paint.Style.FILL
        mCircleFillPaint.color = ResourcesCompat.getColor(res, ColorRes.circle_fill_locked, context.theme)

        mTextPaint = Paint(Paint.ANTI_ALIAS_FLAG)
        mTextPaint.style = Paint.Style.FILL
        mTextPaint.textSize = res.getDimension(DimenRes.smallestText)
        mTextPaint.textAlign = Paint.Align.CENTER
        mTextPaint.color = ResourcesCompat.getColor(res, ColorRes.info, context.theme)

        mGuidePaint = Paint(Paint.ANTI_ALIAS_FLAG)
        mGuidePaint.strokeWidth = middleStrokeWidth.toFloat()
        mGuidePaint.strokeCap = Paint.Cap.BUTT
        mGuidePaint.color = Color.WHITE
        mGuidePaint.style = Paint.Style.FILL_AND_STROKE

        mTextBounds = Rect()
        // Measures sample text once. Its height positions the label baseline in onDraw.
        mTextPaint.getTextBounds("ABC", 0, 3, mTextBounds)

        val d0 = ResourcesCompat.getDrawable(res, DrawableRes.view_camera_horizontal, context.theme)
        // The casts require these drawables to be bitmap drawables; any other drawable type throws
        // ClassCastException.
        mBitmapCamera = (d0 as BitmapDrawable).bitmap

        val d1 = ResourcesCompat.getDrawable(res, DrawableRes.view_camera_vertical, context.theme)
        mBitmapVerticalCamera = (d1 as BitmapDrawable).bitmap

        val cw = mBitmapCamera.width
        val ch = mBitmapCamera.height
        // Built from the horizontal camera size and also used as the source rect when the vertical
        // camera bitmap is drawn.
        mRectBitmapCamera = Rect(0, 0, cw, ch)

        val d2 = ResourcesCompat.getDrawable(res, DrawableRes.view_scene_horizontal, context.theme)
        mBitmapScene = (d2 as BitmapDrawable).bitmap

        val d3 = ResourcesCompat.getDrawable(res, DrawableRes.view_scene_vertical, context.theme)
        mBitmapVerticalScene = (d3 as BitmapDrawable).bitmap

        val sw = mBitmapScene.width
        val sh = mBitmapScene.height
        mRectBitmapScene = Rect(0, 0, sw, sh)

        val mw = ImageFactory.defaultMoonBitmap().width
        val mh = ImageFactory.defaultMoonBitmap().height
        mRectBitmapMoon = Rect(0, 0, mw, mh)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        val result = mResult ?: return
        // A zero total distance would divide by zero in normalizeX, so nothing is drawn.
        if (result.totalDistance == 0.0) return

        // Rebuilds only after setResult or a size change cleared the cache.
        if (mPath == null || mPoints == null) {
            buildPath()
        }

        val h = height
        val hh = h - mPaddingTop - mPaddingBottom

        val points = result.samples
        val size = points.size
        if (size > 0) {
            // Recomputes the same Y range as buildPath, so the overlays share the cached path's
            // scale. Both must change together.
            val p0 = points[0]
            val elevation = p0.elevation!!
            val height = MarkerFinder.correctElevation(elevation, p0.latLng)
            val maxY = Math.max(result.maxElevation, height)
            val minY = Math.min(result.minElevation, height)
            val rangeY = maxY - minY

            val startX = mPoints!![0]
            val startY = mPoints!![1]
            val endX = mPoints!![mPoints!!.size - 2]
            val endY = mPoints!![mPoints!!.size - 1]
            // The area is filled first, then the outline is stroked over it with the same path.
            canvas.drawPath(mPath!!, mFillPaint)
            canvas.drawPath(mPath!!, mLinePaint)

            // The first sample's raw elevation plus AppPreferences.getTimeOffset(), on the chart's
            // Y scale. The sun and moon lines start here.
            val startCameraY = mPaddingBottom + hh - hh * normalizeY(
                elevation + AppPreferences.getTimeOffset(),
                rangeY,
                minY
            )
            // Y of the corrected start height computed above. The camera icon and the Elevation
            // and MarkerElevation sight lines start here.
            val cameraY = mPaddingBottom + hh - hh * normalizeY(height, rangeY, minY)

            // Draw line for elevation
            if (chartType == ElevationChartType.Elevation) {
                // The last sample's elevation plus the same offset, which places the scene icon at
                // the far end.
                val endSceneY = mPaddingBottom + hh - hh * normalizeY(points[points.size - 1].elevation!! + AppPreferences.getTimeOffset(), rangeY, minY)

                val line = Path().apply {
                    moveTo(startX, cameraY)
                    lineTo(endX, endSceneY)
                }

                val indexes = result.pointIndexes
                if (indexes != null) {
                    // pointIndexes supplies the gradient colors. With null positions, Android
                    // spreads them evenly between the first and last profile points. Android needs
                    // at least two colors here.
                    mGradientPaint.shader = LinearGradient(
                        startX, startY, endX, endY,
                        indexes, null, Shader.TileMode.CLAMP
                    )
                    canvas.drawPath(line, mGradientPaint)
                }
                drawCamera(canvas, startX, cameraY)
                // The vertical guide from the terrain to the camera is drawn only when the two
                // differ.
                if (cameraY != startY) {
                    canvas.drawLine(startX, startY, startX, cameraY, mGuidePaint)
                }
                drawScene(canvas, endX, endSceneY)
                if (endSceneY != endY) {
                    canvas.drawLine(endX, endY, endX, endSceneY, mGuidePaint)
                }

                // Draw line for marker shoot elevation
            } else if (chartType == ElevationChartType.MarkerElevation) {
                val line = Path().apply {
                    moveTo(startX, cameraY)
                    lineTo(endX, endY)
                }

                // For this type, pointIndexes must not return null.
                val indexes = result.pointIndexes!!
                mGradientPaint.shader = LinearGradient(
                    startX, startY, endX, endY,
                    indexes, null, Shader.TileMode.CLAMP
                )
                canvas.drawPath(line, mGradientPaint)
                drawCamera(canvas, startX, cameraY)
                if (cameraY != startY) {
                    canvas.drawLine(startX, startY, startX, cameraY, mGuidePaint)
                }
                // The marker sits on the terrain at the last sample, so this line ends at endY
                // with no offset.
                drawMarker(canvas, endX, endY)
            } else if (chartType == ElevationChartType.SunLight) {
                // When the offset start height equals the terrain, the scene icon is drawn.
                // Otherwise a guide joins the terrain to the raised start.
                if (startCameraY == startY) {
                    drawScene(canvas, startX, startY)
                } else {
                    canvas.drawLine(startX, startY, startX, startCameraY, mGuidePaint)
                }

                mGradientPaint.color = ResourcesCompat.getColor(resources, ColorRes.sun, context.theme)
                val sunMoonData = AppPreferences.sunMoonData
                // Takes the first two entries of the returned array as a GeoPoint, from the
                // observer location, the profile's total distance and the sun azimuth.
                // computeAltitude then turns that point and the sun elevation into a height on the
                // chart's Y scale.
                val sunEquatorial = GeoMath.computeEquatorial(
                    AppSettings.getObserverLocation()!!,
                    result.totalDistance, sunMoonData.sunAzimuth()
                )
                val sunHeight = GeoMath.computeAltitude(
                    AppSettings.getObserverLocation()!!,
                    0.0,
                    GeoPoint(sunEquatorial[0], sunEquatorial[1]), 0.0,
                    sunMoonData.sunElevation()
                )
                val endSunY = mPaddingBottom + hh - hh * normalizeY(sunHeight, rangeY, minY)

                // Sight line from the raised start to the sun's computed height at the far end.
                canvas.drawLine(startX, startCameraY, endX, endSunY, mGradientPaint)
                drawSun(canvas, endX, endSunY)
            } else if (chartType == ElevationChartType.MoonLight) {
                if (startCameraY == startY) {
                    drawScene(canvas, startX, startY)
                } else {
                    canvas.drawLine(startX, startY, startX, startCameraY, mGuidePaint)
                }
                mGradientPaint.color = ResourcesCompat.getColor(resources, ColorRes.moon, context.theme)
                val sunMoonData = AppPreferences.sunMoonData
                // Same steps as the sun branch, using the moon azimuth and moon elevation.
                val moonEquatorial = GeoMath.computeEquatorial(
                    AppSettings.getObserverLocation()!!,
                    result.totalDistance, sunMoonData.moonAzimuth()
                )
                val moonHeight = GeoMath.computeAltitude(
                    AppSettings.getObserverLocation()!!,
                    0.0, GeoPoint(moonEquatorial[0], moonEquatorial[1]), 0.0,
                    sunMoonData.moonElevation()
                )
                val endMoonY = mPaddingBottom + hh - hh * normalizeY(moonHeight, rangeY, minY)
                canvas.drawLine(startX, startCameraY, endX, endMoonY, mGradientPaint)
                drawMoon(canvas, endX, endMoonY)

            }

            // Show highlight
            if (highlight in 0..(size - 1)) {
                // A radius of 1 with the middle stroke width draws a small dot. The vertical line
                // runs the full view height through the sample.
                canvas.drawCircle(mPoints!![highlight * 2], mPoints!![highlight * 2 + 1], 1f, mHighlightPaint)
                canvas.drawLine(
                    mPoints!![highlight * 2],
                    0f,
                    mPoints!![highlight * 2],
                    this.height.toFloat(),
                    mLinePaint
                )
            }
            // Show info label
            drawLabel(canvas, (startX + endX) / 2, (2 + mTextBounds.height()).toFloat())
        }
    }

    /**
     * Does not redraw. The new bitmap appears on the next draw in MarkerElevation mode.
     */
    fun setMarkerBitmap(bitmap: Bitmap?) {
        mMarkerBitmap = bitmap
    }

    /**
     * Clears the cached geometry and the highlight so onDraw rebuilds it. This does not redraw.
     */
    fun setResult(result: ElevationProfile?) {
        mResult = result
        mPath = null
        mPoints = null
        highlightIndex = -1
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // Point positions depend on width and height, so the cache is dropped and rebuilt at the
        // new size on the next draw.
        mPath = null
        mPoints = null
    }
}

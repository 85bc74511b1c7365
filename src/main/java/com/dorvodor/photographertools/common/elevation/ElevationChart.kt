/*
 * Draws a terrain elevation profile from an ElevationProfile's samples inside a
 * ResponsiveHorizontalScrollView parent, with extra lines and icons picked by the chart type.
 * onMeasure sizes the view from the screen width and from the profile's elevation span and total
 * distance. It either fits the screen or doubles the width so the chart can be scrolled, and a
 * single tap switches between the two through setFit. onDraw maps each sample to pixels inside the
 * gap margins and fills the terrain. It then draws a line of sight, or a sun or moon ray, plus the
 * highlighted sample and a distance label. Each constructor builds the paints and icon bitmaps
 * once in initPaints, and nothing is measured or drawn from data until mResult is set.
 */
package com.dorvodor.photographertools.common.elevation

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Point
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.drawable.BitmapDrawable
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import settings.AppSettings
import com.planitphoto.common.ResponsiveHorizontalScrollView
import com.planitphoto.photo.StringUtils
import com.dorvodor.photographertools.common.ColorRes
import com.dorvodor.photographertools.common.DimenRes
import com.dorvodor.photographertools.common.DrawableRes
import com.dorvodor.photographertools.common.MainActivity
import com.dorvodor.photographertools.common.MarkerFinder
import com.dorvodor.photographertools.common.StringRes
import app.ephemeris.AppPreferences
import app.ephemeris.ImageFactory
import terrain.ElevationChartType
import terrain.ElevationPoint
import text.StringFormatter
import kotlin.math.max
import kotlin.math.min

class ElevationChart : View {
    /**
     * Paints are nullable but are all assigned in initPaints, which every constructor runs, so the
     * non-null assertions in the drawing code hold after construction.
     */
    private var mPaintElevationFill: Paint? = null
    private var mPaintElevationStroke: Paint? = null
    private var mPaintMarkerFill: Paint? = null
    private var mPaintHighlight: Paint? = null
    private var mPaintBlackStroke: Paint? = null
    private var mPaintLine: Paint? = null
    private var mPaintBitmap: Paint? = null
    private var mPaintText: Paint? = null
    /**
     * Filled in initPaints with the bounds of a text sample; its height is used to centre the
     * distance label vertically in the bottom gap.
     */
    private var mTextBounds: Rect? = null
    var mPaintScene: Paint? = null
    var mPaintSceneFill: Paint? = null
    var mPaintCamera: Paint? = null
    var mPaintCameraFill: Paint? = null
    var mPaintShadow: Paint? = null
    private var mRectMoonIcon: Rect? = null

    /**
     * These lateinit bitmaps and source rects are assigned in initPaints; reading them before that
     * throws.
     */
    lateinit var mRectBitmapCamera: Rect
    lateinit var mBitmapCamera: Bitmap
    lateinit var mBitmapVerticalCamera: Bitmap
    lateinit var mRectBitmapScene: Rect
    lateinit var mBitmapScene: Bitmap
    lateinit var mBitmapVerticalScene: Bitmap

    /**
     * Index into the profile's samples of the point to mark; -1 (or any index outside the samples)
     * draws no highlight.
     */
    private var mHighlightIndex = -1

    private val mScreenSize = Point()
    private var mChartType = ElevationChartType.Elevation

    /**
     * True sizes the chart to the screen width; false makes the plot area twice as wide so the
     * parent can scroll. A single tap toggles it.
     */
    private var mFit: Boolean = true
    private var mMarkerBitmap: Bitmap? = null

    var mResult: ElevationProfile? = null
    /**
     * Pixel margins between the view edges and the plotted area; onMeasure adds them to the plot
     * size and onDraw offsets every point by them.
     */
    var topGap = 60
    var bottomGap = 80
    var leftGap = 80
    var rightGap = 80

    /**
     * Created and registered with the parent on the first draw that has data, so the parent's
     * scroll changes trigger a redraw; the null check keeps it to one registration.
     */
    private var mScrollListener: ResponsiveHorizontalScrollView.ScrollListener? = null

    /**
     * The icon is drawn at half the bitmap's width and as tall as it is wide, centred on x with
     * its bottom edge at y, so (x, y) is where it stands. For a 96-pixel-wide bitmap, halfWidth =
     * 24 and the icon covers x-24..x+24 and y-48..y.
     */
    private fun drawCamera(canvas: Canvas, x: Float, y: Float) {
        val halfWidth = mRectBitmapCamera.width().div(4)
        if (AppSettings.useVerticalIcons()) {
            canvas.drawBitmap(mBitmapVerticalCamera, mRectBitmapCamera, RectF(x - halfWidth, y - 2 * halfWidth, x + halfWidth, y), mPaintBitmap)
        } else {
            canvas.drawBitmap(mBitmapCamera, mRectBitmapCamera, RectF(x - halfWidth, y - 2 * halfWidth, x + halfWidth, y), mPaintBitmap)
        }
    }

    private fun drawDistance(canvas: Canvas, x: Float, y: Float) {
        // totalDistance is multiplied by 1000 before being handed to the formatter with the user's
        // distance units.
        val distanceText = StringUtils.formatDistance(MainActivity.distanceUnits(), (mResult!!.totalDistance * 1000))
        val text = StringFormatter.format(resources.getString(StringRes.label_colon), resources.getString(StringRes.label_distance)) + distanceText
        canvas.drawText(text, x, y, mPaintText!!)
    }

    private fun drawMarker(canvas: Canvas, x: Float, y: Float) {
        val bitmap = mMarkerBitmap
        if (bitmap != null) {
            val halfWidth = bitmap.width / 4
            val rect = Rect(0, 0, bitmap.width, bitmap.height)
            canvas.drawBitmap(bitmap, rect, RectF(x - halfWidth, y - 2 * halfWidth, x + halfWidth, y), mPaintBitmap)
        }
    }

    /**
     * Unlike the camera and scene icons, the moon is centred on (x, y), again at half the icon's
     * width.
     */
    private fun drawMoon(canvas: Canvas, x: Float, y: Float) {
        val halfWidth = mRectMoonIcon!!.width().div(4)
        canvas.drawBitmap(ImageFactory.moonBitmap(AppPreferences.sunMoonData), mRectMoonIcon, RectF(x - halfWidth, y - halfWidth, x + halfWidth, y + halfWidth), mPaintBitmap)
    }

    private fun drawScene(canvas: Canvas, x: Float, y: Float) {
        val halfWidth = mRectBitmapScene.width().div(4)
        if (AppSettings.useVerticalIcons()) {
            canvas.drawBitmap(mBitmapVerticalScene, mRectBitmapScene, RectF(x - halfWidth, y - 2 * halfWidth, x + halfWidth, y), mPaintBitmap)
        } else {
            canvas.drawBitmap(mBitmapScene, mRectBitmapScene, RectF(x - halfWidth, y - 2 * halfWidth, x + halfWidth, y), mPaintBitmap)
        }
    }

    /**
     * Centred on (x, y) like the moon; the source rect and size come from the scene bitmap's
     * bounds.
     */
    private fun drawSun(canvas: Canvas, x: Float, y: Float) {
        val halfWidth = mRectBitmapScene.width().div(4)
        canvas.drawBitmap(ImageFactory.sunBitmap(), mRectBitmapScene, RectF(x - halfWidth, y - halfWidth, x + halfWidth, y + halfWidth), mPaintBitmap)
    }

    private fun handleTouch(gestureDetector: GestureDetector, view: View, event: MotionEvent) = gestureDetector.onTouchEvent(event)

    /**
     * Returns the sample's distance as a fraction of the second argument; onDraw passes
     * totalDistance, so the value runs from 0 at the start to 1 at the far end.
     */
    private fun ratioX(elevationPoint: ElevationPoint?, maxGradient: Double) = (elevationPoint!!.distance / maxGradient).toFloat()

    /**
     * Places an elevation within the span: minElevation gives 0 and minElevation + minDelta gives
     * 1.
     */
    private fun ratioY(elevation: Double, minDelta: Double, minElevation: Double) = ((elevation - minElevation) / minDelta).toFloat()

    /**
     * Only single taps act. onDown returns true so the detector keeps receiving the rest of the
     * gesture, and scroll and fling return false.
     */
    private fun setupGestures() {
        val gestureDetector = GestureDetector(context, object : GestureDetector.OnGestureListener {
            override fun onSingleTapUp(e: MotionEvent): Boolean {
                setFit(!mFit)
                return true
            }

            override fun onDown(e: MotionEvent) = true

            override fun onFling(e1: MotionEvent?, e2: MotionEvent, velocityX: Float, velocityY: Float) = false

            override fun onShowPress(e: MotionEvent) {}

            override fun onLongPress(e: MotionEvent) {}

            override fun onScroll(e1: MotionEvent?, e2: MotionEvent, distanceX: Float, distanceY: Float) = false
        })
        setOnTouchListener { view, event -> handleTouch(gestureDetector, view, event) }
    }

    private fun initPaints() {
        // ImageFactory is initialised first because the moon icon bounds at the end of this method
        // are read from it.
        ImageFactory.initialize(context)

        val tinyStrokeWidth = resources.getDimensionPixelSize(DimenRes.tinyStrokeWidth)
        val smallStrokeWidth = resources.getDimensionPixelSize(DimenRes.smallStrokeWidth)
        val middleStrokeWidth = resources.getDimensionPixelSize(DimenRes.middleStrokeWidth)

        val fill = Paint.Style.FILL
        val stroke = Paint.Style.STROKE
        val fillAndStroke = Paint.Style.FILL_AND_STROKE

        mPaintElevationFill = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            // The colour literal has no alpha byte, so the alpha set next is what makes the fill
            // visible, at half opacity.
            color = 0x448FF2
            alpha = 128
            style = fill
        }

        val skyColor = 0xF2F2F2
        mPaintElevationStroke = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = skyColor
            alpha = 255
            strokeWidth = tinyStrokeWidth.toFloat()
            style = stroke
        }

        // No colour is set here. The elevation chart types give this paint a gradient shader and
        // the sun and moon types a solid colour, on every draw.
        mPaintLine = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            alpha = 255
            strokeWidth = tinyStrokeWidth.toFloat()
            style = stroke
        }

        mPaintMarkerFill = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = skyColor
            alpha = 255
            strokeWidth = smallStrokeWidth.toFloat()
            style = fillAndStroke
        }

        mPaintHighlight = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = 0xCC2222
            alpha = 255
            strokeWidth = middleStrokeWidth.toFloat()
            style = fillAndStroke
        }

        mPaintBlackStroke = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.BLACK
            strokeWidth = middleStrokeWidth.toFloat()
            style = stroke
        }

        mPaintBitmap = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = resources.getColor(ColorRes.target)
            style = fillAndStroke
            isFilterBitmap = true
            isDither = true
        }

        mPaintScene = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = stroke
            alpha = 128
            color = resources.getColor(ColorRes.circle_scene)
            strokeWidth = tinyStrokeWidth.toFloat()
        }

        mPaintSceneFill = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = fill
            color = resources.getColor(ColorRes.circle_scene_fill_locked)
        }

        mPaintCamera = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = stroke
            alpha = 128
            color = resources.getColor(ColorRes.circle)
            strokeWidth = tinyStrokeWidth.toFloat()
        }

        mPaintCameraFill = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = fill
            color = resources.getColor(ColorRes.circle_fill_locked)
        }

        mPaintText = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = fill
            textSize = resources.getDimension(DimenRes.smallerText)
            textAlign = Paint.Align.CENTER
            color = resources.getColor(ColorRes.info)
        }

        mPaintShadow = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            strokeWidth = middleStrokeWidth.toFloat()
            strokeCap = Paint.Cap.BUTT
            color = Color.WHITE
            style = fillAndStroke
        }

        mTextBounds = Rect()
        // Only the first two characters of the sample text are measured; the height is all that is
        // used.
        mPaintText!!.getTextBounds("ABC", 0, 2, mTextBounds)

        // The casts assume these drawables are BitmapDrawables and throw ClassCastException
        // otherwise.
        mBitmapCamera = (resources.getDrawable(DrawableRes.view_camera_horizontal) as BitmapDrawable).bitmap
        mBitmapVerticalCamera = (resources.getDrawable(DrawableRes.view_camera_vertical) as BitmapDrawable).bitmap
        mRectBitmapCamera = Rect(0, 0, mBitmapCamera.width, mBitmapCamera.height)
        mBitmapScene = (resources.getDrawable(DrawableRes.view_scene_horizontal) as BitmapDrawable).bitmap
        mBitmapVerticalScene = (resources.getDrawable(DrawableRes.view_scene_vertical) as BitmapDrawable).bitmap
        mRectBitmapScene = Rect(0, 0, mBitmapScene.width, mBitmapScene.height)
        mRectMoonIcon = Rect(0, 0, ImageFactory.defaultMoonBitmap().width, ImageFactory.defaultMoonBitmap().height)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        val result = mResult

        // A zero totalDistance would divide by zero in ratioX, so nothing is drawn in that
        // case.
        if (result != null && result.totalDistance != 0.0) {
            // w and h are the plot area inside the margins; points are mapped into
            // leftGap..leftGap+w horizontally and topGap..topGap+h vertically.
            val viewWidth = width
            val viewHeight = height

            val w = viewWidth - leftGap - rightGap
            val h = viewHeight - bottomGap - topGap

            // The parent must be a ResponsiveHorizontalScrollView, or this cast throws.
            val pr = parent as ResponsiveHorizontalScrollView

            if (mScrollListener == null) {
                mScrollListener = object : ResponsiveHorizontalScrollView.ScrollListener {
                    override fun onScrolled(view: ResponsiveHorizontalScrollView, x: Int, y: Int, oldX: Int, oldY: Int) {

                    }

                    override fun onScrollChanged(view: ResponsiveHorizontalScrollView) {
                        this@ElevationChart.invalidate()
                    }
                }
                pr.setOnScrollListener(mScrollListener)
            }

            val samples = result.samples
            val visibleRect = Rect()
            pr.getDrawingRect(visibleRect)

            val n = samples.size
            if (n > 0) {
                // The first sample is the observer's position; its elevation is corrected by
                // MarkerFinder to give h0, which may lie outside the profile's own min and max.
                val obsElevation = samples[0].elevation!!
                val h0 = MarkerFinder.correctElevation(obsElevation, samples[0].latLng)

                // The span is widened to include h0 so the camera's corrected height stays inside
                // the plot. onMeasure computes the same span so both agree on the scale.
                val maxElevation = max(result.maxElevation, h0)
                val minElevation = min(result.minElevation, h0)
                val minDelta = maxElevation - minElevation

                val points = FloatArray(n * 2)
                val bottom = (topGap + h).toFloat()
                val dotSize = 1f
                for (i in 0 until n) {
                    val point = samples[i]
                    // x grows with ratioX, the sample's distance divided by totalDistance, so a
                    // sample whose distance equals totalDistance lands at leftGap + w. y is
                    // measured up from `bottom`, so higher elevations draw higher on screen.
                    val x = w * ratioX(point, result.totalDistance) + leftGap
                    val y = bottom - h * ratioY(point.elevation!!, minDelta, minElevation)
                    points[2 * i] = x
                    points[2 * i + 1] = y
                }

                // y1 holds the last sample's x coordinate and x1 its y coordinate; all the code
                // below uses them that way.
                val x0 = points[0]
                val y0 = points[1]
                val y1 = points[2 * n - 2]
                val x1 = points[2 * n - 1]

                // The outline runs through every sample, then down to the bottom edge under the
                // last sample and back under the first, so closing the path gives a filled area
                // under the terrain.
                val path = Path()
                path.moveTo(x0, y0)
                for (i in 1 until n - 1) {
                    path.lineTo(points[2 * i], points[2 * i + 1])
                }
                path.lineTo(y1, x1)

                path.lineTo(y1, bottom)
                path.lineTo(x0, bottom)
                path.close()

                canvas.drawPath(path, mPaintElevationFill!!)
                canvas.drawPath(path, mPaintElevationStroke!!)

                // by0 is the observer's raw elevation plus the user's height offset, used as the
                // ray origin in the sun and moon charts. ey3 is the corrected elevation h0, where
                // the camera stands in the two elevation charts.
                val ay0 = obsElevation + AppPreferences.heightOffset()
                val by0 = bottom - h * ratioY(ay0, minDelta, minElevation)

                val ey0 = h0
                val ey3 = bottom - h * ratioY(ey0, minDelta, minElevation)

                // dy3 is the last sample raised by the same height offset, the target height for
                // the line of sight in the Elevation chart.
                val ay3 = samples.get(samples.size - 1).elevation!! + AppPreferences.heightOffset()
                val dy3 = bottom - h * ratioY(ay3, minDelta, minElevation)

                if (mChartType == ElevationChartType.Elevation) {
                    // Line of sight from the camera at its corrected height to the scene raised by
                    // the height offset at the far end. A white vertical line joins each icon to
                    // the terrain when they differ.
                    val shadowPath = Path()
                    shadowPath.moveTo(x0, ey3)
                    shadowPath.lineTo(y1, dy3)
                    // With null positions, the pointIndexes colors are spaced evenly from the
                    // first sample to the last. Android requires at least two colors here.
                    mPaintLine!!.shader = LinearGradient(x0, y0, y1, x1,
                        result.pointIndexes!!,
                        null, Shader.TileMode.CLAMP)

                    canvas.drawPath(shadowPath, mPaintLine!!)
                    drawCamera(canvas, x0, ey3)
                    if (ey3 != y0) {
                        canvas.drawLine(x0, y0, x0, ey3, mPaintShadow!!)
                    }

                    drawScene(canvas, y1, dy3)
                    if (dy3 != x1) {
                        canvas.drawLine(y1, x1, y1, dy3, mPaintShadow!!)
                    }
                } else if (mChartType == ElevationChartType.MarkerElevation) {
                    // As in the Elevation chart but aimed at the terrain point itself, where the
                    // marker bitmap is drawn instead of the scene icon.
                    val shadowPath = Path()
                    shadowPath.moveTo(x0, ey3)
                    shadowPath.lineTo(y1, x1)
                    mPaintLine!!.shader = LinearGradient(x0, y0, y1, x1,
                        result.pointIndexes!!,
                        null, Shader.TileMode.CLAMP)

                    canvas.drawPath(shadowPath, mPaintLine!!)
                    drawCamera(canvas, x0, ey3)
                    if (ey3 != y0) {
                        canvas.drawLine(x0, y0, x0, ey3, mPaintShadow!!)
                    }

                    drawMarker(canvas, y1, x1)
                } else if (mChartType == ElevationChartType.SunLight) {
                    // The scene icon marks the observer only when the offset height equals the
                    // terrain; otherwise a white line spans from terrain to ray origin.
                    if (by0 == y0) {
                        drawScene(canvas, x0, y0)
                    } else {
                        canvas.drawLine(x0, y0, x0, by0, mPaintShadow!!)
                    }

                    // The shader set by the elevation chart types must be cleared, or the solid
                    // colour would be ignored.
                    mPaintLine!!.shader = null
                    mPaintLine!!.color = resources.getColor(ColorRes.sun)
                    var x: Float
                    var y: Float

                    // tan is the slope of the sun's elevation angle. A positive slope runs the ray
                    // up to the top margin, and x is where it reaches topGap. If that is past the
                    // last sample, the ray is cut off at the right end instead. For tan = 1, by0 =
                    // 300 and topGap = 60, x = x0 + 240. With only 200 pixels to the last sample,
                    // the ray ends at y1 with y = 300 - 200 = 100.
                    val tan = Math.tan(Math.toRadians(AppPreferences.sunMoonData.sunElevation())).toFloat()
                    if (tan > 0) {
                        x = x0 + (by0 - topGap) / tan
                        y = topGap.toFloat()
                        if (x > y1) {
                            x = y1
                            y = by0 - (y1 - x0) * tan
                        }
                    } else {
                        // At zero or negative elevation the ray goes straight to the right end and
                        // ends level with or below its origin.
                        x = y1
                        y = by0 - (y1 - x0) * tan
                    }
                    canvas.drawLine(x0, by0, x, y, mPaintLine!!)
                    drawSun(canvas, x, y)
                } else if (mChartType == ElevationChartType.MoonLight) {
                    // Same geometry as the sun chart, driven by the moon's elevation and ending at
                    // the moon icon.
                    if (by0 == y0) {
                        drawScene(canvas, x0, y0)
                    } else {
                        canvas.drawLine(x0, y0, x0, by0, mPaintShadow!!)
                    }

                    mPaintLine!!.shader = null
                    mPaintLine!!.color = resources.getColor(ColorRes.moon)
                    var x: Float
                    var y: Float

                    val tan = Math.tan(Math.toRadians(AppPreferences.sunMoonData.moonElevation())).toFloat()
                    if (tan > 0) {
                        x = x0 + (by0 - topGap) / tan
                        y = topGap.toFloat()
                        if (x > y1) {
                            x = y1
                            y = by0 - (y1 - x0) * tan
                        }
                    } else {
                        x = y1
                        y = by0 - (y1 - x0) * tan
                    }
                    canvas.drawLine(x0, by0, x, y, mPaintLine!!)
                    drawMoon(canvas, x, y)
                }

                // draw highlight point
                if (mHighlightIndex >= 0 && mHighlightIndex < n) {
                    // The circle has a radius of only dotSize; the highlight paint's
                    // fill-and-stroke width makes up most of its visible size.
                    canvas.drawCircle(points[mHighlightIndex * 2], points[mHighlightIndex * 2 + 1], dotSize, mPaintHighlight!!)
                }
                // The label is centred between the first and last sample, and its baseline sits
                // half the text height below the middle of the bottom gap.
                drawDistance(canvas, (x0 + y1) / 2, (viewHeight - bottomGap / 2 + mTextBounds!!.height() / 2).toFloat())
            }
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)

        val result = mResult
        if (result == null) {
            return
        }

        val samples = result.samples
        if (samples == null || samples.size == 0) {
            return
        }
        // Uses the same corrected observer height as onDraw so the measured height matches the
        // drawn scale.
        val obsElevation = samples[0].elevation!!
        val h0 = MarkerFinder.correctElevation(obsElevation, samples[0].latLng)
        val base = if (samples.size > 0) h0 else 0.0

        val maxElevation = max(result.maxElevation, base)
        val minElevation = min(result.minElevation, base)
        val minDelta = maxElevation - minElevation

        // measure against the screen width
        val wm = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        // The width is taken from the physical screen size, not from widthMeasureSpec.
        val display = wm.defaultDisplay
        display.getSize(mScreenSize)
        val screenWidth = mScreenSize.x
        // The height cap is the spec size when the parent gives one (AT_MOST or EXACTLY),
        // otherwise the suggested minimum height.
        val maxHeight = View.getDefaultSize(suggestedMinimumHeight, heightMeasureSpec)
        // In fit mode, h = w * minDelta / totalDistance gives both axes the same pixels per
        // unit. For example, w = 800, minDelta = 200 and totalDistance = 4000 give h = 40. When
        // the height cap is hit, the width is derived back from the capped height instead.
        if (mFit) {
            // Example with screenWidth 1080 and gaps of 80: w = 920. With minDelta 500 and
            // totalDistance 1000, h = 460. With maxHeight 500, 60 + 460 + 80 reaches the cap, so
            // finalH = 360 and finalW = ceil(360 * 1000 / 500) = 720, measured as 880 by 500.
            val w = screenWidth - leftGap - rightGap
            val h = Math.ceil(w * minDelta / result.totalDistance).toInt()

            var finalW: Int
            var finalH: Int

            if (topGap + h + bottomGap >= maxHeight) {
                finalH = maxHeight - bottomGap - topGap
                finalW = Math.ceil(finalH * result.totalDistance / minDelta).toInt()
            }  else {
                finalW = w
                finalH = h
            }
            setMeasuredDimension(finalW + leftGap + rightGap, finalH + topGap + bottomGap)
        } else {
            // Scrolling mode doubles the plot width and allows up to twice the fit-mode plot
            // height. The test reduces to h >= 2 * (maxHeight - topGap - bottomGap). For w = 1840,
            // minDelta 100 and totalDistance 4000, h = 46, so the uncapped size stands.
            val w = (screenWidth - leftGap - rightGap) * 2
            val h = Math.ceil(w * minDelta / result.totalDistance).toInt()

            var finalW: Int
            var finalH: Int

            if (topGap + h + bottomGap >= (maxHeight - topGap - bottomGap) * 2 + topGap + bottomGap) {
                finalH = (maxHeight - bottomGap - topGap) * 2
                finalW = Math.ceil(finalH * result.totalDistance / minDelta).toInt()
            }  else {
                finalW = w
                finalH = h
            }
            setMeasuredDimension(finalW + leftGap + rightGap, finalH + topGap + bottomGap)
        }
    }

    /**
     * Changing the fit mode changes the measured size, so a layout pass is requested as well as a
     * redraw.
     */
    fun setFit(fit: Boolean) {
        mFit = fit
        requestLayout()
        invalidate()
    }

    fun setHighlight(index: Int) {
        mHighlightIndex = index
        this@ElevationChart.invalidate()
    }

    /**
     * This only stores the type; nothing here requests a redraw, so it takes effect at the next
     * draw.
     */
    fun setChartType(chartType: ElevationChartType) {
        mChartType = chartType
    }

    /**
     * As with the chart type, the bitmap is used only at the next draw, and a null bitmap draws no
     * marker.
     */
    fun setMarkerBitmap(bitmap: Bitmap?) {
        mMarkerBitmap = bitmap
    }

    /**
     * Every constructor builds the paints before installing the tap handler, and both run before
     * any measure or draw.
     */
    constructor(context: Context) : super(context) {
        initPaints()
        setupGestures()
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        initPaints()
        setupGestures()
    }

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle) {
        initPaints()
        setupGestures()
    }

}

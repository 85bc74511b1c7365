package com.dorvodor.photographertools.common

import android.content.Context
import android.graphics.Canvas
import android.util.AttributeSet
import android.view.View
import androidx.lifecycle.lifecycleScope
import app.ephemeris.EphemerisOverlay
import app.tools.ToolsOverlay
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class OverlayView: View {
    var mEphemerisOverlay: EphemerisOverlay? = null
    var mToolsOverlay: ToolsOverlay? = null
    var mEphemerisOverlayVisible = true
    var mToolsOverlayVisible = true
    private val ridgePaint = android.graphics.Paint().apply { color = 0xFF6D4C41.toInt(); strokeWidth = 3 * resources.displayMetrics.density }

    enum class DownState {
        None,
        Camera,
        Scene,
        Angle1,
        Angle2,
        BothAngles,
        ElevationAngle,
        CameraLock,
        SceneLock,
        Aperture,
    }

    @Transient
    var mDown = DownState.None

    constructor(context: Context)
    : super(context)

    /**
     * Constructor taking a context and an attribute set. This
     * constructor is used by the layout engine to construct a [View] from a
     * set of XML attributes.
     *
     * @param context     An implementation of [Context].
     * @param attrs An AttributeSet.
     */
    constructor(context: Context, attrs: AttributeSet?)
    : super(context, attrs)

    /**
     * Constructor taking a context and an attribute set, as well as a
     * default style attribute.
     *
     * @param context     An implementation of [Context].
     * @param attrs An AttributeSet.
     * @param defStyle The default style attribute.
     */
    constructor(context: Context, attrs: AttributeSet?, defStyle: Int)
    : super(context, attrs, defStyle)

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        canvas.save()
        val appState = MainActivity.shared
        if (appState.isEphemerisEnabled && mEphemerisOverlayVisible) {
            mEphemerisOverlay?.draw(canvas, width, height)
        }

        if (mToolsOverlayVisible) {
            mToolsOverlay?.draw(canvas)
        }

        // The last lookout sweep's ridges (ElevationSettings), each from its far to its near point.
        val map = MainActivity.getMap()
        for (ridge in app.ephemeris.ElevationSettings.getData()?.getProfiles().orEmpty()) {
            val first = map?.toScreenLocation2(ridge.first) ?: continue
            val last = map.toScreenLocation2(ridge.last) ?: continue
            canvas.drawLine(first.x.toFloat(), first.y.toFloat(), last.x.toFloat(), last.y.toFloat(), ridgePaint)
        }

        canvas.restore()
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        if (w != oldw || h != oldh) {
            val appState = MainActivity.shared
            if (appState.mainActivity().isMapInitialized) {
                appState.mainActivity().invalidateLayers(IdRes.layer_ground)
                if (!appState.isRedrawPending) {
                    appState.mainActivity().lifecycleScope.launch {
                        delay(100)
                        appState.mainActivity().refreshMap()
                    }
                }
            }
        }
    }
}
